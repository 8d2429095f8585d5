// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype;

/**
 * The groups a user must belong to, and the policy that matches them.
 */
public class Groups {

	private final Match.POLICY policy;

	public Groups(Match.POLICY policy) {
		this.policy = policy;
	}
}
