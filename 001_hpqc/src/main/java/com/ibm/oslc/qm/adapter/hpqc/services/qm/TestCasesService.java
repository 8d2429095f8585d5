/*
 * Serves the test cases of one domain and project as a JAX-RS resource, taking the project from
 * the two path parameters. Every endpoint first turns those names into a ProjectContext through
 * the manager and then reads, creates, updates or links test cases in that project. The link
 * endpoints write the backlink on the remote requirement or change-request server before the link
 * on the test-management side, and the add endpoints only log a warning when a backlink fails. The
 * read endpoints return OSLC resources, small JSON summaries for the web dialogs, or HTML pages
 * rendered from JSP views. Errors become HTTP statuses: an OAuth redirect gives 403 with an
 * authorization header, and an UnauthorizedException is rethrown instead of being turned into a
 * 500.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.QueryResponse;
import com.ibm.oslc.qm.adapter.hpqc.client.CMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.QMResource;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestCaseViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestCasesDialogModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamResult;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;

/**
 * The OslcService annotation ties this resource to the QM TestCase type. The class-level path
 * template supplies domainName and projectName to every method below, so each sub-path is relative
 * to one project's test-case collection.
 */
@OslcService("http://open-services.net/ns/qm#TestCase")
@Path("/domains/{domainName}/projects/{projectName}/testCases")
public class TestCasesService extends ServiceBase implements IHPConstants {

	/**
	 * Debug calls are guarded by isDebugEnabled, so the argument strings are only concatenated
	 * when debug logging is on.
	 */
	private static Logger LOGGER = Logger.getLogger(TestCasesService.class);

	/**
	 * Filled from the path template on each request. Every endpoint passes the pair to
	 * getCaseProjectContext or ProjectContext, so both must be set before any method body runs.
	 */
	protected @PathParam("domainName") String domainName;
	protected @PathParam("projectName") String projectName;

