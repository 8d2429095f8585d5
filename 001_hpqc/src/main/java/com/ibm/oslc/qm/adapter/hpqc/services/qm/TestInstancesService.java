package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.CMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestInstanceViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Preview;

/**
 * A REST service for managing Test Instances.
 * 
 * It extends the ServiceBase class.
 */
@OslcService ("https://jazz.net/ns/hpqm#test-set")
@Path ("/domains/{domainName}/projects/{projectName}/testInstances")
public class TestInstancesService extends ServiceBase implements IHPConstants {
    /** logger used to log info and errors */
    private static Logger LOGGER = Logger.getLogger(TestInstancesService.class);

    /** The domain of the Quality Center project */

    @PathParam ("domainName")
    private String domainName;
    /** The Quality Center project that the resources are associated with */

    @PathParam ("projectName")
    private String projectName;

    /**
     * This is an HTML representation of a test instance that displays information about the test
     * instance in Quality Center
     * 
     * @param testInstanceID
     * @return a view of the test instance
     * @throws ServerException
     * @throws URISyntaxException
     * @throws RESTException
     */
    @GET
    @Path ("{id}")
    @Produces ("text/html")
    public Response getTestInstanceLandingPage(@PathParam ("id") final String testInstanceID)
            throws ServerException, URISyntaxException, ServletException, IOException, RESTException {

        try {
            final HPQCOSLCManager manager = getHPQCOSLCManager();

            final ProjectContext pContext = manager.getCaseProjectContext(domainName,
                    projectName);
            
            try {
                final Project project = manager.getProject(pContext);
                final TestExecutionRecord testInstance = getHPQCOSLCManager().getTestInstance(pContext,
                        testInstanceID);
                final TestInstanceViewModel viewModel = new TestInstanceViewModel(testInstance);
                // The title has the form "identifier: title", for example "12: Login flow". The
                // compact view and prefill use the same form.
                final String title = testInstance.getIdentifier() + ": " + testInstance.getTitle(); //$NON-NLS-1$
                initProjectContextViewModel(viewModel, pContext, title);
                viewModel.setProject(project);
                viewModel.setCmServiceURI(getCmServiceURI(pContext));

                viewModel.getExecutionLink().setSelected(true);

                String hpURL =
                        manager.getHPQCTestInstanceURL(pContext,
                                HPConfiguration.getInstance().getHPServerURL(),
                                testInstance.getIdentifier());
                // The record and the view model must carry the same Quality Center URL, so it is
                // computed once and set on both.
                testInstance.setTDURL(new URI(hpURL));
                viewModel.setHPServerUrl(hpURL);

                return new Viewable("/testInstances/testInstance.jsp", viewModel).getResponse(httpRequest,
                        httpResponse); //$NON-NLS-1$
            } catch (final WebApplicationException e) {
                // Only a 404 gets the test instance error page. Because the project lookup sits in
                // the same inner block, a 404 from it lands here too. Any other status is rethrown
                // to the outer handler.
                if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
                    final ErrorViewModel model = new ErrorViewModel();
                    initProjectContextViewModel(model, pContext, testInstanceID);
                    model.getExecutionLink().setSelected(true);
                    final String message = MessageFormat.format(
                            Messages.getString("TestInstancesService.ErrorFetchingTestInstanceWithID"), //$NON-NLS-1$
                            testInstanceID);
                    model.setMessage(message);
                    model.setSearchScope("testInstances"); //$NON-NLS-1$
                    return showProjectErrorPage(model, message);
                }
                throw e;
            }
        } catch (final WebApplicationException e) {
            // This also catches failures from resolving the project context, which happen before
            // the inner block is entered.
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * This is an HTML representation of a test instance that is used as a smalll preview inside
     * hover help
     * 
     * @param testInstanceID
     * @return the small preview view of the test instance
     * @throws ServerException
     * @throws URISyntaxException
     * @throws RESTException
     * @throws IOException
     */
    @GET
    @Path ("{id}/smallPreview")
    @Produces ("text/html")
    public Response getTestInstanceSmallPreview(@PathParam ("id") final String testInstanceID)
            throws ServerException, URISyntaxException, ServletException, IOException, RESTException {

        try {
            final HPQCOSLCManager manager = getHPQCOSLCManager();

            final ProjectContext context = manager.getCaseProjectContext(domainName,
                    projectName);

            final TestExecutionRecord testInstance = manager.getTestInstance(context, testInstanceID);

            String hpURL =
                    manager.getHPQCTestInstanceURL(context,
                            HPConfiguration.getInstance().getHPServerURL(),
                            testInstance.getIdentifier());
            testInstance.setTDURL(new URI(hpURL));

            final TestInstanceViewModel viewModel = new TestInstanceViewModel(testInstance);
            initViewModelBase(viewModel);

            return new Viewable("/testInstances/smallPreview.jsp", viewModel).getResponse(httpRequest,
                    httpResponse); //$NON-NLS-1$
        } catch (final WebApplicationException e) {
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * Service to get all test instances
     * 
     * @return the list of test instances
     * @throws ServerException
     * @throws RESTException
     * @throws IOException
     */
    @GET
    @Produces ({ "application/rdf+xml", "application/xml", "application/json" })
    public Response getAllTestInstances() throws RESTException, ServerException,
            URISyntaxException, ServletException, IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getAllTestInstances()"); //$NON-NLS-1$
        }

        final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();

        ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

        List<TestExecutionRecord> terList =
                getHPQCOSLCManager().getAllTestInstances(context);

        // The anonymous subclass keeps the element type List<TestExecutionRecord> at runtime. The
        // entity provider needs it to serialize the list, and a bare List would lose it.
        GenericEntity<List<TestExecutionRecord>> entity =
                new GenericEntity<List<TestExecutionRecord>>(terList) {
                };

        final Response response =
                Response.ok(entity).build();

        return response;
    }

    /**
     * Service used to get information about a single test instance
     * 
     * @param id
     * @return the test instance
     * @throws RESTException
     * @throws ServerException
     * @throws URISyntaxException
     * @throws IOException
     */
    @GET
    @Path ("{id}")
    @Produces ({ "application/rdf+xml", "application/xml", "application/json" })
    public Response getTestInstance(@PathParam ("id") final String id) throws RESTException,
            ServerException, URISyntaxException, ServletException, IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getTestInstance()"); //$NON-NLS-1$
        }

