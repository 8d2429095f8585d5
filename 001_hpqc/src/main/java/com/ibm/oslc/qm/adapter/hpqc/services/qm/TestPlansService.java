/*
 * Serves one project's test plans as a JAX-RS resource. Each request takes the domain and project
 * names from the path and resolves them into a ProjectContext through the HPQCOSLCManager, which
 * then reads or writes the plans. HTML pages fill a view model and render it with Viewable, while
 * RDF, XML and JSON requests return the entities themselves. Several GET methods share the {id}
 * path and differ only in the media types they produce. Failures are mapped to responses by the
 * ServiceBase handlers, but no method here catches UnauthorizedException into a response.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestPlanViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestPlansDialogModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestPlansViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.common.RestException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;

/**
 * HP ALM test folders as OSLC QM test plans: query and creation factory, creation and selection dialogs,
 * the project's test plan dashboard, the test plan page, its compact rendering and the folder tree of the dialogs.
 */
@OslcService("http://open-services.net/ns/qm#TestPlan")
@Path("/domains/{domainName}/projects/{projectName}/testPlans")
public class TestPlansService extends ServiceBase implements IHPConstants {

	private static Logger LOGGER = Logger.getLogger(TestPlansService.class);

	/**
	 * JAX-RS fills these two fields from the class-level path template; every method resolves the
	 * project from them.
	 */
	@PathParam("domainName")
	private String domainName;

	@PathParam("projectName")
	private String projectName;

