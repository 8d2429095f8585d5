/*
 * Serves the change-management side of a test project under
 * /domains/{domainName}/projects/{projectName}/cm. It renders dialog host pages, fetches creation
 * and selection dialog descriptors from a change-management services document, records links
 * between chosen change requests and test artefacts, and finds dashboards for project
 * associations. Each handler resolves a ProjectContext from the two injected path fields through
 * getHPQCOSLCManager. Outbound calls go through a CMClientManager or JTSClientManager built from
 * the current request. An OAuthRedirectException becomes a 403 whose X-OAuth-Authorization header
 * carries the URL from getAuthorizationUrl. The HTML dashboards page gives each unresolved
 * association a query URI that points back at internal/resolveDashboard. That endpoint and the
 * JSON dashboards endpoint both use resolveDashboard, which stores what it finds through
 * ProjectAssociationManager.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.cm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.CMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.JTSClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.HomeMenu;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.MenuItem;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.RootServices;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.AssociatedRequirementsViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.CMViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.datatype.DatatypeConfigurationException;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.core.model.Dialog;

/**
 * JAX-RS root resource for the cm sub-path of one project. Path parameters are injected into
 * instance fields, which works because JAX-RS creates a resource instance per request by default,
 * so each handler sees the domain and project of its own request.
 */
@Path("/domains/{domainName}/projects/{projectName}/cm")
public class CMClientServices extends ServiceBase {

    /**
     * Records warnings for failed backlinks and unreadable root services, errors for handler
     * failures, and the debug trace of prefill requests.
     */
    private static Logger LOGGER = Logger.getLogger(CMClientServices.class);

    /**
     * Filled from the {domainName} path segment. Together with projectName it is passed to
     * getCaseProjectContext in each handler that needs the project, and it appears in the
     * link-failure messages as "domain/project".
     */
    @PathParam("domainName")
    private String domainName;

    @PathParam("projectName")
    private String projectName;

	/**
	 * Association type passed to getAssociationsForProject. Only associations of this type are
	 * searched or listed by the dashboard handlers.
	 */
	public static final String TESTS_ASSOCIATION = "tests";

	protected String normalizeServicesURL(String services) {

        // the services URL may end in .xml, which is removed
        if (services.endsWith(".xml")) {
            // The 4 is the length of ".xml", so only the suffix is cut off.
            services = services.substring(0, services.length()-4); // strip off trailing .xml
        }
        return services;
	}