        final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
        ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

        // This route, the HTML landing page and getCompact all share the "{id}" path. JAX-RS picks
        // one of them by the request's Accept header, so their @Produces types must not overlap.
        final TestExecutionRecord ter = getHPQCOSLCManager().getTestInstance(context, id, true);
        
        return Response.ok(ter).build();
    }

    /**
     * This service is used to retrieve a compact representation of an test instance.
     * 
     * @param id
     *            The ID of the built-in HP QC test instance.
     * 
     * @return The test instance compact resource.
     * 
     * @throws WebApplicationException
     *             Thrown if the test instance cannot be found.
     */
    @GET
    @Path ("{id}")
    @Produces ({ "application/x-oslc-compact+xml", "application/x-oslc-compact+json" })
    public Response getCompact(@PathParam ("id") final String id) throws URISyntaxException,
            RESTException, ServletException, IOException, ServerException, JAXBException {
        final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
        ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

        final TestExecutionRecord testExecutionRecord = getHPQCOSLCManager().getTestInstance(context, id);
        

        // This is the only GET here that checks for a missing record. A null result becomes a 404
        // rather than an empty compact.
        if (null != testExecutionRecord) {
            final Compact compact = new Compact();
            compact.setAbout(testExecutionRecord.getAbout());
            final String unescapedTitle =
					testExecutionRecord.getIdentifier() + ": " + testExecutionRecord.getTitle(); //$NON-NLS-1$
            // The compact title is written as an XML literal, so markup characters in the title
            // are escaped. For example "a<b" becomes "a&lt;b".
            final String titleXmlLiteral = StringEscapeUtils.escapeXml(unescapedTitle);
            compact.setTitle(titleXmlLiteral);
            // The icon path is relative to the base URI. normalize() removes the "segment/.."
            // pair, so a base ending in ".../app/oslc/" gives
            // ".../app/theme/hpqc-icons/test-record_obj.gif".
            compact.setIcon(uriInfo.getBaseUriBuilder()
					.path("../theme/hpqc-icons/test-record_obj.gif").build() //$NON-NLS-1$
                    .normalize());

            final Preview smallPreview = new Preview();
            final UriBuilder ub = uriInfo.getAbsolutePathBuilder();
			// This builds on the absolute path of the current request, "{id}" in this case. The
			// result, "{id}/smallPreview", is the route served by getTestInstanceSmallPreview.
			final URI smallPreviewUri = ub.path("smallPreview").build(); //$NON-NLS-1$
            smallPreview.setHintWidth("500px"); //$NON-NLS-1$
            smallPreview.setHintHeight("300px"); //$NON-NLS-1$
            smallPreview.setDocument(smallPreviewUri);

            compact.setSmallPreview(smallPreview);

            return Response.ok(compact).build();
        } else {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

    }

    /**
     * Returns a JSON array containing all of the test results (runs) for a test instance.
     * the returned JSON array has the form, for ex: [{"uri":"https://localhost:443/hpqc/oslc/test-runs/22", "label" : "travel:run3"},\ 
     *      {"uri":"https://localhost:443/hpqc/oslc/test-runs/23", "label" : "travel:run4"}]
     * @param testCaseID the test case that this test instance runs
     * @param testInstance the test instance
     * @param testCyclId the test cycle
     * @return a JSON array containing the runs for the test instance
     */
    @GET
    @Path ("internal/runs")
    @Produces ({ "application/json" })
    public Response getTestRuns(@QueryParam("testCaseID") String testCaseID, 
            @QueryParam("testInstance") String testInstance, 
            @QueryParam("testCyclId") String testCyclId)
    throws RESTException,
    JAXBException, URISyntaxException, JSONException, UnsupportedEncodingException {
        
        // testCyclId is optional and is passed on even when null. The other two parameters are
        // required, and if either is missing the request is rejected before any remote call.
        if (testCaseID == null || testInstance == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();            
        }
        
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        final List<TestResult> runs = manager.getRunsForTestInstance(context, testCaseID, testInstance, testCyclId);

        
        JSONArray response = new JSONArray();
        for (TestResult run : runs) {
            JSONObject o = new JSONObject();
            o.put("uri", run.getAbout().toString()); //$NON-NLS-1$
            // Labels follow the "identifier: title" form, such as "travel:run3" in the example
            // above.
            o.put("label", run.getIdentifier() + ": " + run.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
            response.add(o);
        }
        return Response.ok(response.write()).build();
    }

    /**
     * Returns a JSON array containing all of the backlinks that represent the defects that blocks this test instance.
     * @param id the Quality Center id of the test instance
     * @param testCaseID the test case that this test instance runs
     * @return a JSON array containing the defects (may be empty if there are no defects)
     */
    @GET
    @Path ("{id}/internal/blockedBy")
    @Produces ({ "application/json" })
    public Response getBlockedByLinks(@PathParam("id") final String id, @QueryParam("testCaseID") String testCaseID)
    throws RESTException,
    JAXBException, URISyntaxException, JSONException {
        
        if (testCaseID == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();            
        }

        final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
        ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
        
        // Only the identifier and test case ID are set on this record; it is not fetched from
        // Quality Center. The blocked-by lookup must therefore rely on these two fields alone.
        TestExecutionRecord instance = new TestExecutionRecord();
        instance.setIdentifier(id);
        instance.setTestCaseID(testCaseID);
        
        final List<ChangeRequest> defects = getHPQCOSLCManager().getBlockedByLinksForTestInstance(context, instance);

        JSONArray response = new JSONArray();
        for (ChangeRequest defect : defects) {
            JSONObject o = new JSONObject();
            o.put("uri", defect.getAbout().toString()); //$NON-NLS-1$
            // Defect labels use the title alone, unlike runs, which prefix the identifier.
            o.put("label", defect.getTitle()); //$NON-NLS-1$
            response.add(o);
        }
        return Response.ok(response.write()).build();
    }

    /**
     * Adds a stored as a blockedByChangeRequest backlink between a test instance and the given change requests.
     * Also creates a back link from the change request to this test instance.
     * @param id The test instance to add the backlinks to.
     * @param changeRequests A JSON array in string form representing the change requests to backlink
     * @return an HTTP 200 response containing a JSON object with any warnings, an HTTP 403 with the
     * authorization URL if OAuth authorization is required, or an HTTP 409 if there is a conflict.
     */
    @POST
    @Path ("{id}/internal/addBlockedBy")
    public Response addBlockedByLinks(@PathParam("id") final String id, @FormParam("changeRequests") final String changeRequests, 
            @Context final HttpServletRequest httpRequest) throws MalformedURLException, IOException, ServerException, JSONException {
        
        // A missing form field gets a 400 before the CM client is created or Quality Center is
        // contacted.
        if (changeRequests == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        final CMClientManager cmClient = new CMClientManager(httpRequest);
        JSONObject jsonResponse = new JSONObject();

        try {
            final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
            ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);

            TestExecutionRecord ter = hpqcOSLCManager.getTestInstance(context, id);

            // Malformed JSON, or an entry without "rdf:resource" or "oslc:label", throws
            // JSONException. That exception is turned into a 400 below. Backlinks already made for
            // earlier entries stay in place.
            final JSONArray a = new JSONArray(changeRequests);

            List<HPLink> links = new ArrayList<HPLink>();
            for (int i = 0; i < a.length(); i++) {
                final JSONObject requirementRef = a.getJSONObject(i);
                final String URL = requirementRef.getString("rdf:resource");//$NON-NLS-1$
                final String label = requirementRef.getString("oslc:label"); //$NON-NLS-1$
                // A failed backlink does not stop the loop. The link is still added to the list
                // written to Quality Center. Only the most recent warning survives, because every
                // failure writes the same "warn" key.
                try {
                    cmClient.createBlocksBacklink(URL, ter);
                } catch (RESTException e) {
                    final String warning = MessageFormat.format(Messages.getString("OslcClientManager.FailedToAddBacklink"), //$NON-NLS-1$
                            e.getReturnCode());
                    LOGGER.warn(warning, e);
                    jsonResponse.put("warn", warning); //$NON-NLS-1$
                }
                HPLink link = new HPLink();
                link.setLabel(label);
                link.setResource(URL);
                link.setType("blockedByChangeRequest"); //$NON-NLS-1$
                links.add(link);
            } 

            // we write the links to Quality Center after we make all of the backlinks to the change
            // request, if there is a 403, we terminate but any previous backlinks are not deleted
            // this means you can get orphan links in the change request if there is an error adding
            // a backlink to one of the change requests and it succeeds on another change request.
            hpqcOSLCManager.createBlockedByLinks(context, ter, links);
        } catch (JSONException e) {
            // This handler must stay ahead of the generic Exception handler, or bad input would be
            // reported as a 500.
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (OAuthRedirectException e) {
            // The client gets 403 with the authorization URL in the X-OAuth-Authorization header,
            // so it can start the OAuth flow and retry.
            return Response.status(Response.Status.FORBIDDEN)
                    .header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
                    .build();
        } catch (ClientWebException e) {
            final ClientResponse response = e.getResponse();
            // The body is the remote status code, a newline, then the remote response text. For
            // example "412\n<error text>".
            return Response.status(Response.Status.CONFLICT).entity(response.getStatusCode() + "\n" + 
                    response.getEntity(String.class)).build(); //$NON-NLS-1$
        } catch (UnauthorizedException e) {
            // This is rethrown so the generic handler below does not turn it into a 500. It has to
            // stay ahead of catch (Exception).
            throw e;
        } catch (Exception e) {
			e.printStackTrace();
            return Response.serverError().build();
        }

        // If every backlink succeeded, the body is the empty object "{}".
        return Response.ok(jsonResponse.write()).build();
    }
    
    /**
     * Removes the backlink from the change request to the test instance that represents a blockedByChangeRequest
     * link, and removes the blockedByChangeRequest link from this test instance.
     * @param id the Quality Center test id of the test instance
     * @param testCaseID the test case that this test instance runs
     * @param changeRequestUri the URI of the change request that blocks the test instance
     * @param httpRequest the HTTP request
     * @return HTTP 204 after removing the links, or an HTTP 403 Forbidden with the URL required for
     * OAuth in the X-OAuth-Authorization header if OAuth authorization is required.
     * @throws MalformedURLException the url is terminally malformed
     * @throws IOException unexpected error
     * @throws ServerException General server exception
     */
    @POST
    @Path ("{id}/internal/removeBlockedBy")
    public Response removeBlockedByLink(@PathParam("id") final String id, 
            @FormParam("testCaseID") String testCaseID, 
            @FormParam("changeRequest") final String changeRequestUri, 
            @Context final HttpServletRequest httpRequest) 
            throws MalformedURLException, IOException, ServerException {
        
        // Both fields are required, because the stub record below needs the test case ID and the
        // backlink removal needs the change request URI.
        if (changeRequestUri == null || testCaseID == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        CMClientManager cmClient = new CMClientManager(httpRequest);

        try {
            final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
            
            final ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
            
            String testInstanceURI = hpqcOSLCManager.getTestInstanceURL(context, id);
            // perform the backlink removal so that the user isn't left with broken links
            cmClient.removeBlocksBacklink(changeRequestUri, testInstanceURI);

            // This record is built locally, not fetched. It carries the URI, identifier and test
            // case ID that the link removal uses.
            TestExecutionRecord instance = new TestExecutionRecord();
            instance.setAbout(new URI(testInstanceURI));
            instance.setIdentifier(id);
            instance.setTestCaseID(testCaseID);
            // The link is identified by resource and type only. Its label is left unset.
            HPLink link = new HPLink();
            link.setResource(changeRequestUri);
            link.setType("blockedByChangeRequest"); //$NON-NLS-1$
            hpqcOSLCManager.removeBlockedByLink(context, instance, link);
        } catch (OAuthRedirectException e) {
            return Response.status(Response.Status.FORBIDDEN)
                    .header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)) //$NON-NLS-1$
                    .build();
        } catch (ClientWebException e) {
            final ClientResponse response = e.getResponse();
            return Response.status(Response.Status.CONFLICT).entity(response.getStatusCode() + "\n" + 
                    response.getEntity(String.class)).build(); //$NON-NLS-1$
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
			e.printStackTrace();
            return Response.serverError().build();
        }
        
        // On success the response is 204 with no body, unlike addBlockedByLinks, which returns a
        // JSON body.
        return Response.noContent().build();
    }
    
    /**
     * Returns the defects linked to the test instance in Quality Center as JSON
     * 
     * @param testID the id of the test instance
     * @return the linked defects
     */
    @GET
    @Path ("{id}/internal/linkedDefects")
    @Produces ("application/json")
    public Response getHPLinkedDefects(@PathParam("id") final String testID) {
        return getHPLinkedDefects(testID, domainName, projectName, "test-instance"); //$NON-NLS-1$
    }

    /**
     * Returns instance data used to populate a creation factory when authoring a change request in HP Quality Center which
     * makes a link back to this test instance details.
     * @param id
     * @return a populated ChangeRequest
     */
    @GET
    @Path("{id}/internal/getPrefillData")
    @Produces ({ "application/rdf+xml", "application/xml", "application/json" })
    public Response getPrefillData(@PathParam ("id") final String id) throws RESTException, URISyntaxException, IOException, JAXBException {
        final HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
        ProjectContext context = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
        
        final TestExecutionRecord ter = getHPQCOSLCManager().getTestInstance(context, id);

        ChangeRequest newCr = new ChangeRequest();
        
        // When prefill is skipped, the change request goes back with no title or description.
        if (!isSkipPrefill("com.ibm.oslc.qm.adapter.hpqc.skipTestInstancePrefill")) { //$NON-NLS-1$
            // These already hold escaped HTML, or plain labels, from getLinkHTML. They are added
            // as they are and not escaped again.
            String runsTestCase = getLinkHTML(ter.getRunsTestCase());
            String foundInTestSet = getLinkHTML(ter.getTestSet());

            // Every missing field shows as "None". The linked test case and test set are the
            // exception; getLinkHTML returns an empty string for them.
            String cycle = ter.getCycle() == null ? "None" : ter.getCycle(); //$NON-NLS-1$
            String status = ter.getStatus() == null ? "None" : ter.getStatus(); //$NON-NLS-1$
            String responsibleTester = "None"; //$NON-NLS-1$
            if (ter.getContributor() != null) {
                responsibleTester = ter.getContributor().getName();
            }
            // Dates use the server's default locale and time zone, with MEDIUM date and time
            // style. They need no escaping because the formatter adds no markup characters.
            String executionDate = ter.getExecutionDate() == null ? "None" : DateFormat //$NON-NLS-1$
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
                    ter.getExecutionDate());

            String testType = ter.getSubType() == null ? "None" : ter.getSubType(); //$NON-NLS-1$
            String testOrder = ter.getTestOrder() == null ? "None" : ter.getTestOrder(); //$NON-NLS-1$
            String tester = "None"; //$NON-NLS-1$
            if (ter.getActualTester() != null) {
                tester = ter.getActualTester().getName();
            }
            String lastUpdated = ter.getModified() == null ? "None" : DateFormat //$NON-NLS-1$
                .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
                        ter.getModified());

            // The title prefix can be set under the given key, with the built-in English text as
            // default. The identifier and title are appended, as in "Blocks HPQC test instance:
            // 12: Login flow".
            String newCrTitle = getPrefillTitle("com.ibm.oslc.qm.adapter.hpqc.testInstanceBlockedByDefectTitle", "Blocks HPQC test instance: ") + ter.getIdentifier() + ": " + ter.getTitle(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String newCrDescription = "<strong>HP Quality Center test instance details:</strong> <br/>"
                    + "============================================================================<br/>" //$NON-NLS-1$
                    + "Runs Test Case: " //$NON-NLS-1$
                    + runsTestCase
                    + "<br/>" //$NON-NLS-1$
                    + "Found in Test Set: " //$NON-NLS-1$
                    + foundInTestSet
                    + "<br/>" //$NON-NLS-1$
                    + "Cycle: " //$NON-NLS-1$
                    + StringEscapeUtils.escapeHtml(cycle)
                    + "<br/>" //$NON-NLS-1$
                    + "Status: " //$NON-NLS-1$
                    + StringEscapeUtils.escapeHtml(status)
                    + "<br/>" //$NON-NLS-1$
                    + "Responsible Tester: " //$NON-NLS-1$
                    + StringEscapeUtils.escapeHtml(responsibleTester)
                    + "<br/>" //$NON-NLS-1$
                    + "Execution Date: " //$NON-NLS-1$
                    + executionDate
                    + "<br/>" //$NON-NLS-1$
                    + "Test Type: " //$NON-NLS-1$
                    + StringEscapeUtils.escapeHtml(testType)
                    + "<br/>" //$NON-NLS-1$
                    + "Test Order: " //$NON-NLS-1$
                    + StringEscapeUtils.escapeHtml(testOrder)
                    + "<br/>" //$NON-NLS-1$
                    + "Tester: " //$NON-NLS-1$
                    + StringEscapeUtils.escapeHtml(tester)
                    + "<br/>" //$NON-NLS-1$
                    + "Last Updated: " //$NON-NLS-1$
                    + lastUpdated
                    + "<br/>" //$NON-NLS-1$
                    + "============================================================================<br/><br/>"; //$NON-NLS-1$
            
            if (!supportsRichText()) {
                // For plain-text targets the markup is stripped and "<br/>" becomes a newline.
                // Unescaping then turns escaped values back into their literal text, so "&amp;"
                // shows as "&". The replaceAll patterns contain no regex metacharacters, so they
                // match literally.
                newCrDescription = StringEscapeUtils.unescapeHtml(newCrDescription.replaceAll("<strong>", "") //$NON-NLS-1$ //$NON-NLS-2$
                        .replaceAll("</strong>", "") //$NON-NLS-1$ //$NON-NLS-2$
                        .replaceAll("<br/>", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            newCr.setDescription(newCrDescription);
            newCr.setTitle(newCrTitle);
        }
        
        // The prefilled change request is returned with no about URI of its own.
        newCr.setAbout(null);
        return Response.ok(newCr).build();
    }
    
    /**
     * Returns the audits of the test instance.
     * 
     * @param id the id of the test instance.
     * @return the audits of the test instance.
     * @throws RESTException 
     * @throws ServiceException 
     * @throws IOException 
     */
    @GET
    @Path ("{id}/audits")
    @Produces (value = { "application/rdf+xml", "application/xml" })
	public Response getAudits(@PathParam ("id") final String id)
	        throws RESTException, ServiceException, ServerException, URISyntaxException,
	        IOException {

        // The context is built directly from the path values here, not obtained through
        // getCaseProjectContext as in the other routes.
        final ProjectContext context = new ProjectContext(domainName, projectName);
        return getAudits(context, "test-instance", id); //$NON-NLS-1$
	}

    /**
     * Returns a single audit of the test instance.
     * 
     * @param id the id of the test instance.
     * @param auditId the id of the audit.
     * @return the audit of the test instance.
     * @throws RESTException 
     * @throws ServiceException 
     * @throws IOException 
     */
    @GET
    @Path("{id}/audits/{auditId}")
    @Produces(value = { "application/rdf+xml", "application/xml" })
	public Response getAudit(@PathParam("id") final String id, @PathParam("auditId") final String auditId)
	        throws RESTException, ServiceException, ServerException, URISyntaxException,
	        IOException {

        final ProjectContext context = new ProjectContext(domainName, projectName);
        return getAudit(context, "test-instance", id, auditId); //$NON-NLS-1$
	}

    /**
     * Surround the link label with an HTML link
     * @param link
     * @return the equivalent HTML link, for ex <a href="url">label</a>, or just the label
     */
    private String getLinkHTML(Link link) {
        // A missing link gives an empty string, not "None", so the description line shows a blank
        // value.
        if (link == null) {
            return ""; //$NON-NLS-1$
        }
        if (supportsRichText()) {
            // The href and the label are both HTML-escaped, so quotes in the URL cannot end the
            // attribute early. The output keeps a space before the closing tag, for example "<a
            // href=\"u\">Login </a>".
            return "<a href=\"" + StringEscapeUtils.escapeHtml(String.valueOf(link.getValue())) + "\">" //$NON-NLS-1$ //$NON-NLS-2$
                    + StringEscapeUtils.escapeHtml(link.getLabel()) + " </a>"; //$NON-NLS-1$
        } 
        // Plain-text targets get the raw label without escaping. It goes through unescapeHtml
        // later along with the rest of the description.
        return link.getLabel();
    }


}
