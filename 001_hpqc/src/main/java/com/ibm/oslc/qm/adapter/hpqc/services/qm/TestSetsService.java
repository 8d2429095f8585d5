/*
 * Serves the test sets of one domain and project over JAX-RS, below the testSets path, as HTML
 * pages, as RDF/XML/JSON resources, as an OSLC compact rendering and as internal JSON feeds. Each
 * handler first turns the domain and project names into a ProjectContext through the
 * HPQCOSLCManager from ServiceBase, then asks the manager for test sets, test instances or audits.
 * HTML handlers wrap results in view models, fill the shared project fields with
 * initProjectContextViewModel and render a JSP through Viewable. Several methods share the "{id}"
 * path and differ only in @Produces, so the request's Accept header decides which one runs.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.QueryResponse;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestSetViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestSetsViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;

/**
 * Registered as the OSLC service for test sets; implements IHPConstants only to reach constants
 * such as DEFAULT_MAX_RESULTS without qualification.
 */
@OslcService("https://jazz.net/ns/hpqm#test-set")
@Path("/domains/{domainName}/projects/{projectName}/testSets")
public class TestSetsService extends ServiceBase implements IHPConstants {
	private static Logger LOGGER = Logger.getLogger(TestSetsService.class);

	/**
	 * Filled by JAX-RS from the URI template on each request; every handler that does not take its
	 * own domainName parameter reads this field.
	 */
	@PathParam("domainName")
	private String domainName;

	/**
	 * Injected the same way as domainName and passed with it to getCaseProjectContext to select
	 * the project.
	 */
	@PathParam("projectName")
	private String projectName;