    /**
     * Retrieve the basic properties of a change request resource
     * @param uri the URI of a Change Request
     * @return the response
     */
    @GET
        @Path("changeRequest")
        @Produces({"application/rdf+xml", MediaType.APPLICATION_JSON })
        public Response getChangeRequest(@QueryParam("uri")String uri) throws KeyManagementException, NoSuchAlgorithmException, IOException, OAuthException, ServerException, IllegalStateException, JSONException, SSLHttpClientInitException {
        // A new client is built for every call from the incoming request, so nothing is shared
        // between requests.
        CMClientManager cmClient = new CMClientManager(httpRequest);

        try {
			// The query parameter is passed through as given; a syntax problem in it surfaces as
			// URISyntaxException and becomes 400 below.
			ChangeRequest changeRequest = cmClient.fetchChangeRequest(uri);
			return Response.ok(changeRequest).build();
		} catch (PersistenceException e) {
			// A persistence failure is thrown as a 503 WebApplicationException rather than
			// returned, so JAX-RS produces the response.
			throw new WebApplicationException(Status.SERVICE_UNAVAILABLE);
		} catch (OAuthRedirectException e) {
			// The consumer gets 403 and the authorization URL in the header, instead of an error
			// body.
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization",
					this.getAuthorizationUrl(httpRequest, e)).build();
		} catch (URISyntaxException e) {
			return Response.status(Status.BAD_REQUEST).build();
		} catch (RESTException e) {
			// The status code carried by the RESTException is reused as the HTTP status of this
			// response.
			return Response.status(e.getReturnCode()).build();
		}

    }

	@GET
	@Path("defect/creator")
	@Produces({ MediaType.TEXT_HTML })
	// renders the page that displays the defect creation dialog
	public Response getDefectCreationDialog(@QueryParam("testCase")
			String testCaseID,
			@QueryParam("testInstance")
			String testInstanceID,
			@QueryParam("testRun")
			String testRunID)
					throws IOException, URISyntaxException, ServerException,
					ServletException, RESTException {
		// Resolves the project context and base URL for the page. Failures there propagate as the
		// declared exceptions.
		CMViewModel viewModel = createCMViewModel();
		viewModel.setTestCaseID(testCaseID);
		viewModel.setTestInstanceID(testInstanceID);
		viewModel.setTestRunID(testRunID);
		// The page is handed the URL of the sibling defect/creator/dialog endpoint of the same
		// project, which serves the dialog descriptor as RDF or JSON.
		String defectCreationURL = getURI(viewModel.getProjectContext(),
				"cm", "defect", "creator", "dialog").toString();

		viewModel.setDialogURL(defectCreationURL);

		// Renders /cm/dialog.jsp with the model, which carries whichever of the three IDs were
		// supplied; absent ones stay null.
		return new Viewable("/cm/dialog.jsp", viewModel).getResponse(
				httpRequest, httpResponse);
	}

	@GET
	@Path("defect/creator/dialog")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_JSON })
	// retrieves the defect creation dialog
	public Response getDefectCreationDialog(@QueryParam("services")
			String services) throws MalformedURLException, IOException, ServerException {
		// The services URL is required; without it the handler answers 400 before any outbound
		// call or normalizeServicesURL.
		if (services==null) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		try {
			CMClientManager cmClient = new CMClientManager(httpRequest);
			// The services document is addressed without its ".xml" suffix.
			Dialog dialog = cmClient.discoverDefectCreationDialog(
					normalizeServicesURL(services));
			return Response.ok(dialog).build();
		} catch (OAuthRedirectException e) {
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
		} catch (ClientWebException e) {
			// Every failure branch builds the same localized message with "Defect" as the resource
			// kind; only the handler that turns it into a response differs.
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"), "Defect");

			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"), "Defect");

			return handleWebApplicationException(message, e);
		} catch (UnauthorizedException e) {
			// Rethrown so it is not turned into a 500 by the catch-all below. The catch must stay
			// ahead of the Exception clause.
			throw e;
		} catch (RESTException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"), "Defect");
			return handleRESTException(message, e);
		} catch (Exception e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"), "Defect");
			// Any other failure is logged with the message, and the client gets a bare 500 with no
			// body.
			LOGGER.error(message, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

    @GET
    @Path("defect/creator/dialog/prefilled")
    @Produces( { "application/rdf+xml", MediaType.APPLICATION_JSON } )
    //retrieves the defect creation dialog with predefined filled fields
    public Response getPrefilledDefectCreationDialog(
    		@QueryParam("dialogUrl") String dialogUrl,
    		@QueryParam("preFillContent") String preFillContent) throws MalformedURLException, IOException, ServerException {

        // The check avoids building the two debug strings when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Request to prefill dialog: " + dialogUrl);
        	LOGGER.debug("Prefill content: " + preFillContent);
        }

        // Only dialogUrl is required. preFillContent may be null and is handed to
        // getPrefilledCreationDialog as is.
        if (dialogUrl==null) {
            return Response.status(Status.BAD_REQUEST).build();
        }

        try {
            CMClientManager cmClient = new CMClientManager(httpRequest);
            // Unlike the discovery handlers, the dialog URL is used directly and is not passed
            // through normalizeServicesURL.
            Dialog dialog = cmClient.getPrefilledCreationDialog(dialogUrl, preFillContent);

            return Response.ok(dialog).build();
        } catch (ClientWebException e) { 
        	String message = Messages.getString("CMClientServices.CouldNotPrefillCreationDialog");
            return handleClientWebException(message, e);
        } catch (WebApplicationException e) {
        	String message = Messages.getString("CMClientServices.CouldNotPrefillCreationDialog");
            return handleWebApplicationException(message, e);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
        	String message = Messages.getString("CMClientServices.CouldNotPrefillCreationDialog");
            LOGGER.error(message, e);
            // Unlike the other dialog handlers, this 500 carries the localized message as a
            // plain-text body.
            return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_PLAIN).entity(message).build();
        }
    }


    @GET
	@Path("defect/selector")
	@Produces({ MediaType.TEXT_HTML })
	// renders the page that displays the defect selection dialog
	public Response getDefectSelectionDialog(@QueryParam("testCase")
			String testCaseID,
			@QueryParam("testInstance")
			String testInstanceID,
			@QueryParam("testRun")
			String testRunID)
					throws IOException, URISyntaxException, ServerException,
					ServletException, RESTException {
		// Same flow as the creation page; only the dialog endpoint given to the page differs.
		CMViewModel viewModel = createCMViewModel();
		viewModel.setTestCaseID(testCaseID);
		viewModel.setTestInstanceID(testInstanceID);
		viewModel.setTestRunID(testRunID);
		// Points the page at defect/selector/dialog of the same project.
		String defectCreationURL = getURI(viewModel.getProjectContext(),
				"cm", "defect", "selector", "dialog").toString();

		viewModel.setDialogURL(defectCreationURL);

		return new Viewable("/cm/dialog.jsp", viewModel).getResponse(
				httpRequest, httpResponse);
	}

    
    @GET
	@Path("defect/selector/dialog")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_JSON })
	// retrieves the defect selection dialog
	public Response getDefectSelectionDialog(@QueryParam("services")
			String services) throws MalformedURLException, IOException, ServerException {

		// Required for the same reason as in the creation variant: normalizeServicesURL cannot
		// take null.
		if (services==null) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		try {
			CMClientManager cmClient = new CMClientManager(httpRequest);
			// Discovers the selection dialog, not the creation dialog, from the normalized
			// services URL.
			Dialog dialog = cmClient.discoverDefectSelectionDialog(
					normalizeServicesURL(services));
			return Response.ok(dialog).build();
		} catch (OAuthRedirectException e) {
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
		} catch (ClientWebException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					"Defect");
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					"Defect");
			return handleWebApplicationException(message, e);
		} catch (RESTException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					"Defect");
			return handleRESTException(message, e);
		} catch (UnauthorizedException e) {
			// Rethrown instead of being mapped to a response, so outer layers decide how an
			// unauthorized call is answered.
			throw e;
		} catch (Exception e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					"Defect");
			LOGGER.error(message, e);
			// Logged, then answered with a bare 500.
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	// renders the page that displays the plan item creation dialog
	@GET
	@Path("planItem/creator")
	@Produces({ MediaType.TEXT_HTML })
	public Response getPlanItemCreationDialog(@QueryParam("testCase")
			String testCaseID)
					throws IOException, URISyntaxException, ServerException,
					ServletException, RESTException {
		// Only the test case ID is set. Unlike the defect pages, no dialog URL is put on the
		// model, and test instance and test run are never set.
		CMViewModel viewModel = createCMViewModel();
		viewModel.setTestCaseID(testCaseID);
        return new Viewable("/cm/dialog.jsp", viewModel).getResponse(httpRequest, httpResponse);
	}

	@GET
	@Path("planItem/creator/dialog")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_JSON })
	// retrieves the plan item creation dialog
	public Response getPlanItemCreationDialogResource(@QueryParam("services")
			String services) throws MalformedURLException, IOException, ServerException {

		// There is no null check here. A missing services parameter reaches normalizeServicesURL
		// as null, and the NullPointerException ends in the final catch as a 500.
		try {
			CMClientManager cmClient = new CMClientManager(httpRequest);
			Dialog dialog = cmClient.discoverPlanItemCreationDialog(normalizeServicesURL(services));
			return Response.ok(dialog).build();
		} catch (OAuthRedirectException e) {
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
		} catch (ClientWebException e) {
			// The resource kind in these messages comes from the localized "Type.PlanItem" string
			// rather than a literal.
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"),
					Messages.getString("Type.PlanItem"));
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"),
					Messages.getString("Type.PlanItem"));
			return handleWebApplicationException(message, e);
		} catch (RESTException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"),
					Messages.getString("Type.PlanItem"));
			return handleRESTException(message, e);
		} catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetCreationDialog"),
					Messages.getString("Type.PlanItem"));
			LOGGER.error(message, e);
			// Logged, then answered with a bare 500 and no body.
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	@GET
	@Path("planItem/selector")
	@Produces({ MediaType.TEXT_HTML })
	// renders the page that displays the plan item selection dialog
	public Response getPlanItemSelectionDialog(@QueryParam("testCase")
			String testCaseID)
					throws IOException, URISyntaxException, ServerException,
					ServletException, RESTException {
		CMViewModel viewModel = createCMViewModel();
		// As in the creation page, only the test case ID reaches the model.
		viewModel.setTestCaseID(testCaseID);
		return new Viewable("/cm/dialog.jsp", viewModel).getResponse(
				httpRequest, httpResponse);
	}

	@GET
	@Path("planItem/selector/dialog")
	@Produces({ "application/rdf+xml", MediaType.APPLICATION_JSON })
	// retrieves the plan item selection dialog
	public Response getPlanItemSelectionDialogResource(@QueryParam("services")
			String services) throws MalformedURLException, IOException, ServerException {

		// A null services parameter follows the same path as in the creation variant and ends as a
		// 500 from the final catch.
		try {
			CMClientManager cmClient = new CMClientManager(httpRequest);
			// Discovers the plan item selection dialog from the normalized services URL.
			Dialog dialog = cmClient.discoverPlanItemSelectionDialog(
					normalizeServicesURL(services));
			return Response.ok(dialog).build();
		} catch (OAuthRedirectException e) {
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
		} catch (ClientWebException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					Messages.getString("Type.PlanItem"));
			return handleClientWebException(message, e);
		} catch (WebApplicationException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					Messages.getString("Type.PlanItem"));
			return handleWebApplicationException(message, e);
		} catch (RESTException e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					Messages.getString("Type.PlanItem"));
			return handleRESTException(message, e);
		}  catch (UnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToGetSelectionDialog"),
					Messages.getString("Type.PlanItem"));
			LOGGER.error(message, e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

    /**
     * Links each submitted change request to up to three local resources: the test case
     * (relatedChangeRequest), the test execution record (blockedByChangeRequest) and the test
     * result (affectedByChangeRequest). For each kind, a backlink is first written on the change
     * request through CMClientManager, then the local links are saved in one call per kind after
     * the loop. A failed backlink only adds a "warn" entry, and the local link is still recorded.
     */
    @POST @Path("defect/internal/addLinks")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    /**
     * Associates the specified defects with the specified test case, test execution record and test result.
     */
    public Response addDefectLinks(@FormParam("changeRequests")String changeRequestsJson,
                                   @FormParam("testCaseID") String testCaseID,
                                   @FormParam("testInstanceID") String testInstanceID,
                                   @FormParam("testRunID") String testRunID
    		) throws MalformedURLException, IOException, ServerException, JSONException {

        // The change request list is required; without it the answer is 400.
        if (changeRequestsJson==null) {
            return Response.status(Status.BAD_REQUEST).build();
        }
        
        // At least one target ID must be given. With none of the three there is nothing to link,
        // so the answer is 400.
        if (testCaseID == null && testInstanceID == null
        		&& testRunID == null) {
        	return Response.status(Status.BAD_REQUEST).build();
        }

        TestCase testCase = null;
        TestExecutionRecord testExecutionRecord = null;
        TestResult testResult = null;
        // Holds the kind of the last link built, for the WebApplicationException message. It stays
        // null if the array is empty or no target was resolved.
        String linkType = null;

        CMClientManager cmClient = new CMClientManager(httpRequest);

        // Response body. It stays empty unless a backlink fails, in which case it gets a "warn"
        // entry.
        JSONObject jsonResponse = new JSONObject();
        try {
            HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
            // Project lookup failures inside the try fall into the handlers below, so they become
            // 403, 400 or 500 instead of propagating.
            ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

			List<HPLink> relatedChangeRequestLinks = new ArrayList<HPLink>();
			List<HPLink> blockedByChangeRequestLinks = new ArrayList<HPLink>();
			List<HPLink> affectedByChangeRequestLinks = new ArrayList<HPLink>();

            // A test run takes precedence. It supplies the execution record and, when no test case
            // ID was sent, the test case ID. For example, a request with only testRun=R links to
            // R's result, the execution record that produced it, and R's test case.
            if (testRunID != null) {
            	testResult = hpqcOSLCManager.getTestRun(context, testRunID);
            	testExecutionRecord = testResult.getProducedByTestExecutionRecord();
            	if (testCaseID == null) {
            		testCaseID = testResult.getTestCaseID();
            	}

            }
            // Runs after the test run block, so a test case ID derived from the run is also loaded
            // here.
            if (testCaseID != null) {
                testCase = hpqcOSLCManager.getTestCase(context, testCaseID);
            }
            // The explicit testInstanceID is used only when the run did not already supply an
            // execution record, so with both a run and an instance the run's record wins.
            if (testExecutionRecord == null && testInstanceID != null) {
            	testExecutionRecord = hpqcOSLCManager.getTestInstance(context, testInstanceID);
            }

            // Expects an array of objects that carry "rdf:resource" (the change request URL) and
            // "oslc:label". A malformed array ends in the JSONException handler as 400.
            JSONArray a = new JSONArray(changeRequestsJson);

            for (int i=0; i<a.length(); i++) {
                JSONObject changeRequestRef = a.getJSONObject(i);
                String URL = changeRequestRef.getString("rdf:resource");
                String label = changeRequestRef.getString("oslc:label");

                // Each change request may get up to three backlinks and local links, one for each
                // resolved target.
                if (testCase != null) {
	                try {
	                	// The remote side records that the change request relates to this test
	                	// case.
	                	cmClient.createRelatedTestCaseBacklink(URL, testCase);
		            } catch (RESTException e) {
		            	// If the backlink fails, log it and continue
		            	String warning = MessageFormat.format(
		            			Messages.getString("OslcClientManager.FailedToAddBacklink"), e.getReturnCode());
		            	LOGGER.warn(warning, e);
		            	// put replaces any earlier value, so after several failures only the last
		            	// warning is returned.
		            	jsonResponse.put("warn", warning);
		            }

	            	HPLink hpLink = new HPLink();
	    			hpLink.setType("relatedChangeRequest");
	    			linkType = "relatedChangeRequest";
	    			hpLink.setResource(URL);
	    			hpLink.setLabel(label);

    				// The link is added whether or not the backlink succeeded, so the local record
    				// does not depend on the remote write.
    				relatedChangeRequestLinks.add(hpLink);
                }

                if (testExecutionRecord != null) {
	                try {
	                	// The remote side records that the change request blocks this execution
	                	// record.
	                	cmClient.createBlocksBacklink(URL, testExecutionRecord);
		            } catch (RESTException e) {
		            	// If the backlink fails, log it and continue
		            	String warning = MessageFormat.format(
		            			Messages.getString("OslcClientManager.FailedToAddBacklink"), e.getReturnCode());
		            	LOGGER.warn(warning, e);
		            	jsonResponse.put("warn", warning);
		            }

	            	HPLink hpLink = new HPLink();
	    			hpLink.setType("blockedByChangeRequest");
	    			linkType = "blockedByChangeRequest";
	    			hpLink.setResource(URL);
	    			hpLink.setLabel(label);

	    			blockedByChangeRequestLinks.add(hpLink);
                }

                if (testResult != null) {
	                try {
	                	// The remote side records that the change request affects this test
	                	// result.
	                	cmClient.createAffectedByBacklink(URL, testResult);
		            } catch (RESTException e) {
		            	// If the backlink fails, log it and continue
		            	String warning = MessageFormat.format(
		            			Messages.getString("OslcClientManager.FailedToAddBacklink"), e.getReturnCode());
		            	LOGGER.warn(warning, e);
		            	jsonResponse.put("warn", warning);
		            }

	            	HPLink hpLink = new HPLink();
	    			hpLink.setType("affectedByChangeRequest");
	    			linkType = "affectedByChangeRequest";
	    			hpLink.setResource(URL);
	    			hpLink.setLabel(label);

	    			affectedByChangeRequestLinks.add(hpLink);
                }
            }

            // Local links are written once per kind, after all backlinks. With an empty array
            // these calls receive empty lists.
            if (testCaseID != null) {
            	hpqcOSLCManager.createTestCaseLinks(context, testCaseID, relatedChangeRequestLinks);
            }

			// Keyed by the execution record object itself, whether it came from the test run or
			// from the test instance ID.
			if (testExecutionRecord != null) {
            	hpqcOSLCManager.createBlockedByLinks(context, testExecutionRecord, blockedByChangeRequestLinks);
			}

            // Keyed by the run ID, not the loaded TestResult.
            if (testRunID != null) {
            	hpqcOSLCManager.createAffectByLinks(context, testRunID, affectedByChangeRequestLinks);
            }


        } catch (JSONException e) {
            // Covers both a malformed request array and a JSON error while filling the response
            // object.
            return Response.status(Status.BAD_REQUEST).build();
        } catch (OAuthRedirectException e) {
            return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
        } catch (ClientWebException e) {
        	String message = MessageFormat.format(
        			Messages.getString("Common.FailedToAddLinksForResources"),
        			domainName + "/" + projectName,
        			"Defect");
            return handleClientWebException(message, e);
        } catch (WebApplicationException e) {
        	// This message names the test case ID and the last link kind built, which may be null
        	// if the failure came before any link was built.
        	String message = MessageFormat.format(
        			Messages.getString("Common.FailedToAddLinks"),
        			domainName + "/" + projectName,
        			"Test Folder " + testCaseID,
        			linkType);
            return handleWebApplicationException(message, e);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
        	String message = MessageFormat.format(
        			Messages.getString("Common.FailedToAddLinksForResources"),
        			domainName + "/" + projectName,
        			"Defect");
            // Logged, then answered with a bare 500.
            LOGGER.error(message, e);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        // 200 with the serialized object: "{}" when every backlink succeeded, otherwise one "warn"
        // entry.
        return Response.ok(jsonResponse.write()).build();
    }

    /**
     * Links change requests to one test case as testsChangeRequest links. Both form fields are
     * required. Unlike addDefectLinks, a backlink failure is not caught per item: a RESTException
     * ends the loop, skips createTestCaseLinks, and becomes a 500 through the final catch.
     * Backlinks already written for earlier items stay in place.
     */
    @POST @Path("planItem/internal/addLinks")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    public Response addPlanItemLinks(@FormParam("changeRequests")String changeRequestsJson,
                                 @FormParam("testCaseID") String testCaseID) throws MalformedURLException, IOException, ServerException {
        if (testCaseID==null || changeRequestsJson==null) {
            return Response.status(Status.BAD_REQUEST).build();
        }

        CMClientManager cmClient = new CMClientManager(httpRequest);

        try {
        	HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
        	ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
        	// Loaded before the loop because each backlink needs the TestCase object.
        	TestCase testCase = hpqcOSLCManager.getTestCase(pContext, testCaseID);

        	List<HPLink> hpLinks = new ArrayList<HPLink>();

            //tests add Link
            JSONArray a = new JSONArray(changeRequestsJson);

            for (int i=0; i<a.length(); i++) {
                JSONObject changeRequestRef = a.getJSONObject(i);
                String URL = changeRequestRef.getString("rdf:resource");
                String label = changeRequestRef.getString("oslc:label");
                // The remote side records that the change request is tested by this test case.
                cmClient.createTestedByTestCaseBacklink(URL, testCase);

    			HPLink hpLink = new HPLink();
    			hpLink.setType("testsChangeRequest");
    			hpLink.setResource(URL);
    			hpLink.setLabel(label);

				hpLinks.add(hpLink);
            }

        	// All local links are saved in one call after every backlink has succeeded.
        	hpqcOSLCManager.createTestCaseLinks(pContext, testCaseID, hpLinks);

        } catch (JSONException e) {
            return Response.status(Status.BAD_REQUEST).build();
        } catch (OAuthRedirectException e) {
            return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
        } catch (ClientWebException e) {
        	String message = MessageFormat.format(
        			Messages.getString("Common.FailedToAddLinksForResources"),
        			domainName + "/" + projectName,
        			"Plan Item");
            return handleClientWebException(message, e);
        } catch (WebApplicationException e) {
        	String message = MessageFormat.format(
        			Messages.getString("Common.FailedToAddLinks"),
        			domainName + "/" + projectName,
        			"Test Folder " + testCaseID,
        			"testsChangeRequest");
            return handleWebApplicationException(message, e);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
			String message = MessageFormat.format(
					Messages.getString("Common.FailedToAddLinksForResources"),
					domainName + "/" + projectName,
					"Plan Item");
			LOGGER.error(message, e);
        	// Response.serverError() is a bare 500.
        	return Response.serverError().build();
        }
        
        // Success is 204 with no body, so no warnings are reported here.
        return Response.noContent().build();
    }

	/**
	 * Resolves the dashboard of the one "tests" association whose details URI equals assocURL. The
	 * answer is {"uri": ...} in some json4j form when it resolves, "{}" when root services cannot
	 * be read, and 404 when no association matches. The HTML dashboards page points associations
	 * without a dashboard at this endpoint.
	 */
	@GET
	@Path("internal/resolveDashboard")
	@Produces(MediaType.APPLICATION_JSON)
	// Resolve the dashboard for a certain project association
    public Response getResolveDashBoard(@QueryParam("assocURL")
	String assocURL) throws JSONException, URISyntaxException, PersistenceException, KeyManagementException, NoSuchAlgorithmException, OAuthRedirectException, IOException, OAuthException, ServerException, RESTException  {

    	// Project lookup runs outside the try, so its failures propagate as the declared
    	// exceptions rather than the 500 built below.
    	HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
    	ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

    	try {
    		// paMan and manager both come from getInstance. paMan is the one handed to
    		// resolveDashboard, which stores the resolved dashboard through it.
    		ProjectAssociationManager paMan = ProjectAssociationManager.getInstance();

			// A malformed assocURL throws URISyntaxException and a missing one throws
			// NullPointerException. Both land in the final catch as a 500 with a plain-text
			// message.
			URI assocURI = new URI(assocURL);

			ProjectAssociationManager manager = ProjectAssociationManager
					.getInstance();
			List<ProjectAssociation> associations = manager
					.getAssociationsForProject(pContext, TESTS_ASSOCIATION);

    		ProjectAssociation projectAssociation = null;
    		// Matches by URI equality on the provider's details URI; the first match wins.
    		for (ProjectAssociation projectAssoc: associations) {
    			URI aURI = projectAssoc.getProvider().getDetails();

    			if (aURI.equals(assocURI)) {
    				projectAssociation = projectAssoc;
    				break;
    			}
    		}

			if (projectAssociation == null) {
				return Response
						.status(Status.NOT_FOUND)
						.entity(Messages
								.getString("CMClientServices.ProjectAssociationNotFound"))
						.type(MediaType.TEXT_PLAIN).build();
			}

			// When this returns true, the provider's dashboard may be a menu link or, if none
			// matched, the details URI itself.
			if(resolveDashboard(paMan, projectAssociation)) {
				URI uri = projectAssociation.getProvider().getDashboard();
				String url = uri.toString();

				JSONObject jsonObject = new JSONObject();
				jsonObject.append("uri", url);
				return Response.ok(jsonObject.write()).build();
			} else {
				// Unreadable root services give an empty JSON object, not an error.
				return Response.ok(new JSONObject().write()).build();
			}

		} catch (OAuthRedirectException e) {
			return Response
					.status(Status.FORBIDDEN)
					.header("X-OAuth-Authorization",
							this.getAuthorizationUrl(httpRequest, e)).build();
		} catch (ClientWebException e) {
			return handleClientWebException(
					Messages.getString("CMClientServices.FailedToGetDashboards"), e);
		} catch (Exception e) {
			// The exception text is appended to the localized message only when it is non-blank,
			// so a null or whitespace-only message adds nothing.
			String exceptionMessage = e.getMessage();
			String message = Messages
					.getString("CMClientServices.FailedToGetDashboards");
			if (exceptionMessage != null
					&& !"".equals(exceptionMessage.trim())) {
				message += " " + exceptionMessage;
			}
			LOGGER.error(message, e);

			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(message)
					.type(MediaType.TEXT_PLAIN_TYPE).build();
		}
	}

	/**
	 * Returns false, with only a warning, when the root services of the association's details URL
	 * cannot be read. Otherwise it returns true and, if the provider has no dashboard yet, looks
	 * one up. It derives the "scr" URL from the root services about URI, reads its home menu,
	 * fetches the menu items of the menu's service, and takes the link of the item whose resource
	 * equals the details URI. The lookup result is stored through paMan, and the in-memory
	 * provider is then given the details URI when nothing matched.
	 */
	private boolean resolveDashboard(ProjectAssociationManager paMan,
			ProjectAssociation projectAssociation) throws PersistenceException, KeyManagementException, NoSuchAlgorithmException, OAuthRedirectException, IOException, OAuthException, URISyntaxException, IllegalStateException, JSONException, SSLHttpClientInitException {
		URI assocURI = projectAssociation.getProvider().getDetails();
		String assocURL = assocURI.toString();
		JTSClientManager jtsClientManager = new JTSClientManager(httpRequest);
		// Root services are located from the association's details URL. A null result is the only
		// way this method returns false.
		RootServices rootServices = jtsClientManager.findRootServices(assocURL);

		if (rootServices == null) {

			LOGGER.warn(MessageFormat.format(Messages.getString("Common.CouldNotReadRootServices"),
							projectAssociation.getProvider().getTitle()));
		} else {

			// A dashboard that is already set is kept; no menu lookup happens and the method
			// returns true.
			if (projectAssociation.getProvider().getDashboard() == null) {

				URI dashboardURI = null;
				URI aboutURI = rootServices.getAbout();
				String aboutURL = aboutURI.toString();
				String removeLastToken = aboutURL.substring(0,
						aboutURL.lastIndexOf("/") + 1);

				String scrURL = removeLastToken + "scr";
				HomeMenu homeMenu = jtsClientManager.getSCRHomeMenu(scrURL);
				URI serviceURI = homeMenu.getService();
				// The menu items come from the URL of the service named in the home menu.
				MenuItem[] menuItems = jtsClientManager
						.getMenuItems(serviceURI.toString());
				dashboardURI = null;
				// There is no break, so when several items match, the last one's link is used.
				for (MenuItem menuItem : menuItems) {
					URI ressource = menuItem.getResource();
					if (assocURI.equals(ressource)) {
						dashboardURI = menuItem.getLink();
					}
				}
				projectAssociation.getProvider().setDashboard(dashboardURI);
				// Stores the lookup result, which may be null when no menu item matched.
				paMan.updateDashboard(projectAssociation);

				if (dashboardURI == null) {
					// Only the in-memory provider gets the details URI as fallback; it is set
					// after the update call, so the fallback is what callers of this request see.
					projectAssociation.getProvider().setDashboard(assocURI);
				}
			}
			return true;
		}
		return false;
	}

	@GET
	@Path("dashboards")
	@Produces(MediaType.APPLICATION_JSON)
	// returns the project associations with a dashboard (as JSON)
	public Response getDashboardsJson() throws RESTException,
			URISyntaxException, PersistenceException, MalformedURLException,
			IOException, ServerException, KeyManagementException, NoSuchAlgorithmException, OAuthException, IllegalArgumentException, SecurityException, ServletException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException
	{
		// Builds the list of "tests" associations that have a dashboard, resolving missing ones on
		// the way.
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

		ProjectAssociationManager manager = ProjectAssociationManager.getInstance();
		List<ProjectAssociation> associations = manager.getAssociationsForProject(pContext, TESTS_ASSOCIATION);
		List<ProjectAssociation> associationsWithDashboard = new ArrayList<ProjectAssociation>();
		
		for (ProjectAssociation projectAssociation: associations) {
			
			// Associations that already have a dashboard are added without any outbound call.
			if (projectAssociation.getProvider().getDashboard() == null) {
				try {
					// An association whose root services cannot be read is left out of the result
					// rather than failing the request.
					if(resolveDashboard(manager, projectAssociation)) {
						associationsWithDashboard.add(projectAssociation);
					}
					
				} catch (OAuthRedirectException e) {
					// Any failure while resolving one association ends the whole request, so no
					// partial list is returned.
					return Response
							.status(Status.FORBIDDEN)
							.header("X-OAuth-Authorization",
	                                this.getAuthorizationUrl(httpRequest, e)).build();
				} catch (ClientWebException e) {
					return handleClientWebException(
							Messages.getString("CMClientServices.FailedToGetDashboards"), e);
				} catch (Exception e) {
					String exceptionMessage = e.getMessage();
					String message = Messages.getString("CMClientServices.FailedToGetDashboards");
					if (exceptionMessage != null && !"".equals(exceptionMessage.trim())) {
						message += " " + exceptionMessage;
					}
		            LOGGER.error(message, e);

		            return Response.status(Status.INTERNAL_SERVER_ERROR)
		                    .entity(message).type(MediaType.TEXT_PLAIN_TYPE).build();
				}
					
			} else { // no need to resolve dashboard it is already there!
				
				associationsWithDashboard.add(projectAssociation);
			}
		}
		// The anonymous subclass keeps the generic type List<ProjectAssociation> at runtime, which
		// JAX-RS needs to pick a writer for the list.
		GenericEntity<List<ProjectAssociation>> entity = new GenericEntity<List<ProjectAssociation>>(
				associationsWithDashboard) {
		};

		return Response.ok(entity).build();
	}

	/**
	 * Shares the "dashboards" path with the JSON handler. JAX-RS picks this one for text/html or
	 * wildcard Accept headers. Unlike the JSON handler it resolves nothing itself: it either
	 * redirects or renders the page, leaving missing dashboards to internal/resolveDashboard.
	 */
	@GET
	@Path("dashboards")
	@Produces({ "text/html", "*/*" })
	// renders the dashboards page, or redirects to the only dashboard
	public Response getDashboardsLandingPage() throws ServerException,
			URISyntaxException, ServletException, IOException, RESTException,
			PersistenceException, KeyManagementException, NoSuchAlgorithmException, IllegalArgumentException, SecurityException, OAuthRedirectException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException, OAuthException {
		HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
		ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
		// The project is loaded for the view model's header; lookup failures propagate as the
		// declared exceptions.
		Project project = hpqcOSLCManager.getProject(pContext);

		String URL = "/cm/dashboards.jsp";

		ProjectAssociationManager manager = ProjectAssociationManager.getInstance();
		List<ProjectAssociation> associations = manager.getAssociationsForProject(pContext, TESTS_ASSOCIATION);

		AssociatedRequirementsViewModel reqViewModel = new AssociatedRequirementsViewModel();
		initProjectContextViewModel(reqViewModel, pContext);
		reqViewModel.setProject(project);

		for (ProjectAssociation projectAssociation: associations) {
			URI assocURI = projectAssociation.getProvider().getDetails();
			String assocURL = assocURI.toString();

			// For example, an association with details URI D gets a dashBoardQuery of
			// ".../cm/internal/resolveDashboard?assocURL=D", built by getURIBuilder so D is
			// carried as a query parameter.
			if (projectAssociation.getProvider().getDashboard() == null) {
				// the dashboard is resolved later through the resolveDashboard service
				String query = this.getURIBuilder(pContext, "cm", "internal", "resolveDashboard")
	    				.queryParam("assocURL", assocURL)
	    				.build().toString();

	        	URI queryURI = new URI(query);
	        	projectAssociation.getProvider().setDashBoardQuery(queryURI);
			}
		}
		

        Response ret = null;
		// Redirects with 303 only when there is exactly one association and its dashboard is
		// already known. Zero associations, several, or one still unresolved all render the page.
		if (associations.size() == 1 && associations.get(0).getProvider().getDashboard() != null) {
			ProjectAssociation projectAssociation = associations.get(0);
			URI dashboard = projectAssociation.getProvider().getDashboard();
			ret = Response.seeOther(dashboard).build();
		} else {
	        reqViewModel.setAssociations(associations);
	        // Marks the defects entry of the page navigation as selected.
	        reqViewModel.getDefectsLink().setSelected(true);
	        
	        ret = new Viewable(URL, reqViewModel).getResponse(
					httpRequest, httpResponse);
		}
		return ret;
	}

	/**
	 * Runs a dashboard query for the given URI through CMClientManager and returns the resulting
	 * JSON object serialized as text.
	 */
	@GET
	@Path("dashboards/internal/query")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDashboards(@QueryParam("uri")String uri)
			throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, ServerException, JSONException, IllegalStateException, SSLHttpClientInitException {

		CMClientManager cmClient = new CMClientManager(httpRequest);
		try {
			JSONObject response = cmClient.runDashboardQuery(uri);

			return Response.ok(response.write()).build();
		} catch (PersistenceException e) {
			// As in getChangeRequest, a persistence failure is thrown as a 503 rather than
			// returned.
			throw new WebApplicationException(Status.SERVICE_UNAVAILABLE);
		} catch (OAuthRedirectException e) {
			return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", this.getAuthorizationUrl(httpRequest, e)).build();
		}
	}

	/**
	 * Shared setup for the four dialog host pages. It resolves the project context from the path
	 * fields, fills the common view model fields, and sets the project base URL; callers then add
	 * the test IDs and, for defects, the dialog URL.
	 */
	private CMViewModel createCMViewModel() throws RESTException, ServiceException,
			URISyntaxException, ServerException {
		CMViewModel viewModel = new CMViewModel();

		HPQCOSLCManager manager = getHPQCOSLCManager();
		ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);

		initViewModelBase(viewModel, projectContext);
		viewModel.setProjectBaseUrl(getProjectURL(projectContext));
		return viewModel;
	}

}
