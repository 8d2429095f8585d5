/*
 * Renders the About page as HTML from an AboutViewModel. Before rendering, any HPQCSession stored
 * in the HTTP session is attached to the current request through OAuthFilter.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.filter.OAuthFilter;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.model.AboutViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/help")
public class HelpService extends ServiceBase {

	@GET
	@Path("/about")
	@Produces(MediaType.TEXT_HTML)
	public Response about() throws URISyntaxException, ServerException, ServletException, IOException {
        // getSession() creates an HTTP session when none exists, and the attribute is then absent.
        // In that case the page still renders, with no session attached to the request.
        HPQCSession session = (HPQCSession)httpRequest.getSession().getAttribute("com.ibm.oslc.qc.client.session");
        if(session != null) {
        	OAuthFilter.setQCSessionForRequest(httpRequest, session);
        }
        
        AboutViewModel model = new AboutViewModel();
        initViewModelBase(model);
        Viewable viewable = new Viewable("/about.jsp", model);
        return viewable.getResponse(httpRequest, httpResponse);
    }

}
