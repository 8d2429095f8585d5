/*
 * Serves a project's field mappings over REST under the mappings path. The GET endpoints resolve a
 * ProjectContext from the domain and project path values, load the test case, test plan or
 * requirement Mapping, and return it with the default headers and an etag. The download endpoints
 * return the same response as their plain GET counterparts but declare only application/xml. The
 * POST endpoints store each uploaded multipart body through the shared MappingManager and then
 * redirect the browser to the project's config page.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.MappingManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;

@OslcService("http://open-services.net/ns/qm#TestCase")
@Path("/domains/{domainName}/projects/{projectName}/mappings")
public class MappingServices extends ServiceBase {
	private static Logger LOGGER = Logger.getLogger(MappingServices.class);

	@GET
	@Path("testCase")
	@Produces({ "application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON })
	public Response getTestCase(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName)
			throws RESTException, URISyntaxException, ServletException, IOException, ServerException, JAXBException {
		// The guard skips building the log string when debug logging is off.
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestCase(" + domainName + ", " + projectName + ")");
		}
		
		// A new manager is built from the request's httpRequest, so whatever it needs from the
		// request must already be bound when this method runs.
		HPQCOSLCManager hpqcOSLCManager = new HPQCOSLCManager(httpRequest);
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
	
		// Get the mapping file
		Mapping mapping = hpqcOSLCManager.getTestCaseMapping(context);

		// The etag comes from the clock, not from the mapping's content. Two responses for an
		// unchanged mapping therefore carry different tags, for example 1700000000000 and then
		// 1700000000250.
		final String etag = System.currentTimeMillis() + "";

		// setDefaultHeaders is applied before the etag is added, so the etag header is set after
		// whatever defaults it adds.
		Response.ResponseBuilder builder = setDefaultHeaders(Response.ok(mapping));
		builder = builder.header("etag", etag);

		return builder.build();
	}

	@GET
	@Path("testCase/download")
	@Produces({ "application/xml" })
	public Response getTestCaseDownload(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName)
			throws RESTException, URISyntaxException, ServletException, IOException, ServerException, JAXBException {
		
		// Delegates so the download returns exactly what the GET returns. The narrower @Produces
		// limits this path to XML.
		return getTestCase(domainName, projectName);
	}

	@GET
	@Path("testPlan")
	@Produces({ "application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON })
	public Response getTestPlan(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName)
			throws RESTException, URISyntaxException, ServletException, IOException, ServerException, JAXBException, PersistenceException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestPlan(" + domainName + ", " + projectName + ")");
		}
		
		// Unlike getTestCase and getRequirement, this method takes the manager from
		// getHPQCOSLCManager rather than constructing one. It still resolves the context with
		// getCaseProjectContext.
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		
		// Get the mapping file
		Mapping mapping = hpqcOSLCManager.getTestPlanMapping(context);
		
		final String etag = System.currentTimeMillis() + "";

		Response.ResponseBuilder builder = setDefaultHeaders(Response.ok(mapping));
		builder = builder.header("etag", etag);

		return builder.build();
	}

	@POST
	@Path("testCase")
	@Produces({ MediaType.TEXT_HTML })
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	public Response uploadTestCaseMapping(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName,
			InMultiPart inMP) 
			throws IOException, ServiceException, ServerException, URISyntaxException, RESTException, PersistenceException {
		// MappingManager is a shared singleton. Every upload in every project writes through the
		// same instance.
		MappingManager manager = MappingManager.INSTANCE;
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		
		// Save mapping for chosen project

		// Read multi-part file, if single part multi-part is sent to backend
		// anyway.
		while (inMP.hasNext()) {
			// Every part is handled the same way. Its field name and headers are never inspected.
			final InPart part = inMP.next();
			// The part's body is read as a raw stream and handed straight to saveMapping.
			final InputStream is = part.getBody(InputStream.class, null);

			// Get the mapping file
			String url = manager.getMappingURL(getServicesBaseUrl(), context, "testCase");
			// Write out new uploaded file
			manager.saveMapping(url, is);
		}

		// The redirect is sent even when the multipart body had no parts and nothing was saved.
		// The response is a 303 See Other that points at the project's config URI.
		URI adminURI = UriUtils.buildURI(context, "config");
		return Response.seeOther(adminURI).build();
	}

	@GET
	@Path("requirement")
	@Produces({ "application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON })
	public Response getRequirement(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName)
			throws RESTException, URISyntaxException, ServletException, IOException, ServerException, JAXBException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestCase(" + domainName + ", " + projectName + ")");
		}
		
		// Like getTestCase, this builds its own manager from httpRequest.
		HPQCOSLCManager hpqcOSLCManager = new HPQCOSLCManager(httpRequest);
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
	

		// Get the mapping file
		Mapping mapping = hpqcOSLCManager.getRequirementMapping(context);

		// The etag is clock-based here as well, so it changes on every call.
		final String etag = System.currentTimeMillis() + "";

		Response.ResponseBuilder builder = setDefaultHeaders(Response.ok(mapping));
		builder = builder.header("etag", etag);

		return builder.build();
	}

	@GET
	@Path("requirement/download")
	@Produces({ "application/xml" })
	public Response getRequirementDownload(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName)
			throws RESTException, URISyntaxException, ServletException, IOException, ServerException, JAXBException {
		
		// Uses XML-only negotiation over the same response that getRequirement builds.
		return getRequirement(domainName, projectName);
	}

	@POST
	@Path("requirement")
	@Produces({ MediaType.TEXT_HTML })
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	public Response uploadRequirementMapping(@PathParam("domainName") final String domainName, @PathParam("projectName") final String projectName,
			InMultiPart inMP) 
			throws IOException, ServiceException, ServerException, URISyntaxException, RESTException, PersistenceException {
		// The flow mirrors uploadTestCaseMapping. Only the mapping type passed to getMappingURL
		// differs.
		MappingManager manager = MappingManager.INSTANCE;
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		
		// Save mapping for chosen project

		// Read multi-part file, if single part multi-part is sent to backend
		// anyway.
		while (inMP.hasNext()) {
			// With several parts, each one is saved in turn to the URL computed for the
			// requirement type.
			final InPart part = inMP.next();
			final InputStream is = part.getBody(InputStream.class, null);

			// Get the mapping file
			String url = manager.getMappingURL(getServicesBaseUrl(), context, "requirement");
			// Write out new uploaded file
			manager.saveMapping(url, is);
		}

		// The response is a 303 redirect to the project's config page, the same as after a test
		// case upload.
		URI adminURI = UriUtils.buildURI(context, "config");
		return Response.seeOther(adminURI).build();
	}
}
