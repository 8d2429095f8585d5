/*
 * Authenticates each request before the rest of the filter chain runs, in one of two ways.
 * Requests without an OAuth token get an HP session from the HTTP session or, if there is none,
 * from Basic credentials. They then pass an admin check for setup pages and a CSRF check. Requests
 * with a token are validated as OAuth and mapped to an HP session through the shared
 * OAuthSessionManager, keyed by access token for 3-legged calls and by consumer key for 2-legged
 * ones. init installs a token strategy that fills that same map as request tokens are authorized
 * and exchanged. If the chain later throws UnauthorizedException, the session is expired and the
 * client is sent to log in again or told its token has expired.
 */
package com.ibm.oslc.qm.adapter.hpqc.filter;

import com.ibm.oslc.qm.adapter.hpqc.HPCredentials;
import com.ibm.oslc.qm.adapter.hpqc.auth.oauth.OAuthSessionManager;
import com.ibm.oslc.qm.adapter.hpqc.auth.oauth.OAuthUtils;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.xml.bind.DatatypeConverter;

import net.oauth.OAuth;
import net.oauth.OAuthException;
import net.oauth.OAuthProblemException;
import net.oauth.server.OAuthServlet;

import org.apache.jena.query.Dataset;
import org.apache.jena.tdb.TDBFactory;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientAuthenticationException;
import org.eclipse.lyo.server.oauth.consumerstore.RdfConsumerStore;
import org.eclipse.lyo.server.oauth.core.Application;
import org.eclipse.lyo.server.oauth.core.AuthenticationException;
import org.eclipse.lyo.server.oauth.core.OAuthConfiguration;
import org.eclipse.lyo.server.oauth.core.OAuthRequest;
import org.eclipse.lyo.server.oauth.core.consumer.ConsumerStore;
import org.eclipse.lyo.server.oauth.core.token.SimpleTokenStrategy;

public class OAuthFilter extends AuthFilter {

	/**
	 * Problem name carried by every OAuthProblemException built in raiseInvalidExpiredTokenError.
	 */
	public static final String JAZZ_INVALID_EXPIRED_TOKEN_OAUTH_PROBLEM = "invalid_expired_token";
	private static Logger LOGGER = Logger.getLogger(OAuthFilter.class);
	/**
	 * Token-to-HP-session map shared by doFilter, handleInvalidExpiredTokenError,
	 * new2LeggedSession and the token strategy installed in init. Its keys are request tokens,
	 * access tokens or 2-legged consumer keys.
	 */
	private static OAuthSessionManager oauthSessionMgr = OAuthSessionManager.getInstance();

	public void destroy()
	{
	}

	/**
	 * Always throws. The 401 stored under the "HTTP status" parameter is the status written when
	 * OAuthServlet.handleException later turns the exception into a response, either in doFilter's
	 * OAuthException handler or in handleInvalidExpiredTokenError.
	 */
	public static void raiseInvalidExpiredTokenError() throws OAuthProblemException {
		LOGGER.debug("Responding with 'invalid_expired_token' OAuth problem.");
		OAuthProblemException e = new OAuthProblemException( JAZZ_INVALID_EXPIRED_TOKEN_OAUTH_PROBLEM );
		e.setParameter("HTTP status", new Integer(401));
        throw e;
	}