	/**
	 * Links a test case to requirements. testCase is the test case's URI and requirements is a
	 * JSON array of objects, each with rdf:resource and oslc:label. It answers 200 with a JSON
	 * object that holds a "warn" key only when a backlink failed.
	 */
	@POST
	@Path("{id}/internal/addRequirements")
	public Response addRequirements(@PathParam("id") String testCaseId, @FormParam("testCase") String testCaseParam,
			@FormParam("requirements") String requirements, @Context HttpServletRequest httpRequest) throws MalformedURLException,
			java.io.IOException, ServerException, JSONException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("addRequirements(" + testCaseId + ", " + testCaseParam + ", " + requirements + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// A missing form field is rejected before any remote call, so nothing is written on either
		// side.
		if (testCaseParam == null || requirements == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// The requirement client is built from the incoming servlet request and is used for every
		// backlink in the loop below.
		RMClientManager rmClient = new RMClientManager(httpRequest);
		// Collects warnings under the single key "warn". A later failure replaces an earlier one,
		// so if the second and third of three backlinks fail, only the third failure's message is
		// returned.
		JSONObject jsonResponse = new JSONObject();
		try {
			HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
			// The test case is resolved from its URI and not from the path id. The backlink call
			// needs the loaded TestCase so that the requirement can point back at it.
			TestCase testCase = hpqcOSLCManager.getTestCaseFromUri(testCaseParam);
			List<HPLink> links = new ArrayList<HPLink>();
			// A malformed array, or an entry without rdf:resource or oslc:label, throws
			// JSONException and gives 400. Backlinks already written for earlier entries stay in
			// place, and no link is created on the test-management side because that happens only
			// after the loop.
			JSONArray requirementRefs = new JSONArray(requirements);
			for (int i = 0; i < requirementRefs.length(); i++) {
				JSONObject requirementRef = requirementRefs.getJSONObject(i);
				String URL = requirementRef.getString("rdf:resource"); //$NON-NLS-1$
				String label = requirementRef.getString("oslc:label"); //$NON-NLS-1$

			    // Create the backlink on RM requirement. This operation is allowed to fail.
				try {
					// Only a RESTException is tolerated here. Any other failure leaves the loop,
					// skips link creation entirely and is mapped by the outer catch blocks.
					rmClient.createValidatedByBacklink(URL, testCase);
				} catch (RESTException e) {
					// The warning text carries the return code of the failed REST call, for
					// example 403 when the requirement server refused the write.
					String warning = MessageFormat.format(Messages.getString("OslcClientManager.FailedToAddBacklink"), e.getReturnCode()); //$NON-NLS-1$
					LOGGER.warn(warning, e);
					jsonResponse.put("warn", warning); //$NON-NLS-1$
				}

				// Each entry becomes one HPLink. For [{"rdf:resource":"r7","oslc:label":"REQ 7"}]
				// the list gets one link with label "REQ 7", resource "r7" and type
				// validatesRequirement.
				HPLink link = new HPLink();
				link.setLabel(label);
				link.setResource(URL);
				// This type string is the one getLinks matches to fill its "validates" array, so
				// the two must stay the same.
				link.setType("validatesRequirement"); //$NON-NLS-1$
				links.add(link);
			}

			// Finally create the links in HPQC.
			hpqcOSLCManager.createRequirementsLinks(context, testCaseParam, links);
		} catch (JSONException e) {
	    	// JSON failures from parsing or from a missing key are reported as the client's fault.
	    	return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (OAuthRedirectException e) {
	    	// The X-OAuth-Authorization header carries the URL where the user must authorize
	    	// access to the remote server, so the client can send the user there and retry.
	    	return Response.status(Response.Status.FORBIDDEN)
	    		.header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
	    		.build();
		} catch (ClientWebException e) {
			// A failure of the remote web client becomes 409. Its body is the remote status and
			// entity separated by a newline, so a remote 404 with body "Not found" gives "404\nNot
			// found".
			ClientResponse response = e.getResponse();
			return Response.status(Response.Status.CONFLICT)
				.entity(response.getStatusCode() + "\n" + response.getEntity(String.class)) //$NON-NLS-1$
				.build();
		} catch (WebApplicationException e) {
			// The message names the project as "domain/project", the subject as "Test Case <id>"
			// and the link type, and the base handler builds the response from it.
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToAddLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					"Test Case " + testCaseId, //$NON-NLS-1$
					"validatesRequirement"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
	    } catch (UnauthorizedException e) {
	    	// Rethrown so the generic Exception catch below cannot turn an authentication failure
	    	// into a plain 500.
	    	throw e;
	    } catch (Exception e) {
			String message = Messages.getString("TestCasesService.FailedToAddRequirements"); //$NON-NLS-1$
			LOGGER.error(message, e);
			// A 500 answer in plain text that joins the localized message with the exception's own
			// message, after logging the error with its stack trace.
			return Response.status(500).type(MediaType.TEXT_PLAIN).entity(message + " " + e.getMessage()).build(); //$NON-NLS-1$
		}

		// On success the body is the collected JSON, which is "{}" when every backlink was
		// written.
		return Response.ok(jsonResponse.write()).build();
	}

	/**
	 * Removes one requirement link. Unlike the add endpoints, a failing backlink removal is not
	 * tolerated: a RESTException propagates through the throws clause and the link on the
	 * test-management side is left in place. It answers 204 on success.
	 */
	@POST
	@Path("{id}/internal/removeRequirement")
	public Response removeRequirement(@PathParam("id") String testCaseId, @FormParam("testCase") String testCaseParam,
			@FormParam("requirement") String requirement)
					throws KeyManagementException, NoSuchAlgorithmException, java.io.IOException, OAuthException, URISyntaxException,
					PersistenceException, RESTException, JAXBException, ServerException, IllegalStateException, JSONException, SSLHttpClientInitException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirement(" + testCaseId + ", " + testCaseParam + ", " + requirement + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Both the test case URI and the requirement URI are needed, so a missing field gives 400
		// before any remote call.
		if (testCaseParam == null || requirement == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		RMClientManager rmClient = new RMClientManager(httpRequest);
		try {
			HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
			// The TestCase is loaded from the URI for the backlink removal, while the local link
			// is removed by the path id.
			TestCase testCase = hpqcOSLCManager.getTestCaseFromUri(testCaseParam);

			// Delete the backlink on RM requirement.
			rmClient.removeValidatedByBacklink(requirement, testCase);

			// Finally remove the links in HPQC.
			hpqcOSLCManager.removeRequirementLink(context, testCaseId,requirement);
		} catch (OAuthRedirectException e) {
	    	return Response.status(Response.Status.FORBIDDEN)
	    		.header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
	    		.build();
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToRemoveLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					"Test Case " + testCaseId, //$NON-NLS-1$
					"validatesRequirement"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		}

		// No body is returned on success.
		return Response.noContent().build();
	}

	/**
	 * Links a test case to change requests. This follows addRequirements, but it uses the
	 * change-management client and the link type testsChangeRequest. changeRequests is a JSON
	 * array of objects with rdf:resource and oslc:label.
	 */
	@POST
	@Path("{id}/internal/addPlanItems")
	public Response addPlanItems(@PathParam("id") String testCaseId, @FormParam("testCase") String testCaseParam, @FormParam("changeRequests") String changeRequests, @Context HttpServletRequest httpRequest) throws java.net.MalformedURLException, java.io.IOException, ServerException, RESTException, URISyntaxException, JAXBException, KeyManagementException, NoSuchAlgorithmException, OAuthException, PersistenceException, JSONException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("addPlanItems(" + testCaseId + ", " + testCaseParam + ", " + changeRequests + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// A missing field gives 400 before the client or the manager is touched.
		if (testCaseParam == null || changeRequests == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		CMClientManager cmClient = new CMClientManager(httpRequest);
		JSONObject jsonResponse = new JSONObject();
		try{
			HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
			TestCase testCase = hpqcOSLCManager.getTestCaseFromUri(testCaseParam);
			// As in addRequirements, all entries are read before any local link is written, so a
			// bad entry prevents every local link while earlier backlinks stay.
			List<HPLink> links = new ArrayList<HPLink>();
			JSONArray changeRequestRefs = new JSONArray(changeRequests);
			for (int i = 0; i < changeRequestRefs.length(); i++) {
				JSONObject crRef = changeRequestRefs.getJSONObject(i);
				String URL = crRef.getString("rdf:resource"); //$NON-NLS-1$
				String label = crRef.getString("oslc:label"); //$NON-NLS-1$

				// Create the backlink on CM Change Request. This operation is allowed to fail.
				try {
					// As with requirements, a RESTException from the backlink only becomes a
					// warning, and the last warning wins under the "warn" key.
					cmClient.createTestedByTestCaseBacklink(URL, testCase);
				} catch (RESTException e) {
					String warning = MessageFormat.format(Messages.getString("OslcClientManager.FailedToAddBacklink"), e.getReturnCode()); //$NON-NLS-1$
					LOGGER.warn(warning, e);
					jsonResponse.put("warn", warning); //$NON-NLS-1$
				}

				// Create the link in HP.
				HPLink link = new HPLink();
				link.setLabel(label);
				link.setResource(URL);
				// getLinks sorts links with this type string into its "tests" array.
				link.setType("testsChangeRequest"); //$NON-NLS-1$
				links.add(link);
			}
			
			// Finally create the links in HPQC.
			hpqcOSLCManager.createTestCaseLinks(context, testCaseId, links);
		} catch (JSONException e) {
	    	return Response.status(Response.Status.BAD_REQUEST).build();
		} catch (OAuthRedirectException e) {
	    	return Response.status(Response.Status.FORBIDDEN)
	    		.header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
	    		.build();
	    } catch (ClientWebException e) {
	    	// Here a remote web client failure goes through the base handler with a formatted
	    	// message, instead of the direct 409 that addRequirements builds.
	    	String message = MessageFormat.format(Messages.getString("TestCasesService.FailedToAddPlanItems"), domainName + "/" + projectName, testCaseId); //$NON-NLS-1$ //$NON-NLS-2$
	    	return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToAddLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					"Test Case " + testCaseId, //$NON-NLS-1$
					"testsChangeRequest"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
	    } catch (UnauthorizedException e) {
	    	throw e;
	    } catch (Exception e) {
	    	String message = MessageFormat.format(Messages.getString("TestCasesService.FailedToAddPlanItems"), domainName + "/" + projectName, testCaseId); //$NON-NLS-1$ //$NON-NLS-2$
	    	LOGGER.error(message, e);
			// The 500 body holds only the exception's message. The localized message goes to the
			// log alone.
			return Response.status(500).entity(e.getMessage()).build();
		}

		return Response.ok(jsonResponse.write()).build();
	}

	/**
	 * Removes one testsChangeRequest link. The backlink is removed first, from the test case URI
	 * string without loading the TestCase. If that throws anything other than the two mapped
	 * exceptions, it propagates and the local link stays.
	 */
	@POST
	@Path("{id}/internal/removePlanItem")
	public Response removePlanItem(@PathParam("id") String testCaseId, @FormParam("testCase") String testCaseParam, @FormParam("changeRequest") String changeRequest) throws KeyManagementException, NoSuchAlgorithmException, java.io.IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, JAXBException, ServerException, IllegalStateException, JSONException, SSLHttpClientInitException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removePlanItem(" + testCaseId + ", " + testCaseParam + ", " + changeRequest + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// Both URIs are needed, so a missing field gives 400 before any remote call.
		if (testCaseParam == null || changeRequest == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		CMClientManager cmClient = new CMClientManager(httpRequest);
		try{
			HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
			
			// Delete the backlink on CM Change Request.
			cmClient.removeTestedByBacklink(changeRequest, testCaseParam);
			
			// Finally remove the links in HPQC.
			hpqcOSLCManager.removePlanItemLink(context, testCaseId, changeRequest);
		} catch (OAuthRedirectException e) {
	    	return Response.status(Response.Status.FORBIDDEN)
	    		.header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
	    		.build();
	    } catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToRemoveLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					"Test Case " + testCaseId, //$NON-NLS-1$
					"testsChangeRequest"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		}

		// No body is returned on success.
		return Response.noContent().build();
	}
	
	/**
	 * Removes one relatedChangeRequest link, in the same order as removePlanItem: the backlink on
	 * the change request goes first, then the local link by path id. It answers 204 on success.
	 */
	@POST
	@Path("{id}/internal/removeRelatedChangeRequest")
	public Response removeRelatedChangeRequest(@PathParam("id") String testCaseId, @FormParam("testCase") String testCaseParam, @FormParam("changeRequest") String changeRequest) throws KeyManagementException, NoSuchAlgorithmException, java.io.IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, JAXBException, ServerException, IllegalStateException, JSONException, SSLHttpClientInitException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removePlanItem(" + testCaseId + ", " + testCaseParam + ", " + changeRequest + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// A missing test case URI or change request URI gives 400 before any remote call.
		if (testCaseParam == null || changeRequest == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		CMClientManager cmClient = new CMClientManager(httpRequest);
		try{
			HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
			
			// Delete the backlink on CM Change Request.
			cmClient.removeRelatedTestCaseBacklink(changeRequest, testCaseParam);
			
			// Finally remove the links in HPQC.
			hpqcOSLCManager.removeRelatedChangeRequestLink(context, testCaseId, changeRequest);
		} catch (OAuthRedirectException e) {
	    	return Response.status(Response.Status.FORBIDDEN)
	    		.header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
	    		.build();
	    } catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToRemoveLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					"Test Case " + testCaseId, //$NON-NLS-1$
					"relatedChangeRequest"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		}

		return Response.noContent().build();
	}

	/*
	 * getAllTestCases()
	 * 
	 * Retrieves the most recent test cases of the project.
	 * 
	 */
	@GET
	@Produces({
		"application/rdf+xml",
		"application/xml", 
		"application/json" })
	public Response getAllTestCases(@QueryParam("oslc.pageSize") @DefaultValue("25") int pageSize)
			throws RESTException, ServiceException, ServerException,
			URISyntaxException, java.io.IOException {
		// Returns up to pageSize recent test cases as an OSLC collection. pageSize defaults to 25
		// and is passed unchanged to getRecentTestCases, so "?oslc.pageSize=10" asks the manager
		// for 10.
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAllTestCases()");
			}

			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
			List<TestCase> testCasesList = manager.getRecentTestCases(context,pageSize);
			// The list is wrapped in GenericEntity because erasure would otherwise hide the
			// element type. The empty anonymous subclass is what lets GenericEntity capture
			// List<TestCase> from its generic superclass, so a provider for test-case lists can be
			// chosen.
			GenericEntity<List<TestCase>> entity = new GenericEntity<List<TestCase>>(
					testCasesList) {
			};

			return Response.ok(entity).build();
		} catch (ClientWebException e) {
			// The same localized "failed to get test cases" message, with "domain/project", is
			// used for each error branch. Only the handler differs by exception type.
			String message = MessageFormat
					.format(Messages.getString("TestCasesService.FailedToGetTestCases"), domainName + "/" + projectName); //$NON-NLS-1$ //$NON-NLS-2$
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat
					.format(Messages.getString("TestCasesService.FailedToGetTestCases"), domainName + "/" + projectName); //$NON-NLS-1$ //$NON-NLS-2$
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			String message = MessageFormat
					.format(Messages.getString("TestCasesService.FailedToGetTestCases"), domainName + "/" + projectName); //$NON-NLS-1$ //$NON-NLS-2$
			LOGGER.error(message, e);
			// Unexpected errors are logged and returned as 500, with the localized message
			// followed by the exception message.
			return Response.status(500).entity(message + " " + e.getMessage()).build(); //$NON-NLS-1$
		}
	}

	@GET
	@Path("internal/permissions")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPermissions() throws JSONException {
		// The base helper works out the permissions for this project with the test-case entity
		// type, so this route only supplies the type.
		return getPermissions(domainName, projectName, HPQCManager.Type.TEST_CASES);
	}

	@GET
	@Path("internal/predefinedFilter")
	@Produces({ 
		"application/rdf+xml",
		"application/xml", 
		"application/json" })
	public Response getTestCasesUsingPredefinedFilter(@QueryParam("filterName") @DefaultValue("") String filterName,
			@QueryParam("startIndex") @DefaultValue("1") int startIndex, @QueryParam("oslc.pageSize") @DefaultValue("-1") int pageSize)
					throws RESTException, ServiceException, ServerException,
					JSONException, URISyntaxException, java.io.IOException {
		// Runs a predefined filter, paged by startIndex (default 1) and pageSize (default -1).
		// Both are passed unchanged to the manager, which decides what -1 means. There is no catch
		// here, so every failure goes to the container.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestCasesUsingPredefinedFilter()"); //$NON-NLS-1$
		}

		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		QueryResponse<TestCase> queryResponse = manager.getTestCasesUsingPredefinedFilter(pContext, filterName, startIndex, pageSize);

		// Response shape is {"totalCount": n, "results": [{uri, label, title, id}, ...]}, where
		// totalCount comes from the query and may exceed the number of results in this page.
		JSONObject response = new JSONObject();
		response.put("totalCount", queryResponse.getTotalResults());
		JSONArray testCases = new JSONArray();
		response.put("results", testCases);
		for (TestCase testCase : queryResponse.getResources()) {
			JSONObject o = new JSONObject();
			// The label joins identifier and title, so identifier 42 with title "Login" gives "42:
			// Login". title and id are also sent separately for column display.
			String label = testCase.getIdentifier() + ": " + testCase.getTitle(); //$NON-NLS-1$
			o.put("uri", testCase.getAbout().toString());
			o.put("label", label);
			o.put("title", testCase.getTitle());
			o.put("id", testCase.getIdentifier());
			testCases.add(o);
		}

		return Response.ok(response.write()).build();
	}

	@GET
	@Path("internal/recentTestCases")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRecentTestCases() throws RESTException, JSONException, URISyntaxException, java.io.IOException {
		// Returns a bare JSON array of {uri, label} for the recent test cases, capped at
		// DEFAULT_MAX_RESULTS. It has no totalCount, unlike the filter endpoints.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContent = manager.getCaseProjectContext(domainName, projectName);
		List<TestCase> testCases = manager.getRecentTestCases(pContent,DEFAULT_MAX_RESULTS);
		JSONArray response = new JSONArray();
		for (TestCase testCase : testCases) {
			JSONObject o = new JSONObject();
			o.put("uri", testCase.getAbout().toString()); //$NON-NLS-1$
			String label = testCase.getIdentifier() + ": " + testCase.getTitle(); //$NON-NLS-1$
			o.put("label", label); //$NON-NLS-1$
			response.add(o);
		}

		return Response.ok(response.write()).build();
	}
	
	@GET
	@Path("internal/myTestCases")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMyTestCases() throws RESTException, JSONException, URISyntaxException, java.io.IOException {
		// Same array shape as getRecentTestCases. Which test cases count as the user's own is
		// decided by getMyTestCases in the manager.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContent = manager.getCaseProjectContext(domainName, projectName);
		List<TestCase> testCases = manager.getMyTestCases(pContent);
		JSONArray response = new JSONArray();
		for (TestCase testCase : testCases) {
			JSONObject o = new JSONObject();
			o.put("uri", testCase.getAbout().toString()); //$NON-NLS-1$
			String label = testCase.getIdentifier() + ": " + testCase.getTitle(); //$NON-NLS-1$
			o.put("label", label); //$NON-NLS-1$
			response.add(o);
		}

		return Response.ok(response.write()).build();
	}
	
	// //////////////////////////////////////////////////////////////////////////////
	// // getFavoriteTestCases_byName()
	// //////////////////////////////////////////////////////////////////////////////
	/**
	 * getFavoriteTestCases_byName() - Gets the test cases matching the named
	 * favorite.
	 * 
	 */
	@GET
	@Path("internal/favoriteNames/{FavoriteName}")
	@Produces({ 
		"application/rdf+xml",
		"application/xml", 
		"application/json" })
	public Response getFavoriteTestCases_byName(@QueryParam("startIndex") @DefaultValue("1") int startIndex,
			@QueryParam("pageSize") @DefaultValue("-1") int pageSize,
			@PathParam("FavoriteName") @DefaultValue("") String favoriteName)
					throws RESTException, ServiceException, ServerException,
					JSONException, URISyntaxException, java.io.IOException {
		// Runs a named favorite query taken from the path. Note that the page size here comes from
		// the "pageSize" query parameter, not "oslc.pageSize" as in the predefined filter. The
		// defaults of 1 and -1 and the response shape match getTestCasesUsingPredefinedFilter.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getFavoriteTestCases_byName()"); // $NON-NLS-1$
		}

		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
		QueryResponse<TestCase> queryResponse = manager.getTestCasesUsingFavorite(pContext, favoriteName, startIndex, pageSize);
		
		// Builds {"totalCount": n, "results": [...]} with the same four fields per test case as
		// the predefined filter.
		JSONObject response = new JSONObject();
		response.put("totalCount", queryResponse.getTotalResults());
		JSONArray defects = new JSONArray();
		response.put("results", defects);
		for (TestCase testCase : queryResponse.getResources()) {
			JSONObject o = new JSONObject();
			String label = testCase.getIdentifier() + ": "+ testCase.getTitle();
			o.put("uri", testCase.getAbout().toString());
			o.put("label", label);
			o.put("title", testCase.getTitle());
			o.put("id", testCase.getIdentifier());
			defects.add(o);
		}
		return Response.ok(response.write()).build();
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response createTestCaseHTMLForm(@FormParam("parent-id") String parentid,
			@FormParam("title") String title,
			@FormParam("description") String description,
			@FormParam("subject") String subjects,
			@Context HttpServletRequest httpRequest, 
			@Context HttpServletResponse httpResponse) {
		// Creates a test case from a form POST to the collection and answers with {"oslc:results":
		// [{"oslc:label": "id: title", "rdf:resource": uri}]}, which tells the caller which
		// resource was created.
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			Mapping mapping = manager.getTestCaseMapping(pContext);
			TestCase testCase = new TestCase();
			testCase.setTitle(title);
			testCase.setDescription(description);
			// A null or empty subject is skipped, so the subject list is only given a value when
			// one was sent. At most one subject is taken from the form.
			if(subjects != null && !subjects.isEmpty()){
				testCase.getSubjects().add(subjects);
			}
			testCase.setParentId(parentid);

			// Retrieve the custom OSLC params from the form data
			List<PropertyMapping> propMappings = mapping.getPropertyMappings();
			for (PropertyMapping propertyMapping : propMappings) {
				// getDisplayForCreate returns a Boolean that may be null. Checking null first
				// avoids an unboxing NullPointerException, and an unset flag counts as false.
				if (propertyMapping.getDisplayForCreate() != null && propertyMapping.getDisplayForCreate()) {
					String fieldName = propertyMapping.getFieldType();
					URI propURI = propertyMapping.getPropertyType();
					// The request parameter is named after the mapping's field type, and its value
					// is stored under the mapping's property URI. A flagged field that the form
					// did not send is stored with a null value.
					String value = httpRequest.getParameter(fieldName);
					testCase.getCustomFields().put(propURI, value);
				}
			}
			
			// The manager returns the new resource's URL, and this method derives the response
			// fields from it.
			String url = manager.createTestCase(pContext, testCase);
			testCase.setAbout(new URI(url));
			if (url != null) {
				// The identifier is the last path segment of the URL, so a URL ending in
				// "/tests/105" gives identifier "105".
				String identifier = url.substring(url.lastIndexOf('/') + 1);
				testCase.setIdentifier(identifier);
			}
			JSONObject response = new JSONObject();
			JSONArray results = new JSONArray();                                       
			response.put("oslc:results", results); //$NON-NLS-1$
			JSONObject testCaseJson = new JSONObject();
			// With identifier 105 and title "Login", the label becomes "105: Login".
			String label = testCase.getIdentifier()+": "+testCase.getTitle();
			testCaseJson.put("oslc:label", label);
			testCaseJson.put("rdf:resource", testCase.getAbout().toString());
			results.put(testCaseJson);
			return Response.ok(response.write()).build();
		} catch (ClientWebException e) {
			String message = Messages.getString("TestCasesService.FailedToCreateTestCase"); //$NON-NLS-1$
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = Messages.getString("TestCasesService.FailedToCreateTestCase"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			String message = Messages.getString("TestCasesService.FailedToCreateTestCase"); //$NON-NLS-1$
			LOGGER.error(message, e);
			// Unexpected failures are logged with the localized message, but the 500 body carries
			// only the exception message.
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("{id}")
	@Produces({ 
		"application/rdf+xml",
		"application/xml", 
		"application/json" })
	public Response getTestCase(@PathParam("id") String id) throws RESTException, URISyntaxException, ServletException, java.io.IOException, ServerException, JAXBException {
		// This is one of three GET handlers on "{id}". JAX-RS picks this one for RDF/XML, XML or
		// JSON Accept types, getCompact for the compact types, and getTestCaseLandingPage for
		// text/html.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestCase(" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
		// The resource is returned as the entity for the OSLC providers to serialize, after
		// setDefaultHeaders adds the base class's standard headers.
		QMResource testCase = getHPQCOSLCManager().getTestCase(context, id, true);
		return setDefaultHeaders(Response.ok(testCase)).build();
	}

	@PUT
	@Path("{id}")
	@Consumes({ 
		"application/rdf+xml",
		"application/xml", 
		"application/json" })
	public Response updateTestCase(@PathParam("id") String id, TestCase testCase) throws RESTException {
		// Replaces a test case from an RDF/XML, XML or JSON body that JAX-RS has already
		// unmarshalled into a TestCase.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updateTestCase(" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The project lookup sits outside the try, so its RESTException propagates instead of
		// going through handleRESTException.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext context = manager.getCaseProjectContext(domainName, projectName);

		try {
			manager.updateTestCase(context,id, testCase);
			// Success answers 200 with no body.
			return Response.ok().build();
		} catch (RESTException e) {
			String message = Messages.getString("TestCasesService.FailedToUpdateTestCase"); //$NON-NLS-1$
			return handleRESTException(message, e);
		}
	}

	@GET
	@Path("creator")
	@Produces({ MediaType.TEXT_HTML, "*/*" })
	public Response getTestCaseCreator() throws java.io.IOException, URISyntaxException, ServerException, ServletException, RESTException {
		// Renders the creation dialog. The model lists the mapped fields flagged for display on
		// create, apart from the one whose field type is "subtype-id".
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
		Mapping mapping = manager.getTestCaseMapping(context);
		String URL = "/testCases/creator.jsp"; //$NON-NLS-1$

		TestCasesDialogModel model = new TestCasesDialogModel();

		initProjectContextViewModel(model, context);

		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		for (PropertyMapping propertyMapping : propMappings) {
			// createTestCaseHTMLForm reads a request parameter for every flagged mapping,
			// including "subtype-id". The dialog just does not show that field, so its value
			// arrives only if the page adds it some other way.
			if (propertyMapping.getDisplayForCreate() != null && propertyMapping.getDisplayForCreate() && !propertyMapping.getFieldType().equals("subtype-id")) {
				model.getCustomFields().add(propertyMapping);
			}
		}

		// The JSP is rendered against the current servlet request and response, and its output is
		// the body.
		return new Viewable(URL, model).getResponse(httpRequest,httpResponse);
	}

	@GET
	@Path("selector")
	@Produces({ MediaType.TEXT_HTML, "*/*" })
	public Response getTestCaseSelector() throws ServerException, URISyntaxException, ServletException, java.io.IOException, RESTException {
		// Renders the selection dialog JSP with only the project context in its model.
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
			TestCasesDialogModel model = new TestCasesDialogModel();
			initProjectContextViewModel(model, pContext);
			return new Viewable("/testCases/selector.jsp",model).getResponse(httpRequest,httpResponse);
		} catch (WebApplicationException e) {
			// A failed project lookup, or a failed render that raises WebApplicationException, is
			// handed to handleGetProjectExecption, which chooses the page or status shown for
			// project errors.
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	@GET
	@Path("internal/search")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchTestCases(@QueryParam("terms") String terms, @QueryParam("parentIds") String parentIds, 
									@QueryParam("searchSubfolders") boolean searchSubfolders)
		throws UnsupportedEncodingException, RESTException, JSONException, URISyntaxException {
		// Searches test cases by terms under parentIds. searchSubfolders is a primitive boolean,
		// so an absent parameter means false. The format of parentIds is decided by the manager.
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
			List<TestCase> testCasesList = manager.searchTestCases(context, terms, parentIds, searchSubfolders);
			JSONObject response = new JSONObject();
			JSONArray testsArray = new JSONArray();                                         
			response.put("results", testsArray);                                            
			for (TestCase testCase : testCasesList) {
				JSONObject o = new JSONObject();
				o.put("uri", testCase.getAbout().toString()); //$NON-NLS-1$
				// Unlike the other JSON summaries, "title" here already contains the "id: title"
				// label, for example "42: Login".
				o.put("title", testCase.getIdentifier() + ": " + testCase.getTitle()); //$NON-NLS-1$
				// Each result costs one more manager call to resolve its parent folder name, so a
				// search returning 50 tests makes 50 folder lookups.
				o.put("parentFolder", manager.getTestFolderName(context, testCase.getParentId()));
				testsArray.add(o);
			}

			return Response.ok(response.write()).build();
		} catch (ClientWebException e) {
			String message = Messages.getString("Common.SearchFailed"); //$NON-NLS-1$
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = Messages.getString("Common.SearchFailed"); //$NON-NLS-1$
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			String message = Messages.getString("Common.SearchFailed"); //$NON-NLS-1$
			LOGGER.error(message, e);
			// Unexpected errors are logged and answered with 500, with the exception message as
			// the body.
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("{id}")
	@Produces({ 
		"application/x-oslc-compact+xml", 
		"application/x-oslc-compact+json" })
	public Response getCompact(@PathParam("id") String id)
			throws URISyntaxException, RESTException, ServletException, java.io.IOException, ServerException, JAXBException {
		// Builds the OSLC compact form used for hover previews. A null test case gives 404 instead
		// of an empty compact.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
		QMResource testCase = getHPQCOSLCManager().getTestCase(context,id);
		if (testCase != null) {
			Compact compact = new Compact();
			compact.setAbout(testCase.getAbout());
			String unescapedTitle = testCase.getIdentifier() + ": " + testCase.getTitle();
			// The "id: title" label is XML-escaped with commons-lang, so "7: A & B" is stored as
			// "7: A &amp; B" for the compact's XML literal title.
			String titleXmlLiteral = StringEscapeUtils.escapeXml(unescapedTitle);
			compact.setTitle(titleXmlLiteral);
			// The icon URI is the base URI plus ".." plus the theme path, normalized so the ".."
			// drops the last base segment. A base of "/app/services/" gives
			// "/app/theme/hpqc-icons/test-case_obj.gif".
			compact.setIcon(uriInfo.getBaseUriBuilder()
					.path("..").path("theme/hpqc-icons/test-case_obj.gif").build().normalize());
			
			Preview smallPreview = new Preview();

			// The preview document is the current absolute path plus "/smallPreview", which is the
			// route served by getSmallPreview, with a size hint of 500 by 300 pixels.
			UriBuilder ub = uriInfo.getAbsolutePathBuilder();
			URI smallPreviewUri = ub.path("smallPreview").build();
			smallPreview.setHintWidth("500px");
			smallPreview.setHintHeight("300px");
			smallPreview.setDocument(smallPreviewUri);
			compact.setSmallPreview(smallPreview);

			return Response.ok(compact).build();
		} else {
			// Without a test case there is nothing to describe, so the request ends with 404.
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// // getProject()
	// //////////////////////////////////////////////////////////////////////////////
	private Project getProject() throws URISyntaxException, RESTException {
		// Resolves the project context again and builds a Project whose URI comes from
		// getProjectURL and whose title is the raw projectName path parameter. It is shared by the
		// two test-case page builders.
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		URI projectURI = new URI(getProjectURL(context));
		Project ret = new Project(projectURI);
		ret.setTitle(projectName);
		return ret;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// // getTestCaseLandingPage()
	// //////////////////////////////////////////////////////////////////////////////
	@GET
	@Path("{id}")
	@Produces(MediaType.TEXT_HTML)
	public Response getTestCaseLandingPage(@PathParam("id") String id)
			throws RESTException, ServerException, URISyntaxException, ServletException, java.io.IOException, JAXBException {
		// Renders the HTML landing page. The inner catch handles a test case that cannot be found,
		// and the outer catch handles failures of the project itself, including anything the inner
		// catch rethrows.
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
			try {
				TestCaseViewModel model = new TestCaseViewModel();
				// getProject runs before the test case is fetched, so a project failure here goes
				// to the inner catch first and is passed on to the outer one unless its status is
				// 404.
				Project project = getProject();

				TestCase testCase = manager.getTestCase(context,id);
				// The test plan is resolved from the URI that the test case holds, so each page
				// view costs one more lookup.
				TestPlan testPlan = manager.getTestPlanFromUri(testCase.getTestPlan().toString());
				initProjectContextViewModel(model, context, testCase.getIdentifier() + ": " + testCase.getTitle()); //$NON-NLS-1$
				model.getPlanningLink().setSelected(true);
				
				// Builds the test case's address in the test-management server's own interface
				// from the configured server URL and the identifier. It is stored both on the test
				// case and on the model.
				String hpURL = manager.getHPQCTestCaseURL(context, HPConfiguration.getInstance().getHPServerURL(), testCase.getIdentifier());
				testCase.setTDURL(new URI(hpURL));
				
				model.setHPServerUrl(hpURL);
				model.setTestCase(testCase);
				model.setTestPlan(testPlan);
				model.setProject(project);
				model.setCmServiceURI(getCmServiceURI(context));
				model.setRmServiceURI(getRmServiceURI(context));
				// The search scope tells the page to search test cases. resourcePage does not set
				// it.
				model.setSearchScope("testCases");

				Viewable landingPage = new Viewable("/testCases/testCase.jsp", model);
				return landingPage.getResponse(httpRequest, httpResponse);
			} catch (WebApplicationException e) {
				// Only a 404 is turned into an error page that names the missing id. Any other
				// status is rethrown to the outer handler.
				if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
					// Display error landing page
					ErrorViewModel model = new ErrorViewModel();
					initProjectContextViewModel(model, context, id);
					model.getPlanningLink().setSelected(true);
					String message = MessageFormat
							.format(Messages.getString("TestCasesService.ErrorFetchingTestCaseWithID"), //$NON-NLS-1$
									id);
					model.setMessage(message);
					model.setSearchScope("testCases");
					return showProjectErrorPage(model, message);
				}
				throw e;
			}
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	/**
	 * Builds the same landing-page model as getTestCaseLandingPage for a test case the caller has
	 * already loaded. It sets no search scope and has no 404 error page: every
	 * WebApplicationException goes to handleGetProjectExecption.
	 */
	protected Response resourcePage(HPQCOSLCManager manager, ProjectContext context, TestCase testCase) throws URISyntaxException, java.io.UnsupportedEncodingException, RESTException, JAXBException, ServiceException, ServerException, ServletException, java.io.IOException {
		try {
			TestPlan testPlan = manager.getTestPlanFromUri(testCase.getTestPlan().toString());
			TestCaseViewModel model = new TestCaseViewModel();
			Project project = getProject();
			initProjectContextViewModel(model, context,
					testCase.getIdentifier() + ": " + testCase.getTitle()); //$NON-NLS-1$
			model.getPlanningLink().setSelected(true);
			
			String hpURL = manager.getHPQCTestCaseURL(context, HPConfiguration.getInstance().getHPServerURL(), testCase.getIdentifier());
			testCase.setTDURL(new URI(hpURL));
			
			model.setHPServerUrl(hpURL);
			model.setTestCase(testCase);
			model.setTestPlan(testPlan);
			model.setProject(project);
			model.setCmServiceURI(getCmServiceURI(context));
			model.setRmServiceURI(getRmServiceURI(context));

			Viewable landingPage = new Viewable("/testCases/testCase.jsp", model); //$NON-NLS-1$
			return landingPage.getResponse(httpRequest,httpResponse);
		} catch (WebApplicationException e) {
			// Project-level failures are mapped the same way as in the selector and landing page.
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	@GET
	@Path("{id}/internal/links")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLinks(@PathParam("id") String id) {
		// Returns {"validates": [], "tests": [], "related": [], "covers": []}, each holding {uri,
		// label}. The first three come from the test case's stored links and the last from the
		// requirement coverage.
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext context = manager.getCaseProjectContext(domainName, projectName);

			List<HPLink> links = manager.getTestCaseLinks(context, id);

			JSONObject response = new JSONObject();
			JSONArray validates = new JSONArray();
			response.put("validates", validates);
			JSONArray tests = new JSONArray();
			response.put("tests", tests);
			JSONArray related = new JSONArray();
			response.put("related", related);
			JSONArray covers = new JSONArray();
			response.put("covers", covers);

			for (HPLink link : links) {
				JSONObject o = new JSONObject();
				o.put("uri", link.getResource());
				o.put("label", link.getLabel());
				// Links are sorted by the type strings that the add endpoints write. A link of
				// type testsChangeRequest goes to "tests", for example.
				if ("validatesRequirement".equals(link.getType())) { //$NON-NLS-1$
					validates.put(o);
				} else if ("testsChangeRequest".equals(link.getType())) { //$NON-NLS-1$
					tests.put(o);
				} else if ("relatedChangeRequest".equals(link.getType())) { //$NON-NLS-1$
					related.put(o);
				} else {
					// A link of any other type is logged with its type, the context and the id,
					// and left out of the response instead of failing the request.
					String message = MessageFormat
							.format(Messages
									.getString("TestCasesService.UnknownTestCaseLinkType"), link.getType(), //$NON-NLS-1$
									context, id);
					LOGGER.warn(message);
				}
			}

			// Coverage is read separately from the links. A null result leaves "covers" empty, and
			// each entry's label is "id: title".
			List<Requirement> requirements = manager.getReqCoverageForTestCase(context, id);
			if (requirements != null) {
				for (Iterator<Requirement> it = requirements.iterator(); it.hasNext();) {
					JSONObject o = new JSONObject();
					Requirement qmResource = it.next();
					o.put("uri", qmResource.getAbout().toString());
					o.put("label", qmResource.getIdentifier() + ": " + qmResource.getTitle());
					covers.put(o);
				}
			}

			return Response.ok(response.write()).build();
		} catch (ClientWebException e) {
			String message = MessageFormat.format(
					Messages.getString("TestCasesService.CouldNotGetTestCaseLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					id);
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("TestCasesService.CouldNotGetTestCaseLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					id);
			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			String message = MessageFormat.format(
					Messages.getString("TestCasesService.CouldNotGetTestCaseLinks"), //$NON-NLS-1$
					domainName + "/" + projectName, //$NON-NLS-1$
					id);
			// Unlike the other generic handlers, this one answers 500 in plain text without
			// logging the exception.
			return Response.status(500).type(MediaType.TEXT_PLAIN)
					.entity(message + " " + e.getMessage()).build(); //$NON-NLS-1$
		}
	}

	@GET
	@Path("{id}/internal/linkedDefects")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHPLinkedDefects(@PathParam("id") String id) {
		// Delegates to the base helper with the entity kind "test", so the defects are looked up
		// for a test entity.
		return getHPLinkedDefects(id, domainName, projectName, "test"); //$NON-NLS-1$
	}

	// //////////////////////////////////////////////////////////////////////////////
	// // getSmallPreview()
	// //////////////////////////////////////////////////////////////////////////////
	@GET
	@Path("{id}/smallPreview")
	@Produces(MediaType.TEXT_HTML)
	public Response getSmallPreview(@PathParam("id") String id)
			throws URISyntaxException, RESTException, ServletException, java.io.IOException, ServerException, JAXBException {
		// Renders the small preview referenced by getCompact. A missing test case becomes the same
		// error page as on the landing page, and project failures go to handleGetProjectExecption.
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
			try {
				QMResource testCase = manager.getTestCase(context, id);

				TestCaseViewModel model = new TestCaseViewModel();
				initProjectContextViewModel(model, context);
				
				// Here the address in the test-management server is built from the path id, while
				// the landing page uses the loaded test case's identifier.
				String hpURL = manager.getHPQCTestCaseURL(context, HPConfiguration.getInstance().getHPServerURL(), id);
				testCase.setTDURL(new URI(hpURL));
				
				// The model holds only the project context and the test case. The preview needs no
				// test plan, project or service URIs.
				model.setTestCase(testCase);

				Viewable preview = new Viewable(
						"/testCases/smallPreview.jsp", model); //$NON-NLS-1$
				return preview.getResponse(httpRequest, httpResponse);
			} catch (WebApplicationException e) {
				if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
					// Display error landing page
					ErrorViewModel model = new ErrorViewModel();
					initProjectContextViewModel(model, context, id);
					model.getPlanningLink().setSelected(true);
					String message = MessageFormat.format(
							Messages.getString("TestCasesService.ErrorFetchingTestCaseWithID"), //$NON-NLS-1$
							id);
					model.setMessage(message);
					model.setSearchScope("testCases");
					return showProjectErrorPage(model, message);
				}
				throw e;
			}
		} catch (WebApplicationException e) {
			return handleGetProjectExecption(e, domainName, projectName);
		}
	}

	@GET
	@Path("{id}/reconcileUpdatePreview")
	@Produces(MediaType.TEXT_HTML)
	public Response reconcileUpdatePreview(@PathParam("id") String id, @QueryParam("source") String source) throws RESTException {

		// Shows an HTML diff between the test case description (left) and the rich content of the
		// requirement at the "source" URI (right), so the user can review a suspect change before
		// reconcileUpdate applies it.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);

		// Create an RM ClientManager for the current request
		RMClientManager rmClient = new RMClientManager(httpRequest);

		try {
			TestCase testCase = manager.getTestCase(pContext, id);
			Requirement remoteRequirement = rmClient.getRequirement(source);
			String richContent =
					manager.getRequirementRichContent(rmClient, remoteRequirement);

			String left = testCase.getDescription();
			String right = richContent;
			// The diff uses the caller's locale and the adapter's diff stylesheet, and the text of
			// the result's writer becomes the HTML body.
			StreamResult streamResult = Utils.diffHTML(left, right, httpRequest.getLocale(), getWebBaseUrl() + "theme/diff.css"); //$NON-NLS-1$
			
			return Response.ok(streamResult.getWriter().toString()).build();

		} catch (PersistenceException e) {
			// A PersistenceException gives 503 without a body. Other failures except
			// UnauthorizedException are logged and answered with 500.
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
	    } catch (UnauthorizedException e) {
	    	throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	@POST
	@Path("{id}/reconcileUpdate")
	public Response reconcileUpdate(@PathParam("id") String id, @FormParam("suspectEntry") String suspectEntry, @FormParam("source") String source) throws RESTException, ServiceException, ServerException, URISyntaxException {
		// Overwrites the test case's title and description from the source requirement, then
		// clears the suspect entry. The suspicion is cleared only after the update succeeds, so a
		// failed update leaves the link marked suspect.
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);

		try {
			RMClientManager rmClient = new RMClientManager(httpRequest);
			Requirement requirement = rmClient.getRequirement(source);
			String richContent =
					manager.getRequirementRichContent(rmClient, requirement);
			// The content is wrapped as a complete HTML document before the link IDs are removed.
			richContent = "<html><body>" + richContent + "</body></html>";
			try {
				// Removing the link IDs is best effort. On failure a warning naming the source is
				// logged and the wrapped content is used uncleaned.
				richContent = Utils.removeLinkIDs(richContent);
			} catch (Exception e) {
				LOGGER.warn(MessageFormat.format(
						Messages.getString("HPQCOSLCManager.CouldNotCleanLinks"), //$NON-NLS-1$
						source));
			}
			// The new title is derived from the requirement by the manager, and the update goes
			// through the lower-level manager, which takes the title and content directly.
			String title = manager.getTestTitleForRequirement(requirement);
			manager.getHPQCManager().updateTestCase(pContext, id, title, richContent);
			rmClient.clearSuspicion(suspectEntry); // Clear the suspected link

			return Response.noContent().build();

		} catch (PersistenceException e) {
			// A PersistenceException gives 503 without a body. Other failures except
			// UnauthorizedException are logged and answered with 500.
			return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
	    } catch (UnauthorizedException e) {
	    	throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// // getAudits()
	// //////////////////////////////////////////////////////////////////////////////
	@GET
	@Path("{id}/audits")
	@Produces({"application/rdf+xml",
			"application/xml" })
	public Response getAudits(@PathParam("id") String id) throws RESTException, ServiceException, ServerException, URISyntaxException, java.io.IOException {
		// The context is constructed directly from the path names here, instead of being resolved
		// through getCaseProjectContext like the other endpoints. The base helper reads the audits
		// of the "test" entity with this id.
		ProjectContext context = new ProjectContext(domainName, projectName);
		return getAudits(context, "test", id);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// // getAudit()
	// //////////////////////////////////////////////////////////////////////////////
	@GET
	@Path("{id}/audits/{auditId}")
	@Produces({"application/rdf+xml",
			"application/xml" })
	public Response getAudit(@PathParam("id") String id, @PathParam("auditId") String auditId) throws RESTException, ServiceException, ServerException, URISyntaxException, java.io.IOException {
		// Same direct context as getAudits. One audit record, chosen by auditId, is returned for
		// the test entity.
		ProjectContext context = new ProjectContext(domainName, projectName);
		return getAudit(context, "test", id, auditId);
	}
}
