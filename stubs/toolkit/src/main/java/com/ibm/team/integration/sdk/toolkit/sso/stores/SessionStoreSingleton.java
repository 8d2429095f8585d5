// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.sso.stores;

import com.ibm.team.integration.sdk.toolkit.sso.datatype.SessionToken;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session tokens of the signed-in users, keyed by the value of their SSO cookie.
 */
public class SessionStoreSingleton {

	private static final SessionStoreSingleton instance = new SessionStoreSingleton();

	private final Map<String, IAccessToken> tokens = new ConcurrentHashMap<String, IAccessToken>();

	public static SessionStoreSingleton getInstance() {
		return instance;
	}

	public void setSessionTokenForkey(String key, SessionToken token) {
		tokens.put(key, token);
	}

	public IAccessToken getSessionTokenForkey(String key) {
		return tokens.get(key);
	}

	public void removeSessionTokenForkey(String key) {
		tokens.remove(key);
	}

	public void removeAccessToken(String accessToken) {
		tokens.values().removeIf(t -> t.getAccessToken().equals(accessToken));
	}
}
