/*
 * Renders a view model through a servlet view. It picks a sign-out URL based on whether SSO is
 * enabled in HPConfiguration and stores it on the model. It then exposes the model as the request
 * attribute "it" and forwards the request to the view path. The Response it returns is a bare 200
 * OK, while the page content is written by the forwarded view.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class Viewable {
	
	private ViewModelBase model;
	private String viewPath;
	
	public Viewable( String viewPath, ViewModelBase model) {
		this.viewPath = viewPath;
		this.model = model;
	}
	
	public Response getResponse(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {			
		
        // The sign-out URL must be set before the forward below, because the view reads it from
        // the model.
        if (HPConfiguration.getInstance().isSSOEnabled()) {
            model.setSignOutUrl(buildSSOSignOutURI(httpRequest));
        } else {
            model.setSignOutUrl(this.buildSignOutURI(httpRequest));
        }

		httpRequest.setAttribute("it", this.model);        
		httpRequest.getRequestDispatcher(this.viewPath).forward(httpRequest, httpResponse);
		return Response.ok().build();	
	}
	
	private String buildSignOutURI( HttpServletRequest httpRequest) {
        return getRootContextURL( httpRequest )+ "/rest/users/logout";
	}
	
    /**
     * Joins the scheme, "://", the server name, ":" with the port, and the context path. For port
     * 8080 and context path /qm, the result ends in ":8080/qm".
     */
    private String getRootContextURL( HttpServletRequest httpRequest) {
        String protocol = httpRequest.getScheme();
        String hostname = httpRequest.getServerName();
        Integer port = httpRequest.getServerPort();
        String contextRoot = httpRequest.getContextPath();
        String portString = "";
        if (port != null) {
            portString = ":" + String.valueOf(port);
        }
        return protocol + "://" + hostname + portString + contextRoot;
    }

    /**
     * Looks up the deauthorize endpoint from the configured SSO discovery URL and appends three
     * values, each URL-encoded: the client ID, the local /rest/sso/signout return address and the
     * current request URL. If an IOException is thrown, the trace is printed and null is returned,
     * which leaves the model's sign-out URL null.
     */
    private String buildSSOSignOutURI(HttpServletRequest httpRequest){
        String signoutURI = null;
        try
        {
            AuthEndpoints authEndpoints = AuthEndpoints.getEndpointsFromDiscoveryUrl(HPConfiguration.getInstance().getSSODiscoveryURL());
            HPConfiguration configProps = HPConfiguration.getInstance();

            String redirectURI = getRootContextURL( httpRequest )+ "/rest/sso/signout";
                   signoutURI = MessageFormat.format("{0}?{1}={2}&{3}={4}?{5}={6}"
                                                    ,authEndpoints.getDeauthorizeUri()
                                                    ,"client_id",URLEncoder.encode(configProps.getSSOClientID(),"UTF8")
                                                    ,"return_uri",URLEncoder.encode(redirectURI,"UTF8")
                                                    ,"return",URLEncoder.encode( httpRequest.getRequestURL().toString(),"UTF8"));
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return signoutURI;
    }

}
