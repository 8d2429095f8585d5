/*
 * Serves run-step URIs under a domain and project by redirecting each request to the same run step
 * nested under its parent test run. Both GET handlers resolve the run step's parent test run
 * through the manager, then return 303 See Other to that nested URI. The HTML handler catches a
 * 404 from the lookup and renders a not-found page instead; the compact handler lets every
 * exception propagate. The domain and project names come from the request path.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.OslcMediaType;

@OslcService("https://jazz.net/ns/hpqm#run-step")
@Path("/domains/{domainName}/projects/{projectName}/runSteps")
public class RunStepsService extends ServiceBase implements
		IHPConstants {

	private static Logger LOGGER = Logger.getLogger(RunStepsService.class);
	
	/**
	 * Path parameters injected into fields, so each handler reads the domain and project of the
	 * request being served.
	 */
	@PathParam("domainName")
    private String domainName;
    @PathParam("projectName")
    private String projectName;

    
    @GET
	@Path("{id}")
	@Produces(MediaType.TEXT_HTML)
	public Response getRunStepLandingPage(@PathParam("id") String id)
			throws RESTException, ServerException, URISyntaxException, ServletException, IOException, JAXBException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("getRunStepLandingPage("+domainName+", "+projectName+", "+id+")");
		}
		
		HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
    	try {
	    	// Run steps are addressed below their parent test run, so look that up first
	        TestResult parentRun = getHPQCOSLCManager().getTestRunForRunStep(pContext, id);
	    	// Segments are passed in order, giving a path such as testRuns, 42, runSteps, 7 for
	    	// step 7 of run 42.
	    	URI runStepWithTestRunURI = getURI(pContext, "testRuns", parentRun.getIdentifier(), "runSteps", id);
	    	// A 303 tells the client to repeat the request as a GET at the nested URI.
	    	return Response.seeOther(runStepWithTestRunURI).build();
	    }
	    catch (WebApplicationException e) {
	    	
			// Unknown run step: show the not-found page instead of the error
	    	if(Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
    			ErrorViewModel model = new ErrorViewModel();
    			initProjectContextViewModel(model, pContext, id);
    			// The execution link is marked selected before the page is rendered.
    			model.getExecutionLink().setSelected(true);
    			// The run step id fills the placeholder in the localized message pattern.
    			String message = MessageFormat.format(Messages.getString("RunStepsService.ErrorFetchingRunStepWithID"), id);
    			model.setMessage(message);
    			model.setSearchScope("runSteps");
        		Viewable landingPage = new Viewable("/notFound.jsp", model);
        		return landingPage.getResponse(httpRequest, httpResponse);
			}
	    	// Any status other than 404 is rethrown, so JAX-RS builds the response from the
	    	// exception itself.
	    	throw e;
	    }
	}

    
	/**
	 * Has no not-found handling, so a 404 from the parent-run lookup reaches the client unchanged.
	 */
	@GET
	@Path("{id}")
	@Produces({OslcMediaType.APPLICATION_X_OSLC_COMPACT_XML,
			OslcMediaType.APPLICATION_X_OSLC_COMPACT_JSON })
	public Response getRunStepCompact(@PathParam("id") String id)
			throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);

    	// Run steps are addressed below their parent test run, so look that up first
        TestResult parentRun = getHPQCOSLCManager().getTestRunForRunStep(pContext, id);
    	URI runStepWithTestRunURI = getURI(pContext, "testRuns", parentRun.getIdentifier(), "runSteps", id);
    	return Response.seeOther(runStepWithTestRunURI).build();
	}

}
