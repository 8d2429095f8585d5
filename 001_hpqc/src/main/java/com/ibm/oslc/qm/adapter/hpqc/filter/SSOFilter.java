/*
 * Authenticates incoming HTTP requests through an SSO provider when SSO is enabled in the adapter
 * configuration, and binds each authorized user to an HP ALM session. Each request first gets a
 * fresh random state value stored in its HTTP session. Requests with an OAuth Authorization header
 * skip the SSO checks. Other requests are checked by an inbound manager built from endpoints found
 * at the configured discovery URL. For an authorized request that carries the SSO cookie, the
 * token saved for that cookie is used to reuse or create an HP ALM session before the chain
 * continues.
 */
package com.ibm.oslc.qm.adapter.hpqc.filter;

import com.ibm.oslc.qm.adapter.hpqc.auth.SSOTokenVault;
import com.ibm.oslc.qm.adapter.hpqc.auth.oauth.OAuthUtils;
import com.ibm.oslc.qm.adapter.hpqc.client.SSOProxyClient;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.Groups;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.Match;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.SSOInboundWebAuthConfig;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;
import com.ibm.team.integration.sdk.toolkit.sso.http.clients.HttpClientFactory;
import com.ibm.team.integration.sdk.toolkit.sso.inbound.SSOInboundManager;
import com.ibm.team.integration.sdk.toolkit.sso.stores.SessionStoreSingleton;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;

public class SSOFilter extends AuthFilter {

    /**
     * Used only to log debug messages when an HP ALM session is found to be expired.
     */
    private static Logger LOGGER = Logger.getLogger(SSOFilter.class); //$NON-NLS-1$

    public static final String RETURN_QUERY_PARAMTER = "return";  //$NON-NLS-1$
    public static final String IDENTITY_ATTRIBUTE = "com.ibm.team.sso.token";  //$NON-NLS-1$
    /**
     * Session attribute key under which doFilter stores the per-request state value.
     */
    public static final String STATE_ATTRIBUTE = "com.ibm.team.sso.state";  //$NON-NLS-1$
    /**
     * Request attribute key that carries the SSO user principal name on to later request handling.
     */
    public static final String SSO_USERNAME_ATTRIBUTE = "sso_username";  //$NON-NLS-1$

    public SSOFilter() {
		// do nothing
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

    @Override
	public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        // With SSO disabled the request passes through untouched, and no HTTP session is created
        // or changed.
        if (!HPConfiguration.getInstance().isSSOEnabled()) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // Store a random state parameter in the request session
        String state = generateStateParameter();
        // getSession() creates an HTTP session if there is none, so this runs before the OAuth
        // check and even OAuth requests get a new state value.
        httpRequest.getSession().setAttribute(STATE_ATTRIBUTE, state);

        // skip all the work for OAuth requests
        String authHeader = httpRequest.getHeader("Authorization");  //$NON-NLS-1$
        // Requests whose Authorization header begins with "OAuth" skip discovery, the SSO check
        // and the HP ALM session binding entirely.
        if ( authHeader != null && authHeader.startsWith("OAuth")) {  //$NON-NLS-1$
            chain.doFilter(request, response);
            return;
        }

		try {
            AuthEndpoints authEndpoints = AuthEndpoints
                    .getEndpointsFromDiscoveryUrl(HPConfiguration.getInstance().getSSODiscoveryURL());

            // create the request settings for oauth
            SSOInboundWebAuthConfig reqSSOInboundWebCfg = new SSOInboundWebAuthConfig(new URI(
                    authEndpoints.getAuthorizeUri()), new URI(getCallback(httpRequest)), state,
                    HPConfiguration.getInstance().getSSOCookieID());

            // The scheme list names the Authorization header forms the manager accepts; newSession
            // later sends "X-Jazz-Session" plus the access token in the same form.
            SSOInboundManager inboundMgr = SSOInboundManager
                    .getInstance(new URI(authEndpoints.getIntrospectionUri()),
                            new URI(authEndpoints.getSessionSigninUri()),
                            HPConfiguration.getInstance().getSSOClientID(),
                            HPConfiguration.getInstance().getSSOClientSecret(),
                            Arrays.asList("X-Jazz-Session", "Bearer", "Basic"),  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                            HPConfiguration.getInstance().getSSOAuthRealm(), reqSSOInboundWebCfg,
                            HttpClientFactory.getInsecureHttpClient());

            // handle jazz identity assertion
            boolean authorizedRequest = inboundMgr.checkAuthorization(
                    (HttpServletRequest) request, (HttpServletResponse) response, new Groups(
                            Match.POLICY.DISABLED), SessionStoreSingleton.getInstance());

            // When the check fails, the filter ends without calling the chain, so the request goes
            // no further here.
            if (authorizedRequest) {
                Cookie ssoCookie = null;
                // Get the cookie with the SSO Access token
                Cookie[] cookies = httpRequest.getCookies();
                // getCookies() returns null when the request has no cookies, so the null test
                // keeps the loop from failing.
                for (int i = 0; cookies != null && i < cookies.length; i++) {
                    if (cookies[i].getName() != null
                            && cookies[i].getName().equals(
                                    HPConfiguration.getInstance().getSSOCookieID())) {
                        ssoCookie = cookies[i];
                        break;
                    }
                }

                // An authorized request without the configured SSO cookie has no key to look up
                // its session token, so it is answered with 401.
                if (ssoCookie == null) {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }

                // If this is an OAuth authZ request save token for mapping to
                // HP session after successful authentication
                if ( httpRequest.getPathInfo() != null
                    && httpRequest.getPathInfo().equals("/oauth/authorize")) //$NON-NLS-1$
                {
                    // Links the OAuth token in this authorize request to the SSO session token, so
                    // the OAuth flow can later be matched to the same user.
                    SSOTokenVault.getInstance().addOAuthToJSAMapping(
                            OAuthUtils.getToken(httpRequest),
                            SessionStoreSingleton.getInstance().getSessionTokenForkey(
                                    ssoCookie.getValue()));
                }

                // Setup authentication for HPSession
                associateHPQCSession(httpRequest,
				        SessionStoreSingleton.getInstance().getSessionTokenForkey(
				                ssoCookie.getValue()));

			    // The chain is only reached on the authorized path, after an HP ALM session has
			    // been set for the request.
			    chain.doFilter(request, response);
        }

		} catch (Exception e) {
			// Every failure, including bad URIs, discovery errors and the "Stale HPQC Session"
			// thrown by newSession, reaches the container as a ServletException.
			throw new ServletException(e);
		}
	}

