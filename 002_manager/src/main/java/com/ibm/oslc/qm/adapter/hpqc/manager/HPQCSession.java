/*
 * Holds the login state used with HPQCClient: the user, the LWSSO and QCSession cookies, an expiry
 * time, the client and the domain list. The cookie setters cut each Set-Cookie style value down to
 * the named cookie through getRawCookie. HPQCClient then sends the LWSSO cookie back as its Cookie
 * header.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomains;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HPQCSession implements IHPConstants {
	private HPQCClient client;
	private HPDomains myDomains;
	private String user;
	private String lwssoCookie;
	private String qcSessionCookie;

	private Calendar expires;

	public String getUser() {
		return user;
	}
	
	/**
	 * Returns the HP URL Encoded user.
	 */
	public String getEncodedUser() throws UnsupportedEncodingException {
		// Encodes with UTF-8 and writes spaces as %20; a null user makes the encoder throw
		// NullPointerException.
		return HP_URLEncoder.encode(user);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getLWSSOCookie() {
		return lwssoCookie;
	}

	public void setLWSSOCookie(String lwssoCookie) {
		this.lwssoCookie = getRawCookie("LWSSO_COOKIE_KEY", lwssoCookie); //$NON-NLS-1$
	}

	public String getQCSessionCookie() {
		return qcSessionCookie;
	}

	public void setQCSessionCookie(String qcSessionCookie) {
		this.qcSessionCookie = getRawCookie("QCSession", qcSessionCookie); //$NON-NLS-1$
	}

	public Calendar getExpires() {
		return expires;
	}

	public void setExpires(Calendar expires) {
		this.expires = expires;
	}

	/**
	 * Determine if the session is expired
	 *
	 * @return true if session is expired, otherwise false
	 */
	public boolean isExpired() {
		// A null expiry means the session never counts as expired.
		return (expires != null) && (Calendar.getInstance().after(expires));
	}

	public void setClient(HPQCClient client) {
		this.client = client;
	}

	public HPQCClient getClient() {
		return client;
	}

	public void setDomains(HPDomains domains) {
		myDomains = domains;
	}

	public HPDomains getDomains() {
		return myDomains;
	}

	@Override
	public String toString() {
		return lwssoCookie + ", " + qcSessionCookie; //$NON-NLS-1$
	}

	/**
	 * The greedy pattern runs from "name=" up to the last ';' in the value. For example,
	 * "LWSSO_COOKIE_KEY=abc; Path=/; HttpOnly" gives "LWSSO_COOKIE_KEY=abc; Path=/;". A value with
	 * no ';' after the name, or a null argument, comes back unchanged.
	 */
	private String getRawCookie(String cookieName, String cookie) {
		if ((cookie != null) && (cookieName != null)) {
			Pattern p = Pattern.compile("(" + cookieName + "=.*;)"); //$NON-NLS-1$ //$NON-NLS-2$
			Matcher m = p.matcher(cookie);
			if (m.find()) {
				return m.group(1);
			}
		}
		return cookie;
	}
}
