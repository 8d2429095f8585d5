// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import java.net.URI;
import java.util.List;

/**
 * The URL prefixes where an SSO session token is accepted directly.
 */
public class CoverageMap {

	private final List<String> prefixes;

	public CoverageMap(List<String> prefixes) {
		this.prefixes = prefixes;
	}

	public boolean hasPrefix(URI uri) {
		for (String prefix : prefixes) {
			if (uri.toString().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
