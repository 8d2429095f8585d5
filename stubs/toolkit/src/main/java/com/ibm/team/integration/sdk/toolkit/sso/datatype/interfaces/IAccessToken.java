// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces;

import java.security.Principal;

/**
 * An SSO access token and the user it was issued to.
 */
public interface IAccessToken {

	String getAccessToken();

	void setAccessToken(String accessToken);

	Principal getUserPrincipal();
}
