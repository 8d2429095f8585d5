// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.sun.security.auth.UserPrincipal;

import java.security.Principal;

/**
 * A session token of the Jazz Authorization Server; its principal compares by user name.
 */
public class SessionToken implements IAccessToken {

	private String accessToken;
	private Principal userPrincipal;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public Principal getUserPrincipal() {
		return userPrincipal;
	}

	public void setUser(String user) {
		this.userPrincipal = new UserPrincipal(user);
	}
}