    /**
     * Generates a random state value.
     *
     * @return a random UUID string
     */
    private String generateStateParameter() {
        // A random UUID string, so each request stores a new and unpredictable state value.
        return UUID.randomUUID().toString();

    }

    private String getCallback(HttpServletRequest request) {
        // Appends the callback path to the request's base URI; a base of /adapter gives
        // /adapter/rest/sso/callback.
        UriBuilder builder = UriBuilder.fromUri(HPConfiguration.getDefaultBaseURI(request));
        builder.path("/rest/sso/callback"); //$NON-NLS-1$

        return builder.build().toString();
    }

    /**
     * Associate a server session with the current request
     *
     * @param request
     * @param token
     * @throws Exception
     */
	private void associateHPQCSession(HttpServletRequest request,
            IAccessToken token) throws Exception {

	    // Add attribute for OSLC requests to track who originated the
        // request
        request.setAttribute(SSO_USERNAME_ATTRIBUTE, token.getUserPrincipal().getName());

        SSOTokenVault tokenVault = SSOTokenVault.getInstance();
      	HPQCSession hpqcSession = tokenVault.getHPSessionFromJSAToken(token.getUserPrincipal());
        // The vault is checked first by user principal; an expired session is dropped from the
        // vault so a replacement can be stored under the same principal.
        if (hpqcSession != null) {
            if (!hpqcSession.isExpired()) {
                setQCSessionForRequest(request, hpqcSession);
                return;
          } else {

                LOGGER.debug("HP ALM Session expired for token " + token.getUserPrincipal().getName()); //$NON-NLS-1$
                tokenVault.removeJSAToHPMapping(token.getUserPrincipal());
        }
        }

        // If session does not exist or it has expired then
        // create a new HP Session
        hpqcSession = getHPQCSession(request);
        // If the vault had nothing usable, the session held for the request is tried next; only
        // when that is missing or expired is a new one authenticated.
        if (hpqcSession == null) {
            hpqcSession = newSession(request, token);
        } else if (hpqcSession.isExpired()) {
            LOGGER.debug("HP ALM Session expired for token " + token.getUserPrincipal().getName()); //$NON-NLS-1$
            tokenVault.removeJSAToHPMapping(token.getUserPrincipal());
            hpqcSession = newSession(request, token);
        }

        // Both the reused and the new session are set on the request and stored in the vault
        // again, so the next request for this principal finds it in the vault.
        setQCSessionForRequest(request, hpqcSession);

        // Associate the session with the token for subsequent calls
        tokenVault.addJSAToHPMapping(token.getUserPrincipal(), hpqcSession);
    }

    private HPQCSession newSession(HttpServletRequest request, IAccessToken jsaToken)
            throws Exception {
        // associate HP QC session with SSO Token
        SSOProxyClient apClient = new SSOProxyClient();
        HPQCSession hpqcSession = null;
        // Exchanges the SSO access token for an LWSSO token; a null result means the SSO token is
        // no longer accepted, and the exception thrown ends doFilter with a ServletException.
        String lwSSOToken = apClient.requestLWSSOToken("X-Jazz-Session " + jsaToken.getAccessToken()); //$NON-NLS-1$
        if (lwSSOToken == null) {
            // SSO Token is no longer valid
            throw new Exception("Stale HPQC Session"); //$NON-NLS-1$
        } else {
            hpqcSession = HPQCManager.authenticate(lwSSOToken);
        }

        // set all the attributes and cookies necessary
        request.setAttribute("com.ibm.oslc.qc.client.session.sso", true);  //$NON-NLS-1$
		saveSession(request, hpqcSession);
        return hpqcSession;
    }

    public void destroy() {
        // do nothing
	}

}