	/**
	 * Builds the expired-token problem by throwing and catching it, drops the HP session mapped to
	 * the request's token, then writes the OAuth problem response with realm "HPQC". It does not
	 * rethrow, so the response is complete when it returns.
	 */
	public static void handleInvalidExpiredTokenError( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
		
		try{
			raiseInvalidExpiredTokenError();
		}
		catch( OAuthProblemException e ){
			LOGGER.debug( "Handling invalid_expired_token OAuth problem" );
			oauthSessionMgr.removeSession( OAuthUtils.getToken(request) );
			OAuthServlet.handleException(response, e, "HPQC");
		}
		
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException 
	{
		boolean htmlRequest = false;
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		// Set before any branch, so authenticated, rejected and passed-through responses alike are
		// marked not to be stored.
		httpResponse.setHeader("Cache-Control", "no-store");
		
		// Requests already authenticated skip every check below, including the CSRF check.
		if( isAuthenticated( httpRequest ) ){
			chain.doFilter( httpRequest, httpResponse );
			return;
		}
		
		// Read once up front. qcSession is reused in the UnauthorizedException handler at the end,
		// so each branch must leave it holding the session actually used for the request.
		HPQCSession qcSession = getHPQCSession(httpRequest);
		String oAuthToken = OAuthUtils.getToken( httpRequest );
		String consumerKey = OAuthUtils.getConsumerKey( httpRequest );
		
		try{
			
			boolean isTwoLeggedOAuth = OAuthUtils.isTwoLegged( httpRequest );
			
			// No token means cookie or Basic authentication. Only this path sets htmlRequest,
			// which later chooses a login redirect over sendUnauthorizedResponse.
			if( oAuthToken == null ){
				
				htmlRequest = isBrowser(httpRequest);
				
				if(qcSession == null)
				{				
					LOGGER.debug("No QCSession associated with this HTTP session.");
					
					//if config is not set up, ignore other QCSession stuff
					
					if(!HPConfiguration.getInstance().isConfigured()) {
						// With no configuration, requests pass through with no HP session and
						// without the admin and CSRF checks below.
						chain.doFilter(httpRequest, httpResponse);
						return;
					}
					
					HPCredentials creds = getCredentials(httpRequest);
					
					// getCredentials returns null for a missing header, a non-Basic scheme or a
					// decoded value with no colon, so the client is asked to log in.
					if (creds == null) {
						askToReAuth(htmlRequest, httpRequest, httpResponse);
						return;
					} else {
						try {
							// If either part is null, no login is attempted; qcSession stays null
							// and the check below asks for re-authentication.
							if(null != creds.getId() && null != creds.getPassword()) {
								LOGGER.debug("Authenticating new session");
								qcSession = HPQCManager.authenticate(creds.getId(), creds.getPassword());
								if (qcSession == null) {
									throw new AuthenticationException(Messages.getString("Common.LoginFailed")); //$NON-NLS-1$
								} else {
									LOGGER.debug(qcSession.toString());
								}
							}
							if(null == qcSession) {
								askToReAuth(htmlRequest, httpRequest, httpResponse);
								return;
							}
							// Only reached with a non-null session, because every login failure
							// above returns before saving.
							saveSession(httpRequest, qcSession);
						} catch (WebApplicationException e) {
							// A WebApplicationException from authenticate is always answered by
							// sendUnauthorizedResponse, even for browsers, while any other failure
							// goes through askToReAuth and may redirect.
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(Messages.getString("Common.LoginFailed"), e); //$NON-NLS-1$	
							}
							sendUnauthorizedResponse(httpResponse);
							return;
						} catch (Exception e) {
							LOGGER.error(Messages.getString("Common.LoginFailed"), e); //$NON-NLS-1$
							askToReAuth(htmlRequest, httpRequest, httpResponse);
							return;
						}
					}
					
				} // end if for if for session exists
				
				setQCSessionForRequest(httpRequest, qcSession);
				
				// Once configured, non-admins requesting setup URLs are sent to login, with
				// htmlRequest forced true. Example: servlet path "/rest" plus path info "/setup/x"
				// gives "/rest/setup/x", a match. For servlet path "/admin" the path info may be
				// null, which concatenates as "/adminnull", so the second test is what catches
				// that case.
				if(((httpRequest.getServletPath() + httpRequest.getPathInfo()).startsWith("/rest/setup") || httpRequest.getServletPath().equalsIgnoreCase("/admin")) && HPConfiguration.getInstance().isConfigured() && !isUserAdmin(qcSession)) {
					askToReAuth(true, httpRequest, httpResponse);
					return;
				}
						    
			}
			else{		
				
				LOGGER.debug( "OAuth request with token: " + oAuthToken );
				
				// mark request to not check for CSRFs
				httpRequest.setAttribute(
						"com.ibm.oslc.qc.client.session.oauth",
						true );
														
				// 2-legged requests are not validated here; they are only matched to a session by
				// consumer key.
				if( !isTwoLeggedOAuth ){
					
					// validate OAuth request
					try
					{
						OAuthRequest oAuthRequest = new OAuthRequest(httpRequest);
						oAuthRequest.validate();
					}
					catch (OAuthProblemException e)
					{
						// raiseInvalidExpiredTokenError always throws, so the plain rethrow is
						// reached only for problems other than a rejected token. Either way, the
						// outer OAuthException handler writes the response.
						LOGGER.debug( "OAuth request failed validation: " + e.getProblem(), e );
						
						// Jazz client expects this custom problem name for expired tokens so that
						// they can start a new handshake
						
						if( OAuth.Problems.TOKEN_REJECTED.equals( e.getProblem() ) ){
							LOGGER.debug( "OAuth token is unknown or expired." );
							HPQCSession session = oauthSessionMgr.removeSession( oAuthToken );
							if( LOGGER.isDebugEnabled() ){
								if( session == null ){
									LOGGER.debug( "No HP session associated with rejected OAuth token: " + oAuthToken );
								}
								else{
									LOGGER.debug( "Removing associated HP session from the OAuth token map. User: " + session.getUser() );
								}
							}
							raiseInvalidExpiredTokenError();
						}
						
						throw e;
					}
					
				}
								
				// obtain HP session for OAuth request. For 2-legged OAuth, we use
				// the consumer key. For 3-legged OAuth, we use the access token
				
				String tokenKey = isTwoLeggedOAuth ? consumerKey : oAuthToken;
				// Example: a 2-legged call with consumer key "c1" looks up "c1", so every request
				// from that consumer shares one HP session. A 3-legged call looks up its own
				// access token.
				qcSession = oauthSessionMgr.getSession( tokenKey );
				
				// For 3-legged calls, a missing mapping is answered as an expired token. For
				// 2-legged calls, a session is created on demand for the functional user.
				if( qcSession == null ){
					if( isTwoLeggedOAuth ){
						LOGGER.debug( "Creating a new HP session for 2-legged OAuth request" );
						qcSession = new2LeggedSession( consumerKey, httpRequest );
					}
					else{
						// we can only get here if OAuth validation above passed, but
						// there's no HP session associated with the access token
						LOGGER.debug( "OAuth request passed validation, but no session associated with access token: " + oAuthToken );
						raiseInvalidExpiredTokenError();
					}
				}
				
				if( isTwoLeggedOAuth ){
					// Only 2-legged sessions are renewed here when expired; 3-legged sessions are
					// used as found.
					if( qcSession.isExpired() ){
						// an expired HP session for a 2-legged consumer is replaced with a new one
						LOGGER.debug( "HP session has expired for 2-legged OAuth request, renewing session" );
						qcSession = new2LeggedSession( consumerKey, httpRequest );
					}
				}
				
				setQCSessionForRequest(httpRequest, qcSession);
								
			}		  

			// CSRF checking applies only to token-less requests. A rejection is sent with the
			// status carried by the exception's response.
			if( oAuthToken == null ){
				try
				{
			  
					FilterUtils.checkForCSRF(httpRequest, httpResponse);
				}
				catch (WebApplicationException e)
				{
					httpResponse.sendError(
							e.getResponse().getStatus(),
							Messages.getString("FilterUtils.PossibleCSRFAttack")); //$NON-NLS-1$
					return;
				}
			}
		}
		catch (OAuthException e)
		{
			// OAuthProblemExceptions from validation or from raiseInvalidExpiredTokenError land
			// here and are written as an OAuth problem response with realm "HPQC".
			LOGGER.debug(Messages.getString("OAuthFilter.OAuthProblem"), e); //$NON-NLS-1$
			OAuthServlet.handleException(httpResponse, e, "HPQC");
			return;
		}
		catch (RESTException e)
		{
			// Raised for example by new2LeggedSession when the functional user is not configured,
			// or by askToReAuth; both are answered with 500.
			LOGGER.error(e.getMessage(), e);  //$NON-NLS-1$
			httpResponse.sendError(500, e.getMessage());
			return;
		}
		catch (URISyntaxException e)
		{
			LOGGER.error(e.getMessage(), e);
			httpResponse.sendError(500, e.getMessage());
			return;
		}
		
		// Reached only after a session has been set up for the request, or after an unconfigured
		// pass-through.
		try{
			chain.doFilter( request, response );
		}
		catch (UnauthorizedException e){
			LOGGER.debug( "Caught UnauthorizedException processing request. LWSSO token has probably expired.", e );
			expiredSession( httpRequest, qcSession );
			if( oAuthToken != null ){
				// when you get here, the LWSSO token has expired so the current HP session is dead. We
				// don't want the OAuth client to get an invalid session forever (invalid until Jazz 
				// asks for a new access/request token). So we treat the expired LWSSO session
				// as an expired OAuth access token. Jazz client knows what to do with this.
				
				if( e.getCause() instanceof ClientAuthenticationException ){
					LOGGER.debug( "HP ALM session '" + oAuthToken + "' expired.", e );
				}
				else{
					LOGGER.debug( "OAuth token '" + oAuthToken + "' expired.", e );
				}
				handleInvalidExpiredTokenError( httpRequest, httpResponse );
			}
			else{
				// for cookie/session based auth, we just report back to the client in the usual way
				try{
					askToReAuth( htmlRequest, httpRequest, httpResponse );
				}
				catch( RESTException restException ){
					// If askToReAuth itself fails with RESTException, 503 is sent instead.
					LOGGER.error( "Could not redirect to login page", restException );
					httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				}
			}
		}
		
	}