	/**
	 * Dashboard page listing up to DEFAULT_MAX_RESULTS recent plans, with the planning tab
	 * selected and search scoped to test plans.
	 */
	@GET
	@Path("dashboard")
	@Produces({ MediaType.TEXT_HTML, "*/*" })
	public Response getDashBoard() throws RESTException, URISyntaxException, ServerException, ServletException, IOException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			Project project = manager.getProject(pContext);
			List<TestPlan> testPlans = manager.getRecentTestPlans(pContext, DEFAULT_MAX_RESULTS);
			TestPlansViewModel model = new TestPlansViewModel(testPlans);
			// The {0} in the bundle pattern takes the project title.
			String title = MessageFormat.format(Messages.getString("TestPlansService.TestPlanDashboardForProject"), //$NON-NLS-1$
					project.getTitle());
			initProjectContextViewModel(model, pContext, title);
			model.setProject(project);
			model.getPlanningLink().setSelected(true);
			model.setSearchScope("testPlans"); //$NON-NLS-1$
			return new Viewable(VIEW_URL_TEST_PLANS_DASHBOARD, model).getResponse(httpRequest, httpResponse);
		} catch (WebApplicationException e) {
			// A WebApplicationException from any step above, the project lookup included, is
			// turned into the response by handleGetProjectExecption.
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * Query capability that passes pageSize on as the maximum number of recent plans; for example,
	 * oslc.pageSize=10 asks getRecentTestPlans for 10, and a request without the parameter asks
	 * for 25.
	 */
	@GET
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response getTestPlans(@QueryParam("oslc.pageSize") @DefaultValue("25") int pageSize) throws RESTException,
			IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestPlans()"); //$NON-NLS-1$
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		List<TestPlan> testPlans = manager.getRecentTestPlans(pContext, pageSize);
		// The anonymous subclass keeps List<TestPlan> as the entity's generic type despite
		// erasure, so JAX-RS can choose a writer for a list of test plans.
		GenericEntity<List<TestPlan>> entity = new GenericEntity<List<TestPlan>>(testPlans) {
		};
		return Response.ok(entity).build();
	}

	/**
	 * Creation factory for the HTML creator dialog. It makes a plan under parent-id and answers
	 * with JSON whose oslc:results holds one entry with a label and the new plan's URL as
	 * rdf:resource.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response createTestPlanHTMLForm(@FormParam("parent-id") String parentId,
			@FormParam("title") String title,
			@FormParam("description") String description) {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			String url = manager.createTestPlan(pContext, parentId, title, description);
			JSONObject response = new JSONObject();
			JSONArray results = new JSONArray();
			response.put("oslc:results", results); //$NON-NLS-1$
			JSONObject testPlanJson = new JSONObject();
			// The label joins what Utils.getLastPathSegment returns for the URL, a colon and the
			// title.
			testPlanJson.put("oslc:label", Utils.getLastPathSegment(url) + ": " + title); //$NON-NLS-1$ //$NON-NLS-2$
			testPlanJson.put("rdf:resource", url); //$NON-NLS-1$
			results.add(testPlanJson);
			return Response.ok(response.write()).build();
		} catch (ClientWebException e) {
			String message = Messages.getString("TestPlansService.FailedToCreateTestPlan"); //$NON-NLS-1$
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = Messages.getString("TestPlansService.FailedToCreateTestPlan"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			// Java rejects a catch for a subclass placed below its superclass, so this catch,
			// placed after WebApplicationException, shows that UnauthorizedException is not one.
			// It is rethrown before the catch-all can turn it into a 500.
			throw e;
		} catch (Exception e) {
			// Any other failure is logged and answered with 500, with the exception message as the
			// body.
			String message = Messages.getString("TestPlansService.FailedToCreateTestPlan"); //$NON-NLS-1$
			LOGGER.error(message, e);
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("creator")
	@Produces({ MediaType.TEXT_HTML, "*/*" })
	public Response getTestPlanCreator() throws ServerException, URISyntaxException, ServletException, IOException, RESTException {
		return getDialog(VIEW_URL_TEST_PLAN_CREATOR);
	}

	@GET
	@Path("selector")
	@Produces({ MediaType.TEXT_HTML, "*/*" })
	public Response getTestPlanSelector() throws ServerException, URISyntaxException, ServletException, IOException, RESTException {
		return getDialog(VIEW_URL_TEST_PLAN_SELECTOR);
	}

	/**
	 * Shared by the creator and selector dialogs, which differ only in the view. The dialog model
	 * is set up with initViewModelBase rather than the project-context setup that full pages use.
	 */
	private Response getDialog(String view) throws ServerException, URISyntaxException, ServletException, IOException, RESTException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			TestPlansDialogModel model = new TestPlansDialogModel();
			initViewModelBase(model, pContext);
			return new Viewable(view, model).getResponse(httpRequest, httpResponse);
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * HTML landing page. The same path also serves RDF/XML/JSON and the compact types through the
	 * methods below, and JAX-RS picks among them by the Accept header.
	 */
	@GET
	@Path("{id}")
	@Produces(MediaType.TEXT_HTML)
	public Response getTestPlanLandingPage(@PathParam("id") String id)
			throws RESTException, ServerException, URISyntaxException, ServletException, IOException, JAXBException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			try {
				TestPlan testPlan = manager.getTestPlan(pContext, id);
				TestPlan parent = null;
				// A parent id that is empty or "0" means there is no parent and skips the second
				// fetch; for example, "0" leaves parent null, while "17" loads plan 17.
				if (!Utils.isEmpty(testPlan.getParentId()) && !"0".equals(testPlan.getParentId())) { //$NON-NLS-1$
					parent = manager.getTestPlan(pContext, testPlan.getParentId());
				}
				TestPlanViewModel model = new TestPlanViewModel(testPlan);
				initProjectContextViewModel(model, pContext, testPlan.getIdentifier() + ": " + testPlan.getTitle()); //$NON-NLS-1$
				model.setProject(manager.getProject(pContext));
				model.setParent(parent);
				model.setRmServiceURI(getRmServiceURI(pContext));
				model.getPlanningLink().setSelected(true);
				model.setSearchScope("testPlans"); //$NON-NLS-1$
				return new Viewable(VIEW_URL_TEST_PLAN_DETAILS, model).getResponse(httpRequest, httpResponse);
			} catch (WebApplicationException e) {
				// Only a 404 becomes the in-project error page. This catch also covers the parent
				// fetch, so a missing parent shows the same page with the requested id. Any other
				// status goes on to the outer catch.
				if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
					ErrorViewModel model = new ErrorViewModel();
					initProjectContextViewModel(model, pContext, id);
					model.getPlanningLink().setSelected(true);
					model.setSearchScope("testPlans"); //$NON-NLS-1$
					String message = MessageFormat.format(Messages.getString("TestPlansService.ErrorFetchingTestPlanWithID"), id); //$NON-NLS-1$
					return showProjectErrorPage(model, message);
				}
				throw e;
			}
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * Returns the plan entity as RDF/XML, XML or JSON, with whatever headers setDefaultHeaders
	 * adds.
	 */
	@GET
	@Path("{id}")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response getTestPlan(@PathParam("id") String id) throws RESTException, JAXBException, ServerException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestPlan(" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		TestPlan testPlan = manager.getTestPlan(pContext, id);
		return setDefaultHeaders(Response.ok(testPlan)).build();
	}

	/**
	 * Accepts the plan as RDF/XML, XML or JSON. Only a RESTException from the update is mapped
	 * here; one from resolving the project is thrown outside the try and propagates.
	 */
	@PUT
	@Path("{id}")
	@Consumes({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response updateTestPlan(@PathParam("id") String id, TestPlan testPlan) throws RESTException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updateTestPlan(" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		try {
			manager.updateTestPlan(pContext, id, testPlan);
			return Response.ok().build();
		} catch (RESTException e) {
			String message = Messages.getString("TestPlansService.FailedToUpdateTestPlan"); //$NON-NLS-1$
			return handleRESTException(message, e);
		}
	}

	/**
	 * Compact rendering for link previews: an escaped title, an icon, and a small preview pointing
	 * at {id}/smallPreview.
	 */
	@GET
	@Path("{id}")
	@Produces({ "application/x-oslc-compact+xml", "application/x-oslc-compact+json" })
	public Response getCompact(@PathParam("id") String id) throws RESTException, JAXBException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		TestPlan testPlan = manager.getTestPlan(pContext, id);
		// A null plan becomes a 404, so a Compact is never built from null.
		if (testPlan == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		Compact compact = new Compact();
		compact.setAbout(testPlan.getAbout());
		// The identifier and title are XML-escaped together; for example, 5 and A & B give 5: A
		// &amp; B.
		compact.setTitle(StringEscapeUtils.escapeXml(testPlan.getIdentifier() + ": " + testPlan.getTitle())); //$NON-NLS-1$
		// The .. segment is added after the base URI, and normalize removes it along with the last
		// segment; for example, base /app/rest/ gives /app/theme/hpqc-icons/test-folder_obj.gif.
		compact.setIcon(uriInfo.getBaseUriBuilder()
				.path("..").path("theme/hpqc-icons/test-folder_obj.gif").build().normalize()); //$NON-NLS-1$ //$NON-NLS-2$
		Preview smallPreview = new Preview();
		UriBuilder ub = uriInfo.getAbsolutePathBuilder();
		// The segment is appended to this request's own path, so the document is
		// .../testPlans/{id}/smallPreview, which getSmallPreview serves.
		URI smallPreviewUri = ub.path("smallPreview").build(); //$NON-NLS-1$
		smallPreview.setHintWidth(DELEGATED_TEST_PLAN_SMALL_PREVIEW_WIDTH_PX);
		smallPreview.setHintHeight(DELEGATED_TEST_PLAN_SMALL_PREVIEW_HEIGHT_PX);
		smallPreview.setDocument(smallPreviewUri);
		compact.setSmallPreview(smallPreview);
		return Response.ok(compact).build();
	}

	/**
	 * Small preview page; the model is set up without the title argument that the full pages pass.
	 */
	@GET
	@Path("{id}/smallPreview")
	@Produces(MediaType.TEXT_HTML)
	public Response getSmallPreview(@PathParam("id") String id)
			throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			TestPlanViewModel model = new TestPlanViewModel(manager.getTestPlan(pContext, id));
			initProjectContextViewModel(model, pContext);
			return new Viewable(VIEW_URL_TEST_PLAN_SMALL_PREVIEW, model).getResponse(httpRequest, httpResponse);
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * Reconcile page; its title fills the ReconcileRequirementFolder pattern with the plan's
	 * "identifier: title".
	 */
	@GET
	@Path("{id}/reconcile")
	@Produces(MediaType.TEXT_HTML)
	public Response getReconcilePage(@PathParam("id") String id)
			throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			TestPlan testPlan = manager.getTestPlan(pContext, id);
			TestPlanViewModel model = new TestPlanViewModel(testPlan);
			initProjectContextViewModel(model, pContext, MessageFormat.format(Messages.getString("PageTitle.ReconcileRequirementFolder"), //$NON-NLS-1$
					testPlan.getIdentifier() + ": " + testPlan.getTitle())); //$NON-NLS-1$
			model.getPlanningLink().setSelected(true);
			return new Viewable(VIEW_URL_TEST_PLAN_RECONCILE, model).getResponse(httpRequest, httpResponse);
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * Creates a test case in this plan from the remote requirement, which the test case then validates
	 * (validatesRequirement in HP ALM, validatedBy back-link on the remote requirement).
	 */
	@POST
	@Path("{id}/reconcileRequirement")
	public Response reconcileRequirement(@PathParam("id") String id, @FormParam("requirement") String remoteRequirementURI)
			throws RESTException, IOException, ServerException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		// Built from this request; the remote requirement read and the back-link below both go
		// through it.
		RMClientManager rmClient = new RMClientManager(httpRequest);
		// The message names test case creation because this call creates a test case, and every
		// handler below reuses it.
		String message = Messages.getString("TestCasesService.FailedToCreateTestCase"); //$NON-NLS-1$
		try {
			// The order matters: the back-link and the link recorded through the manager both need
			// the URL that test case creation returns.
			Requirement requirement = rmClient.getRequirement(remoteRequirementURI);
			String url = manager.createTestForRequirement(rmClient, pContext, id, requirement);
			rmClient.createValidatedByBacklink(remoteRequirementURI, manager.getTestCaseFromUri(url));
			HPLink link = new HPLink();
			link.setLabel(manager.getLinkLabel(requirement));
			link.setResource(remoteRequirementURI);
			link.setType("validatesRequirement"); //$NON-NLS-1$
			manager.createRequirementsLinks(pContext, url, Collections.singletonList(link));
			// Answers 201 Created with the new test case URL as the Location.
			return Response.created(new URI(url)).build();
		} catch (OAuthRedirectException e) {
			// Answers 403 with the authorization URL in X-OAuth-Authorization, which tells the
			// client where the user must authorize.
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build(); //$NON-NLS-1$
		} catch (PersistenceException e) {
			// A failing configuration store maps to 503, and the RestException below maps to 409
			// with the message.
			return Response.status(Status.SERVICE_UNAVAILABLE).build();
		} catch (RestException e) {
			LOGGER.error(e.getMessage(), e);
			return Response.status(Status.CONFLICT).entity(message).build();
		} catch (UnauthorizedException e) {
			// The catches here run from narrow to broad, as Java requires, and
			// UnauthorizedException is rethrown unchanged.
			throw e;
		} catch (WebApplicationException e) {
			return handleWebApplicationException(message, e);
		} catch (ClientWebException e) {
			return handleClientWebException(message, e);
		} catch (RESTException e) {
			return handleRESTException(message, e);
		} catch (Exception e) {
			// Anything else is logged and answered with 500 and the exception message.
			LOGGER.error(message, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("folders")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFolders() throws RESTException, JSONException, IOException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		// A null parent asks for the top-level folders; getChildFolders passes an id instead.
		TestFolderTree tree = manager.getTestPlanFolders(pContext, null);
		return Response.ok(toJSONObject(tree.getRoot()).toString()).type(MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("folders/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getChildFolders(@PathParam("id") String parentId) throws RESTException, JSONException, IOException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		TestFolderTree tree = manager.getTestPlanFolders(pContext, parentId);
		return Response.ok(toJSONObject(tree.getRoot()).toString()).type(MediaType.APPLICATION_JSON).build();
	}

	@GET
	@Path("folders/{id}/testCases")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTestCases(@PathParam("id") String folderId)
			throws RESTException, JSONException, URISyntaxException, IOException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		TestFolderTree tree = manager.getTestPlanFolders(pContext, folderId);
		// The folder's subfolders are fetched first, then its test cases, requested with a limit
		// of -1, are added to the same tree; toJSONObject receives the extra testCases argument.
		for (TestCase testCase : manager.getTestCasesForPlan(pContext, folderId, -1)) {
			tree.add(testCase);
		}
		return Response.ok(toJSONObject(tree.getRoot(), "testCases").toString()).type(MediaType.APPLICATION_JSON).build(); //$NON-NLS-1$
	}
}
