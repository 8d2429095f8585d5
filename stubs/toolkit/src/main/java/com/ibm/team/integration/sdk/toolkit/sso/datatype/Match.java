// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype;

/**
 * How the groups of a user are matched when a request is authorized.
 */
public class Match {

	public enum POLICY {
		DISABLED
	}
}
