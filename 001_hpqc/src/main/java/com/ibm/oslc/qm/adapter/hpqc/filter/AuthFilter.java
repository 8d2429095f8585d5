package com.ibm.oslc.qm.adapter.hpqc.filter;

import com.ibm.oslc.qm.adapter.hpqc.license.LicenseManager;
import com.ibm.oslc.qm.adapter.hpqc.license.LicensedSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;

import java.io.IOException;
import java.util.Calendar;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.wink.common.internal.i18n.Messages;

/**
 * Base authorization filter with helpers for storing HP sessions,
 * recording their license use and sending authentication challenges
 */
public abstract class AuthFilter implements Filter {
	
	// Our logger
	private static Logger LOGGER = Logger.getLogger(AuthFilter.class);
	
	/** The Constant REALM. */
	public static final String REALM = "HPQC";
	
	/** The Constant ACCEPT_HEADER. */
	public static final String ACCEPT_HEADER = "Accept";	
		
	/** The Constant AUTHORIZATION_HEADER. */
	public static final String AUTHORIZATION_HEADER = "Authorization";
	
	/** The Constant WWW_AUTHENTICATE_HEADER. */
	public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	
	/** The Constant HP_SESSION_ATTRIBUTE. */
	public static final String HP_SESSION_ATTRIBUTE = "com.ibm.oslc.qc.client.session";
	
	/** The Constant HPQC_USER_ATTRIBUTE. */
	public static final String HPQC_USER_ATTRIBUTE = "username";
	
	/** The Constant HP_SESSION_OAUTH_ATTRIBUTE. */
	public static final String HP_SESSION_OAUTH_ATTRIBUTE = HP_SESSION_ATTRIBUTE + ".oauth";
	
	/** The Constant HP_SESSION_LISTENER_ATTRIBUTE. */
	public static final String HP_SESSION_LISTENER_ATTRIBUTE = HP_SESSION_ATTRIBUTE + ".listener";
	
	/** The Constant BASIC_AUTHORIZATION_PREFIX. */
	protected static final String BASIC_AUTHORIZATION_PREFIX = "Basic ";
	
	/** The Constant OAUTH_AUTHORIZATION_PREFIX. */
	protected static final String OAUTH_AUTHORIZATION_PREFIX = "OAuth ";
	
	/** The Constant BASIC_AUTHENTICATION_CHALLENGE. */
	protected static final String BASIC_AUTHENTICATION_CHALLENGE = BASIC_AUTHORIZATION_PREFIX + "realm=\"" + REALM + "\"";
	
	/** The Constant OAUTH_AUTHENTICATION_CHALLENGE. */
	protected static final String OAUTH_AUTHENTICATION_CHALLENGE = OAUTH_AUTHORIZATION_PREFIX + "realm=\"" + REALM + "\"";
	
	/**
	 * Obtained once when the class loads and shared by all filters and requests.
	 */
	private static LicenseManager licManager = LicenseManager.getInstance();
	
	/**
	 * Helper to get the original URL from an HttpServletRequest
	 * including query params
	 * 
	 * @param request http request
	 * @return URL of request as a string
	 */
	protected String getOriginalURL(final HttpServletRequest request)
	{
		// getRequestURL never includes the query string, so it is appended here when present.
		String requestURL = request.getRequestURL().toString();
		if(request.getQueryString() != null)
		{
			return requestURL + '?' + request.getQueryString();
		}
		else
		{
			return requestURL;
		}
	}
	
	/**
	 * Checks the request attribute, not the HTTP session. Only setQCSessionForRequest makes this
	 * true for the current request.
	 */
	protected boolean isAuthenticated(HttpServletRequest request)
	{
		return request.getAttribute(HP_SESSION_ATTRIBUTE) != null;
	}
	
	protected HPQCSession getHPQCSession(HttpServletRequest request)
	{
		// getSession() creates an HTTP session if none exists, so this never returns a null
		// session.
		HttpSession httpSession = request.getSession();		
		return (HPQCSession)httpSession.getAttribute(HP_SESSION_ATTRIBUTE);
	}
	