	/**
	 * Browser requests are redirected or forwarded to a login page; all others get
	 * sendUnauthorizedResponse.
	 */
	private void askToReAuth(boolean htmlRequest,
			HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			throws ServletException, IOException, RESTException {
		if(htmlRequest) {
			sendLoginRedirect(httpRequest, httpResponse);
		}
		else {
			sendUnauthorizedResponse(httpResponse);
		}
	}

	
	/**
	 * Case-insensitive match of the session user against the configured admin list. Returns false
	 * when the list is null or empty, the session is null, or it has no user. Example: admins
	 * ["QA_Admin"] and user "qa_admin" is an admin.
	 */
	private boolean isUserAdmin(HPQCSession session) {
		String[] admins = HPConfiguration.getInstance().getAdmins();
		if(null == admins || admins.length == 0) {
			return false;
		}

		if(null != session) {
			String user = session.getUser();
			if(null != user) {
				for(int i = 0; i < admins.length; i++) {
					if(user.equalsIgnoreCase(admins[i])) {
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * With LWSSO sharing, the browser is redirected to the auth point's login.jsp with the
	 * URL-encoded original URL as redirect-url. Otherwise the original URL is stored in request
	 * attribute "originalRequest", and the request is forwarded to the local /login.jsp only when
	 * SSO is not enabled.
	 */
	private void sendLoginRedirect(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException, RESTException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("sendLoginRedirect()"); //$NON-NLS-1$
		}
		
		HPConfiguration config = HPConfiguration.getInstance();

		boolean lwssoSharing = config.isLWSSO_Sharing_Enabled();
		if(lwssoSharing) {
			String authPointURL = HPQCManager.getAuthPointURL();
			StringBuffer authJSP = new StringBuffer(authPointURL + "/login.jsp?redirect-url=");
	          String requestURL = getOriginalURL(request);
	          String encoded = URLEncoder.encode(requestURL, "UTF-8");
	          authJSP.append(encoded);
			response.sendRedirect(authJSP.toString());
		} else {
	          request.setAttribute("originalRequest", getOriginalURL(request));
	          if(!HPConfiguration.getInstance().isSSOEnabled()) {
	        	  request.getRequestDispatcher("/login.jsp").forward(request, response);
	          }
		}
	}

	/**
	 * Parses a Basic Authorization header into credentials. Returns null for an absent header,
	 * another scheme, or a decoded value with no colon. Only the scheme is ever logged.
	 */
	public static HPCredentials getCredentials(HttpServletRequest request) {
		
      HPCredentials ret = null;
      String authorizationHeader = request.getHeader("Authorization");
      if(!Utils.isEmpty(authorizationHeader)) {
    	  if(LOGGER.isDebugEnabled()) {
    		  // log only the scheme, never the credentials
    		  int schemeEnd = authorizationHeader.indexOf(' ');
    		  String scheme = schemeEnd == -1 ? authorizationHeader : authorizationHeader.substring(0, schemeEnd);
    		  LOGGER.debug("Request contains Authorization header of type " + scheme); //$NON-NLS-1$
    	  }    	  
    	  if(authorizationHeader.startsWith("Basic ")) {
    		  String encodedString = authorizationHeader.substring("Basic ".length());
    		  try {
				String unencodedString = new String(DatatypeConverter.parseBase64Binary(encodedString), "UTF-8");
				// Split at the first colon, so a password may itself contain colons: "u:a:b" gives
				// id "u" and password "a:b".
				int seperator = unencodedString.indexOf(':');
				// Decoded text without a colon gets one URL-decoding pass before giving up, e.g.
				// "u%3Ap" becomes "u:p".
				if(seperator == -1) {
					unencodedString = URLDecoder.decode(unencodedString, "UTF-8"); //$NON-NLS-1$
					seperator = unencodedString.indexOf(':');
					if(seperator == -1) {
						return null;
					}
				}
				ret = new HPCredentials(unencodedString.substring(0, seperator), unencodedString.substring(seperator + 1));
				return ret;
			} catch (UnsupportedEncodingException e) {
				// On this error ret stays null, so null is returned.
				LOGGER.error(Messages.getString("OAuthFilter.InvalidAuthorizationHeader"), e); //$NON-NLS-1$
			}
    	  }
      }
      return ret;
	}

	/**
	 * Configures the shared Lyo OAuthConfiguration singleton. It sets the application that logs
	 * users in against HP ALM, the token strategy that links tokens to HP sessions, and a consumer
	 * store if none is set yet.
	 */
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		OAuthConfiguration config = OAuthConfiguration.getInstance();

		// Set up HP Quality Center as the application repository
		config.setApplication(new Application() {
			
			// Called by the OAuth authorization flow with entered credentials; a successful login
			// is stored with saveSession. Failures of any kind become AuthenticationException.
			public void login(HttpServletRequest request, String id, String password) throws AuthenticationException {
				try {
					HPQCSession session = HPQCManager.authenticate(id, password);
					if (session == null) {
						throw new AuthenticationException(Messages.getString("Common.LoginFailed")); //$NON-NLS-1$
					} else {
						saveSession(request, session);
					}
				} catch (WebApplicationException e) {
					throw new AuthenticationException(Messages.getString("Common.LoginFailed")); //$NON-NLS-1$
				} catch (Exception e) {
					throw new AuthenticationException(e.getCause().getMessage(), e);
				}
			}
			
			public String getName() {
				return "HP ALM";
			}
			
			// Authenticated only while the HP session in the HTTP session attribute exists and has
			// not expired.
			public boolean isAuthenticated(HttpServletRequest request) {
				Object session = request.getSession().getAttribute("com.ibm.oslc.qc.client.session");
				if(session == null) {
					return false;
				}
				return !((HPQCSession)session).isExpired();
			}
			
			public boolean isAdminSession(HttpServletRequest request)
			{
				HPQCSession session = (HPQCSession) request.getSession().getAttribute("com.ibm.oslc.qc.client.session");
				return session != null && isUserAdmin(session);
			}

			public String getRealm(HttpServletRequest request) {
				return "HPQC";
			}
		});

		// Implement a token strategy that maintains a mapping between OAuth tokens and HP sessions.
		// An OAuth token is either a Request Token or an Access Token
		
		config.setTokenStrategy(new SimpleTokenStrategy() {
			// Maps the request token to the HP session held in the approving user's HTTP session,
			// then lets the superclass mark it authorized.
			public void markRequestTokenAuthorized(HttpServletRequest httpRequest, String requestToken)
						throws OAuthProblemException 
			{
				oauthSessionMgr.addSession( 
					requestToken, 
					(HPQCSession)httpRequest.getSession().getAttribute("com.ibm.oslc.qc.client.session") );

				super.markRequestTokenAuthorized( httpRequest, requestToken );

			}
			
			// Moves the HP session from the request token to the new access token. The access
			// token is only known after super.generateAccessToken has filled in the accessor, so
			// the new mapping is added last.
			public void generateAccessToken(OAuthRequest oAuthRequest) throws OAuthProblemException, IOException {
	
				String requestToken = oAuthRequest.getMessage().getToken();
				HPQCSession session = oauthSessionMgr.removeSession( requestToken );
				
				super.generateAccessToken( oAuthRequest );
				
				oauthSessionMgr.addSession( 
						oAuthRequest.getAccessor().accessToken, 
						session );

			}
		});
		
		// Remember the consumer keys we know about
		ConsumerStore store = config.getConsumerStore();
		// Only when no store is configured, a persistent RDF consumer store is built on the TDB
		// dataset at location "RDFStore". If creating it fails, the error is logged and no store
		// is set here.
		if(store == null) {
			try {
				// See if we can use a persistent consumer store
				final Dataset dataset = TDBFactory.createDataset("RDFStore"); //$NON-NLS-1$
				final RdfConsumerStore hpConsumerStore = new RdfConsumerStore(dataset) {
					// promote upgrades the current read transaction to a write transaction, so the
					// removal can write to the dataset.
					protected void removeProperties(String key) {
						dataset.promote();
						super.removeProperties(key);
					}
				};
				config.setConsumerStore(hpConsumerStore);
			} catch (Exception e) {
				LOGGER.error(Messages.getString("Common.DatabaseError"), e); 
			}
		}
	}
	
	/**
	 * Logs in the functional user named by two system properties, maps the result under the
	 * consumer key in place of any earlier mapping, and stores it with saveSession. Throws
	 * RESTException when either property is missing.
	 */
	private HPQCSession new2LeggedSession( String consumerKey, HttpServletRequest httpRequest ) throws RESTException
	{

		HPCredentials functionalCreds = null;
		String id = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.trs.user_id");
		String pwd = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.trs.user_pwd");
		if (id == null || pwd == null) 
		{
			throw new RESTException("Functional user for 2-legged OAuth requests is not configured");
		}
		functionalCreds = new HPCredentials(id, pwd);
		
		HPQCSession qcSession = HPQCManager.authenticate(functionalCreds.getId(), functionalCreds.getPassword());
		
		oauthSessionMgr.removeSession( consumerKey );
		oauthSessionMgr.addSession(consumerKey, qcSession);
		
		saveSession(httpRequest, qcSession);
	
		return qcSession;
	}	
}