	/**
	 * Handles an HTML request on the bare collection path by answering 303 See Other, so the
	 * browser loads the dashboard URI instead of getting a page here.
	 */
	@GET
	@Produces({ MediaType.TEXT_HTML })
	public Response getTestSetsLandingPage() throws ServerException, URISyntaxException, ServletException, IOException,
			RESTException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			URI dashboardURI = UriUtils.buildURI(pContext, "testSets", "dashboard");
			return Response.seeOther(dashboardURI).build();
		} catch (WebApplicationException e) {
			// A WebApplicationException from resolving the project or building the URI is turned
			// into a response by handleGetProjectExecption, given the domain and project names.
			return handleGetProjectExecption(e,domainName,projectName);
		}
	}

	@GET
	@Path("dashboard")
	@Produces({ MediaType.TEXT_HTML, "*/*" })
	public Response getDashBoard() throws RESTException, URISyntaxException, ServerException, ServletException, IOException {				
		try {
			String URL = "/testSets/dashboard.jsp";
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			Project project = getHPQCOSLCManager().getProject(pContext);
			// Loads every test set of the project, not a page of them, so the dashboard model
			// holds the full list.
			List<TestSet> testSets = getHPQCOSLCManager().getAllTestSets(pContext);
			TestSetsViewModel tsViewModel = new TestSetsViewModel(testSets);
			String title = MessageFormat.format(Messages.getString("TestSetsService.TestLabDashboardForProject"),
					project.getTitle());
			initProjectContextViewModel(tsViewModel, pContext, title);
			tsViewModel.setProject(project);
			// Marks the execution navigation link as selected, so the page header shows the
			// test-lab area as active.
			tsViewModel.getExecutionLink().setSelected(true);
			tsViewModel.setSearchScope("testSets");
			// Builds the link into the HP server for the dashboard by passing a fixed string where
			// the details page passes a set identifier.
			String hpURL = getHPQCOSLCManager().getHPQCTestSetURL(pContext,
					HPConfiguration.getInstance().getHPServerURL(), "*)");
			tsViewModel.setHPServerUrl(hpURL);
			return new Viewable(URL, tsViewModel).getResponse(httpRequest,
					httpResponse);
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e,domainName,projectName);
		}
	}

	/**
	 * Despite its name, returns only the recent test sets, at most oslc.pageSize of them, 25 when
	 * the parameter is absent.
	 */
	@GET
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML,
			MediaType.APPLICATION_JSON })
	public Response getAllTestSets(@QueryParam("oslc.pageSize") @DefaultValue("25") int pageSize) throws RESTException,
			ServerException, URISyntaxException, ServletException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getAllTestSets()");
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName,
				projectName);
		List<TestSet> testSetsList = getHPQCOSLCManager()
				.getRecentTestSets(pContext, pageSize);

		// The anonymous GenericEntity subclass keeps the List<TestSet> type argument that erasure
		// would drop, so the JAX-RS runtime can choose a writer for a list of test sets.
		GenericEntity<List<TestSet>> entity = new GenericEntity<List<TestSet>>(
				testSetsList) {
		};

		return Response.ok(entity).build();
	}

	@GET
	@Path("{id}")
	@Produces(MediaType.TEXT_HTML)
	public Response getTestSetLandingPage(@PathParam("id") String id)
			throws RESTException, ServerException, URISyntaxException,
			ServletException, IOException {
		// The project context is resolved outside the try, so a WebApplicationException from this
		// lookup is not turned into the not-found page below.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName,
				projectName);

		try {
			Project project = getHPQCOSLCManager().getProject(pContext);
			TestSet testSet = getHPQCOSLCManager().getTestSet(pContext, id);
			TestSetViewModel tsViewModel = new TestSetViewModel(testSet);
			initProjectContextViewModel(tsViewModel, pContext, testSet.getIdentifier() + ": " + testSet.getTitle());
			tsViewModel.setProject(project);
			tsViewModel.getExecutionLink().setSelected(true);
			String hpURL = manager
					.getHPQCTestSetURL(pContext,
							HPConfiguration.getInstance().getHPServerURL(),
							testSet.getIdentifier());
			// Stores the HP link on the test set itself as well as on the model; new URI throws
			// URISyntaxException if the manager returns a malformed URL.
			testSet.setTDURL(new URI(hpURL));
			tsViewModel.setHPServerUrl(hpURL);
			tsViewModel.setSearchScope("testSets");

			return new Viewable("/testSets/details.jsp", tsViewModel)
					.getResponse(httpRequest, httpResponse);
		} catch (WebApplicationException e) {
			// Only a 404 from loading the project or the set becomes the notFound.jsp page, titled
			// with the requested id; any other status is rethrown unchanged.
			if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
				ErrorViewModel model = new ErrorViewModel();
				initProjectContextViewModel(model, pContext, id);
				model.getExecutionLink().setSelected(true);
				String message = MessageFormat.format(
						Messages.getString("TestSetsService.ErrorFetchingTestSetWithID"), id); //$NON-NLS-1$
				model.setMessage(message);
				model.setSearchScope("testSets");

				Viewable landingPage = new Viewable("/notFound.jsp", model);
				return landingPage.getResponse(httpRequest, httpResponse);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Serves the same "{id}" path as the HTML details page, chosen when the client asks for
	 * RDF/XML, XML or JSON, and returns the TestSet as the entity.
	 */
	@GET
	@Path("{id}")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML,
			MediaType.APPLICATION_JSON })
	public Response getTestSet(@PathParam("id") String id)
			throws RESTException, ServerException, URISyntaxException,
			ServletException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getAllTestSets()");
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName,
				projectName);
		// Uses the three-argument getTestSet overload with true, unlike the HTML and compact
		// handlers.
		TestSet testSet = getHPQCOSLCManager().getTestSet(pContext, id, true);

		return Response.ok(testSet).build();
	}

	/**
	 * Builds the OSLC Compact document used for link previews; the domain and project names arrive
	 * as method parameters and shadow the injected fields.
	 */
	@GET
	@Path("{id}")
	@Produces({ "application/x-oslc-compact+xml", "application/x-oslc-compact+json" })
	public Response getCompact(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName,
			@PathParam("id") String id) {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName,
					projectName);
			TestSet testSet = manager.getTestSet(pContext, id);
			if (testSet != null) {
				Compact compact = new Compact();
				compact.setAbout(testSet.getAbout());
				String unescapedTitle = testSet.getIdentifier() + ": "
						+ testSet.getTitle();
				// The title is sent as an XML literal, so markup characters in "id: title" are
				// escaped; for example a title "A<B" on set 7 becomes "7: A&lt;B".
				String titleXmlLiteral = StringEscapeUtils
						.escapeXml(unescapedTitle);
				compact.setTitle(titleXmlLiteral);
				// normalize() removes the ".." segment, so a base URI ending in ".../services/"
				// yields ".../theme/testSet_16.gif".
				compact.setIcon(uriInfo.getBaseUriBuilder().path("..")
						.path("theme").path("testSet_16.gif")
						.build().normalize());
				Preview smallPreview = new Preview();
				UriBuilder ub = uriInfo.getAbsolutePathBuilder();
				// Appends "smallPreview" to the request's own absolute path, which is the route
				// getSmallPreview handles, with a 500 by 300 pixel size hint.
				URI smallPreviewUri = ub.path("smallPreview").build();
				smallPreview.setHintWidth("500px");
				smallPreview.setHintHeight("300px");
				smallPreview.setDocument(smallPreviewUri);
				compact.setSmallPreview(smallPreview);

				return Response.ok(compact).build();
			} else {
				// Thrown inside the try, so it is caught by the WebApplicationException clause
				// below and answered through handleWebApplicationException with the failure
				// message.
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
		} catch (ClientWebException e) {
			String message = MessageFormat
					.format(Messages
							.getString("TestSetsService.FailedToGetTestSetCompactRendering"), //$NON-NLS-1$
							id, (domainName + "/" + projectName)); //$NON-NLS-1$
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat
					.format(Messages
							.getString("TestSetsService.FailedToGetTestSetCompactRendering"), //$NON-NLS-1$
							id, (domainName + "/" + projectName)); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is logged with the localized message and answered as 500 with the
			// exception's own message as plain text.
			String message = MessageFormat
					.format(Messages
							.getString("TestSetsService.FailedToGetTestSetCompactRendering"), //$NON-NLS-1$
							id, (domainName + "/" + projectName)); //$NON-NLS-1$
			LOGGER.error(message, e);
			return Response.status(500).
					type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
		}
	}

	/**
	 * Renders the small HTML preview that the compact rendering points to; a
	 * WebApplicationException goes to the same project error handler as the other HTML pages.
	 */
	@GET
	@Path("{id}/smallPreview")
	@Produces({ MediaType.TEXT_HTML })
	public Response getSmallPreview(@PathParam("domainName") String domainName,
			@PathParam("projectName") String projectName,
			@PathParam("id") String id) throws URISyntaxException,
			RESTException, ServletException, IOException, ServerException,
			JAXBException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName,
					projectName);
			TestSet testSet = manager.getTestSet(pContext, id);
			TestSetViewModel model = new TestSetViewModel();
			// Uses the two-argument initProjectContextViewModel, which takes no page title, unlike
			// the full pages.
			initProjectContextViewModel(model, pContext);
			model.setTestSet(testSet);
			Viewable preview = new Viewable("/testSets/smallPreview.jsp", model); //$NON-NLS-1$
			return preview.getResponse(httpRequest, httpResponse);
		} catch (WebApplicationException e) {
			return this.handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * Returns a JSON array of {uri, label} for recent test sets, capped at DEFAULT_MAX_RESULTS; a
	 * set with identifier 12 and title "Smoke" gets label "12: Smoke".
	 */
	@GET
	@Path("internal/recentTestSets")
	@Produces( MediaType.APPLICATION_JSON )
	public Response getRecentTestSets() 
					throws RESTException, JSONException, UnsupportedEncodingException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		List<TestSet> testSets = manager.getRecentTestSets(pContext, DEFAULT_MAX_RESULTS);
		JSONArray response = new JSONArray();
		for (TestSet testSet : testSets) {
			JSONObject o = new JSONObject();
			o.put("uri", testSet.getAbout().toString()); //$NON-NLS-1$
			String label = testSet.getIdentifier() + ": " + testSet.getTitle(); //$NON-NLS-1$
			o.put("label", label); //$NON-NLS-1$
			response.add(o);
		}
		return Response.ok(response.write()).build();
	}

	/**
	 * Pages through the test sets matched by a named favorite; startIndex defaults to 1 and
	 * pageSize to -1, and both go unchanged to the manager.
	 */
	@GET
	@Path("internal/favoriteNames/{FavoriteName}")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML,
			MediaType.APPLICATION_JSON })
	public Response getFavoriteTestSets_byName(
			@QueryParam("startIndex") @DefaultValue("1") int startIndex, 
			@QueryParam("pageSize") @DefaultValue("-1") int pageSize, 
			@PathParam("FavoriteName") @DefaultValue("") String favoriteName) 
					throws RESTException, ServiceException, ServerException, JSONException, URISyntaxException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getFavoriteTestCases_byName()");
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		QueryResponse<TestSet> queryResponse = manager.getTestSetsUsingFavorite(pContext, favoriteName, startIndex, pageSize);

		// The reply is an object with the manager's totalCount and a results array of {uri, label,
		// title, id} holding only the returned page.
		JSONObject response = new JSONObject();
		response.put("totalCount", queryResponse.getTotalResults()); //$NON-NLS-1$
		JSONArray defects = new JSONArray();
		response.put("results", defects); //$NON-NLS-1$
		for (TestSet testSet : queryResponse.getResources()) {
			JSONObject o = new JSONObject();
			String label = testSet.getIdentifier() + ": " + testSet.getTitle(); //$NON-NLS-1$
			o.put("uri", testSet.getAbout().toString()); //$NON-NLS-1$
			o.put("label", label); //$NON-NLS-1$
			o.put("title", testSet.getTitle()); //$NON-NLS-1$
			o.put("id", testSet.getIdentifier()); //$NON-NLS-1$
			defects.add(o);
		}
		return Response.ok(response.write()).build();
	}
	
	/**
	 * Same paging and reply shape as the favorite query, but selects sets with a predefined filter
	 * named in the filterName query parameter, empty by default.
	 */
	@GET
	@Path("internal/predefinedFilter")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML,
			MediaType.APPLICATION_JSON })
	public Response getTestSetsUsingPredefinedFilter(
			@QueryParam("filterName") @DefaultValue("") String filterName, 
			@QueryParam("startIndex") @DefaultValue("1") int startIndex, 
			@QueryParam("pageSize") @DefaultValue("-1") int pageSize) 
					throws RESTException, ServiceException, ServerException, JSONException, URISyntaxException, IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestSetsUsingPredefinedFilter()");
		}
		
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		QueryResponse<TestSet> queryResponse = manager.getTestSetsUsingPredefinedFilter(pContext, filterName, startIndex, pageSize);
		
		JSONObject response = new JSONObject();
		response.put("totalCount", queryResponse.getTotalResults()); //$NON-NLS-1$
		JSONArray defects = new JSONArray();
		response.put("results", defects); //$NON-NLS-1$
		for (TestSet testSet : queryResponse.getResources()) {
			JSONObject o = new JSONObject();
			String label = testSet.getIdentifier() + ": " + testSet.getTitle(); //$NON-NLS-1$
			o.put("uri", testSet.getAbout().toString()); //$NON-NLS-1$
			o.put("label", label); //$NON-NLS-1$
			o.put("title", testSet.getTitle()); //$NON-NLS-1$
			o.put("id", testSet.getIdentifier()); //$NON-NLS-1$
			defects.add(o);
		}
		return Response.ok(response.write()).build();
	}
	
	/**
	 * Lists every test set of the project as {uri, label}, with no cap, unlike the recent-sets
	 * feed.
	 */
	@GET
	@Path("internal/testSetLinks")
	@Produces( MediaType.APPLICATION_JSON )
	public Response getTestSetLinks() 
					throws RESTException, JSONException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		List<TestSet> testSets = manager.getAllTestSets(pContext);
		JSONArray response = new JSONArray();
		for (TestSet testSet : testSets) {
			JSONObject o = new JSONObject();
			o.put("uri", testSet.getAbout().toString()); //$NON-NLS-1$
			String label = testSet.getIdentifier() + ": " + testSet.getTitle(); //$NON-NLS-1$
			o.put("label", label); //$NON-NLS-1$
			response.add(o);
		}
		return Response.ok(response.write()).build();
	}
	
	/**
	 * Delegates to the ServiceBase helper, naming the entity type "test-set" so the linked defects
	 * of this set are looked up.
	 */
	@GET
	@Path("{id}/internal/linkedDefects")
	@Produces( MediaType.APPLICATION_JSON )
	public Response getHPLinkedDefects(
			@PathParam("id") String id) { 
		return getHPLinkedDefects(id, domainName, projectName, "test-set");
	}

	/**
	 * Lists the test instances of the given set, read as TestExecutionRecord objects, as {uri,
	 * label} pairs in the order the manager returns.
	 */
	@GET
	@Path("{id}/internal/testInstances")
	@Produces( MediaType.APPLICATION_JSON )
	public Response getTestInstances(
			@PathParam("id") String testSetId) 
					throws RESTException, JSONException, UnsupportedEncodingException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		List<TestExecutionRecord> testExecutionRecords = manager.getTestInstancesForSet(pContext, testSetId);
		JSONArray response = new JSONArray();
		for (TestExecutionRecord ter : testExecutionRecords) {
			JSONObject o = new JSONObject();
			o.put("uri", ter.getAbout().toString()); //$NON-NLS-1$
			o.put("label", ter.getIdentifier() + ": " + ter.getTitle()); //$NON-NLS-1$
			response.add(o);
		}
		return Response.ok(response.write()).build();
	}

	@GET
	@Path("{id}/audits")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML })
	public Response getAudits(@PathParam("id") String id)
			throws RESTException, ServiceException, ServerException,
			URISyntaxException, IOException {
		// Builds the ProjectContext directly from the names, without going through
		// getCaseProjectContext as the other handlers do, and leaves the audit lookup to
		// ServiceBase.
		ProjectContext context = new ProjectContext(domainName, projectName);

		return super.getAudits(context, "test-set", id);
	}

	/**
	 * Returns one audit entry of the test set, found by auditId through the ServiceBase helper
	 * with the same "test-set" entity type.
	 */
	@GET
	@Path("{id}/audits/{auditId}")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML })
	public Response getAudit(@PathParam("id") String id,
			@PathParam("auditId") String auditId) throws RESTException,
			ServiceException, ServerException, URISyntaxException, IOException {
		ProjectContext context = new ProjectContext(domainName, projectName);

		return super.getAudit(context, "test-set", id, auditId);
	}
}