    /**
     * Saves the session details to the servlet container.
     */
    private static void setSessionAttribute(HttpServletRequest httpRequest, HPQCSession qcSession)
    {
		// Work out the user session expiry date in local time.
		// Here's the time from now.
		final Calendar expires = Calendar.getInstance();
		// Here, we add the number of minutes in the LWSSO timeout minus the grace period.
		expires.add(Calendar.MINUTE, HPConfiguration.getInstance().getLWSSOTimeout() - 1);
		// Then set our expires attribute.
		qcSession.setExpires(expires);
    	
	  	// bind an adapted HP session
    	HttpSession httpSession = httpRequest.getSession();
    	// The expiry must be set before binding. For example, with a 20 minute timeout the session
    	// is marked to expire 19 minutes from now.
    	httpSession.setAttribute(HP_SESSION_ATTRIBUTE, qcSession);
    }
    
    /**
     * Log user session against license
     */
    private static void handleSessionLicensing(HttpServletRequest httpRequest, HPQCSession qcSession)
    {    	
    	LicensedSession licSession = getLicensedSession(httpRequest, qcSession);
    	licSession.setLogin(Calendar.getInstance());
    	
    	licManager.recordLogin(licSession);
    }

    /**
     * Save session and explicitly grab a id to log for license use
     */
    public static void saveSession(HttpServletRequest httpRequest, HPQCSession qcSession)
    {
    	// The order matters here. The session is bound with its expiry first, then the login is
    	// recorded against the HTTP session id, and only then is the current request marked
    	// authenticated.
    	setSessionAttribute(httpRequest, qcSession);
    	handleSessionLicensing(httpRequest, qcSession);
    	setQCSessionForRequest(httpRequest, qcSession);
    }
    
    /**
     * Clear explicitly saved session and log the session license but not an id,
     * recording no details
     */
    public static void unsaveSession(HttpServletRequest httpRequest, HPQCSession qcSession)
    {
    	// unbind the HP session
    	HttpSession httpSession = httpRequest.getSession();
    	// Only the HTTP session binding is removed. Any request attribute stays set until this
    	// request ends.
    	httpSession.removeAttribute(HP_SESSION_ATTRIBUTE);
    	
    	LicensedSession licSession = getLicensedSession(httpRequest, qcSession);
    	licSession.setLogout(Calendar.getInstance());
    	
    	// Failures in license logging propagate to the caller here, unlike in expiredSession.
    	licManager.recordLogout(licSession);
    }
    
    /**
     * Clear explicitly saved session and log the session license as expired but not an id,
     * recording no details
     */
    public static void expiredSession(HttpServletRequest httpRequest, HPQCSession qcSession)
    {
    	// unbind the HP session
    	HttpSession httpSession = httpRequest.getSession();
    	// The binding is removed before license logging, so a logging failure cannot leave the
    	// expired session bound.
    	httpSession.removeAttribute(HP_SESSION_ATTRIBUTE);
    	
    	LicensedSession licSession = null;
    	try
    	{
    		licSession = getLicensedSession(httpRequest, qcSession);
    		licSession.setExpired(Calendar.getInstance());
    		
    		licManager.recordExpired(licSession);
    	}
    	catch(Exception e)
    	{
    		// Errors are logged and swallowed so that expiry handling never fails the request.
    		LOGGER.error(Messages.getMessage("AuthFilter.CouldNotLogExpiredSession"), e);
    	}
    }
    
    /**
     * Save QC session in a request only attribute, unlike using session 
     * this means it won't mean anything later and use up space
     */
    public static void setQCSessionForRequest(HttpServletRequest httpRequest, HPQCSession qcSession)
    {
	  	// bind an adapted HP session
    	httpRequest.setAttribute(HP_SESSION_ATTRIBUTE, qcSession);
    	// The user is exposed under its own attribute so that later handlers can read it without
    	// the session object.
    	httpRequest.setAttribute(HPQC_USER_ATTRIBUTE, qcSession.getUser());
    }
        
	/**
	 * Check the attributes to see if the request is from
	 * a browser
	 * @param httpRequest
	 * @return true if browser, false otherwise
	 */
	protected static boolean isBrowser(final HttpServletRequest httpRequest)
	{
		String accept = httpRequest.getHeader(ACCEPT_HEADER);
		return !containsAuthRequest(httpRequest) && accept != null && accept.contains("*/*");
	}
	
	/**
	 * Checks for any valid authorization request types
	 * NOTE: Does not authenticate the request only determines
	 * that it contains the correct format
	 * @param request
	 * @return true if contains info to try and authorize, false otherwise
	 */
	protected static boolean containsAuthRequest(final HttpServletRequest request)
	{
		String authorizationHeader = request.getHeader(AUTHORIZATION_HEADER);
		
		// An empty header counts as absent.
		return authorizationHeader != null && !"".equals(authorizationHeader);
	}
	
	protected static void addBasicAuthChallenge(HttpServletResponse response)
	{
		response.addHeader( WWW_AUTHENTICATE_HEADER, BASIC_AUTHENTICATION_CHALLENGE );
	}
	
	protected static void addOAuthChallenge(HttpServletResponse response)
	{
		response.addHeader( WWW_AUTHENTICATE_HEADER, OAUTH_AUTHENTICATION_CHALLENGE );
	}
	
	public static void sendUnauthorizedResponse(HttpServletResponse response) throws IOException, ServletException
	{

		// Add challenge headers for both types of auth
		addOAuthChallenge(response);
		// Both challenges go out as separate headers, letting the client choose a scheme.
		addBasicAuthChallenge(response);
		
    	// Headers must be added before sendError, which commits the response.
    	response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
	}
	
	/**
	 * Get a licensed session representing the given data
	 */
    private static LicensedSession getLicensedSession(HttpServletRequest httpRequest, HPQCSession qcSession)
    {
    	// Set our host
    	String remoteHost = httpRequest.getRemoteHost();
    	
    	String remoteAddress = httpRequest.getRemoteAddr();
    	// When the host name could not be resolved, both values are the same address and the
    	// suffix is skipped. Otherwise the result is the host name followed by the address in
    	// brackets.
    	if(!remoteHost.equals(remoteAddress))
    	{
    		remoteHost += " (" + remoteAddress + ")";
    	}
    	
    	// Set our OAUTH status
    	boolean isOAuth = false;
    	Object isOAuthAttr = httpRequest.getAttribute(AuthFilter.HP_SESSION_OAUTH_ATTRIBUTE);
    	if( isOAuthAttr != null )
    	{
    		// Any value whose text is not "true" (case ignored) counts as false.
    		isOAuth = Boolean.parseBoolean(isOAuthAttr.toString());
    	}
    	
    	// Set whether as a result of SSO or not
    	boolean isSSO = false;
    	// This attribute's key is the session attribute name with ".sso" appended.
    	Object isSSOAttr = httpRequest.getAttribute(HP_SESSION_ATTRIBUTE + ".sso");
    	if( isSSOAttr != null )
    	{
    		isSSO = Boolean.parseBoolean(isSSOAttr.toString());
    	}
    	
		// Make our licensed session object and fill out our relevant info    	
    	LicensedSession licSession = new LicensedSession(qcSession);
    	licSession.setOAuth(isOAuth);
    	licSession.setSSO(isSSO);
    	licSession.setRemoteHost(remoteHost);
		// This is the same id that the CSRF check compares against.
		licSession.setHTTPSessionCookie(httpRequest.getSession().getId());
		licSession.setBrowser(isBrowser(httpRequest));
		licSession.setUserAgent(httpRequest.getHeader("User-Agent"));
		
		return licSession;
    }
}
