/*
 * Serves test runs and their run steps as a JAX-RS resource whose path carries the domain and
 * project. Every endpoint first turns the injected domain and project names into a ProjectContext
 * via HPQCOSLCManager, then delegates the fetch, update or link work to that manager. The same
 * paths answer several media types: OSLC RDF/XML/JSON resources, compact documents for link
 * previews, HTML landing and preview pages rendered through Viewable JSPs, and JSON lists for
 * internal UI calls. The affected-by endpoints also keep the change-management side in step
 * through a CMClientManager built from the caller's request.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.QueryResponse;
import com.ibm.oslc.qm.adapter.hpqc.client.CMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.RunStep;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.RunStepViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.TestRunViewModel;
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
import org.eclipse.lyo.oslc4j.core.model.OslcMediaType;
import org.eclipse.lyo.oslc4j.core.model.Preview;

/**
 * Registers the resource with OSLC4J under the test-set service type; the class-level path holds
 * the two template variables bound to the fields below.
 */
@OslcService( "https://jazz.net/ns/hpqm#test-set" )
@Path(
    "/domains/{domainName}/projects/{projectName}/testRuns" )
public class TestRunsService extends ServiceBase implements IHPConstants
{
    /**
     * A single shared logger; debug output is guarded with isDebugEnabled so the concatenated
     * messages are built only when debug logging is on.
     */
    private static Logger LOGGER = Logger.getLogger(TestRunsService.class);

    /**
     * Injected by JAX-RS from the path on each request; every endpoint combines it with
     * projectName to resolve the ProjectContext it works in.
     */
    @PathParam("domainName")
    private String domainName;
    @PathParam("projectName")
    private String projectName;

    /****************************************
     * RESOURCE: TEST RUNS
     ****************************************/

    @GET
    @Produces(
        { 
        // Serves the full list of runs in the project as an OSLC resource collection; HTML is not
        // produced here.
        OslcMediaType.APPLICATION_RDF_XML,
        OslcMediaType.APPLICATION_XML, 
        OslcMediaType.APPLICATION_JSON })
    public Response getAllTestRuns() throws RESTException, ServerException, URISyntaxException,
                                    ServletException, IOException
    {
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug("getAllTestRuns()");
        }

        // The context is resolved first because every manager call below needs it to pick the HP
        // domain and project.
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );

        List<TestResult> testResultList = manager.getAllTestRuns(pContext);
        // The anonymous GenericEntity subclass keeps the List<TestResult> element type at runtime
        // so the entity provider can pick a serializer for the list.
        return Response.ok( new GenericEntity<List<TestResult>>( testResultList ) { } ).build();
    }
    
    @GET
    @Path("{id}")
    @Produces(
        { 
        // Shares the {id} path with the HTML landing page and the compact endpoint; JAX-RS chooses
        // among them by the request's Accept header.
        OslcMediaType.APPLICATION_RDF_XML,
        OslcMediaType.APPLICATION_XML, 
        OslcMediaType.APPLICATION_JSON })
    public Response getTestRun( @PathParam("id") final String id)
                                                                 throws RESTException,
                                                                 ServerException,
                                                                 URISyntaxException,
                                                                 ServletException, IOException
    {
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug("getTestRun()");
        }

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );

        // Unlike the landing page and compact endpoints, this passes a third argument of true to
        // getTestRun.
        TestResult result = getHPQCOSLCManager()
                .getTestRun( pContext, id, true);
        return Response.ok( result ).build();
    }

    /**
     * Updates the test run {id}.
     * 
     * @param id
     * @param testRun
     * @return
     * @throws RESTException
     */
    @PUT
    @Path( "{id}" )
    @Consumes( { OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML, OslcMediaType.APPLICATION_JSON } )
    public Response updateTestRun( @PathParam( "id" ) String id, TestResult testRun ) throws RESTException
    {
        // Replaces the run's fields with the deserialized body through the manager and answers 200
        // with no entity.
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug("updateTestRun(" + id +")");
        }

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext( domainName, projectName );
        manager.updateTestRun( context, id, testRun );
        return Response.ok().build();
    }


    /**
     * Renders the HTML landing page for a run; a 404 from the fetch becomes a not-found page,
     * while other web errors fall through to the outer handler.
     */
    @GET
    @Path( "{id}" )
    @Produces( { "text/html" } )
    public Response getTestRunLandingPage( @PathParam( "id" ) String id ) throws RESTException,
                                                URISyntaxException,
                                                IOException,
                                                ServletException,
                                                ServerException
    {
        // The outer try covers context and project lookup as well, so a failure to resolve the
        // project is also turned into a page by handleGetProjectExecption.
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );
            try
            {
                Project project = manager.getProject( pContext );
                TestResult result = getHPQCOSLCManager()
                        .getTestRun( pContext, id );
                TestRunViewModel viewModel = new TestRunViewModel( result );
                // The page title is "identifier: title", for example "42: Login smoke".
                initProjectContextViewModel(viewModel, pContext, result.getIdentifier() + ": " + result.getTitle());
                viewModel.setProject( project );
                viewModel.setCmServiceURI( getCmServiceURI(pContext) );
                // Marks the execution navigation link as the active one and scopes the page's
                // search box to test runs.
                viewModel.getExecutionLink().setSelected(true);
                viewModel.setSearchScope("testRuns");
    
                // The HP link is built from the configured server URL and the run identifier; new
                // URI throws URISyntaxException if the result is not a valid URI, and that
                // propagates out of the method.
                String hpURL = manager.getHPQCTestRunURL( pContext, HPConfiguration
                        .getInstance().getHPServerURL(), result.getIdentifier() );
                //Set the HP URL in the TestResult so that it shows up under 'Links'
                result.setTDURL(new URI(hpURL));
                // The TDURL is set on the result before the view is rendered, so the JSP sees it
                // when it lists links.
                viewModel.setHPServerUrl( hpURL );
                return new Viewable( "/testRuns/testRun.jsp", viewModel ).getResponse( httpRequest,
                                                                                       httpResponse );
            }
            catch ( WebApplicationException e )
            {
                // Only a 404 is answered here with the not-found page carrying a localized message
                // that includes the run id; any other status is rethrown to the outer catch.
                if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
                    ErrorViewModel model = new ErrorViewModel();
                    initProjectContextViewModel(model, pContext, id);
                    model.getExecutionLink().setSelected(true);
                    String message = MessageFormat.format(Messages.getString("TestRunsService.ErrorFetchingRunWithID"), id); //$NON-NLS-1$
                    model.setMessage(message);
                    model.setSearchScope("testRuns");
                    Viewable landingPage = new Viewable("/notFound.jsp", model);
                    return landingPage.getResponse(httpRequest, httpResponse);
                }
                throw e;
            }	
        }
        catch ( WebApplicationException e )
        {
            // Reached for errors from context or project lookup and for non-404 errors rethrown by
            // the inner handler.
            return handleGetProjectExecption( e, domainName, projectName );
        }
    }

    /****************************************
     * RESOURCE: RUN STEPS
     ****************************************/

    @GET
    @Path( "{testRunId}/runSteps/{id}" )
    @Produces( { "text/html" } )
    public Response getRunStepLandingPage( @PathParam( "id" ) String id,
                                           @PathParam( "testRunId" ) String runId ) throws RESTException, ServerException, URISyntaxException, ServletException, IOException, JAXBException
    {
        // The context is resolved outside the try, so failures there propagate rather than
        // producing the not-found page.
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );
        try
        {
            Project project = getHPQCOSLCManager().getProject(pContext);
            // The step is loaded with the flag false, the same value the compact and preview
            // endpoints pass, while the RDF endpoint passes true.
            RunStep runStep = getHPQCOSLCManager().getRunStep( pContext, id, runId, false );
            // Labels for the step's test case and parent run links are filled in before the view
            // model wraps the step, so the page shows titles instead of bare links.
            fetchRunStepLinkLabels(pContext, runStep);
            RunStepViewModel rsViewModel = new RunStepViewModel( runStep );
            initProjectContextViewModel(rsViewModel, pContext, runStep.getIdentifier() + ": " + runStep.getTitle());
            rsViewModel.setProject( project );
            rsViewModel.getExecutionLink().setSelected(true);
            // Run steps have no HP link of their own here; the URL points at the parent run, taken
            // from the step's parent ID.
            String hpURL = manager.getHPQCTestRunURL( pContext, HPConfiguration
                    .getInstance().getHPServerURL(), runStep.getParentID() );
            //Set the HP URL in the RunStep so that it shows up under 'Links'
            runStep.setTDURL(new URI(hpURL));
            rsViewModel.setHPServerUrl( hpURL );


            return new Viewable( "/runSteps/runStep.jsp", rsViewModel ).getResponse( httpRequest,
                                                                                     httpResponse );
        }
        catch ( WebApplicationException e )
        {
        	// Every WebApplicationException, whatever its status, ends in the not-found page
        	// below; a non-404 status only adds a debug log line first.
        	if (Response.Status.NOT_FOUND.getStatusCode() != e.getResponse().getStatus()) {
        		if ( LOGGER.isDebugEnabled() )
        		{
        			LOGGER.debug("getRunStepLandingPage(" + domainName + ", " + projectName + ", Step: " + id + ", Run: " + runId + ")");
        		}
        	}
            ErrorViewModel model = new ErrorViewModel();
            initProjectContextViewModel(model, pContext, id);
            model.getExecutionLink().setSelected(true);
            // The localized message is formatted with the step id as the first argument and the
            // run id as the second.
            String message = MessageFormat.format(Messages.getString("TestRunsService.ErrorFetchingRunStepWithID"), id, runId); //$NON-NLS-1$
            model.setMessage(message);
            model.setSearchScope("runSteps");
            Viewable landingPage = new Viewable("/notFound.jsp", model);
            return landingPage.getResponse(httpRequest, httpResponse);
        }
    }

    /**
     * Fetches the step's linked test case and its parent run, then copies their titles onto the
     * step's existing link objects as labels; when either fetch returns null that label is left as
     * it was.
     */
    private void fetchRunStepLinkLabels(ProjectContext pContext, RunStep runStep) throws RESTException, JAXBException, URISyntaxException, IOException {
        //Fill in the link labels from the linked test case and the parent run
        TestCase runsTestCase = getHPQCOSLCManager().getTestCase(pContext, runStep.getTestCaseID(), false);
        TestResult parentRun = getHPQCOSLCManager().getTestRun(pContext, runStep.getParentID());
        if (runsTestCase != null) {
            runStep.getRunsTestCase().setLabel(runsTestCase.getTitle());
        }
        if (parentRun != null) {
            runStep.getTestRun().setLabel(parentRun.getTitle());
        }
    }

    /**
     * Retrieve the run step with the id {id} in the test run {testRunId}
     * @return
     * @throws RESTException
     * @throws ServerException
     * @throws URISyntaxException
     * @throws ServletException
     * @throws IOException
     */
    @GET
    @Path( "{testRunId}/runSteps/{id}" )
    @Produces( { OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML, OslcMediaType.APPLICATION_JSON } )
    public Response getRunStep( @PathParam( "id" ) String id, @PathParam( "testRunId" ) String runId )
                                                              throws RESTException,
                                                              ServerException,
                                                              URISyntaxException,
                                                              ServletException, IOException
    {
        // Same path as the HTML landing page; this variant answers OSLC RDF, XML or JSON with the
        // step itself.
        if ( LOGGER.isDebugEnabled() )
        {
            LOGGER.debug("getRunStep()");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );

        RunStep result = getHPQCOSLCManager().getRunStep( pContext, id, runId, true );
        return Response.ok( result ).build();
    }

    @GET
    @Path( "{testRunId}/runSteps/{id}" )
    @Produces( { OslcMediaType.APPLICATION_X_OSLC_COMPACT_XML, OslcMediaType.APPLICATION_X_OSLC_COMPACT_JSON } )
    public Response getRunStepCompact(
                                       @PathParam( "id" ) final String id,
                                       @PathParam( "testRunId" ) final String runId )
                                                                                   throws URISyntaxException,
                                                                                   RESTException,
                                                                                   ServletException,
                                                                                   IOException,
                                                                                   ServerException,
                                                                                   JAXBException
    {
        // Builds the OSLC compact form of a run step used for link hover previews; a null step is
        // answered with 404.
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );

        RunStep runStep = getHPQCOSLCManager().getRunStep( pContext, id, runId, false );

        if ( runStep != null )
        {
            Compact compact = new Compact();
            compact.setAbout( runStep.getAbout() );

            // The title is "identifier: title" escaped as an XML literal, so a title such as "a<b"
            // becomes "a&lt;b".
            String unescapedTitle = runStep.getIdentifier() + ": " + runStep.getTitle();
            String titleXmlLiteral = StringEscapeUtils.escapeXml( unescapedTitle );
            compact.setTitle( titleXmlLiteral );
            // The icon path is taken one level above the base URI and normalized; for a base path
            // of /ctx/services/ it resolves to /ctx/theme/hpqc-icons/test-result_obj.gif.
            compact.setIcon( uriInfo.getBaseUriBuilder().path( "..").path("theme/hpqc-icons/test-result_obj.gif").build().normalize() );

            Preview smallPreview = new Preview();
            UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            // Appending "smallPreview" to the current absolute path targets the run-step
            // smallPreview endpoint defined below, which renders the HTML preview.
            URI smallPreviewUri = ub.path( "smallPreview" ).build();
            smallPreview.setHintWidth( "500px" );
            smallPreview.setHintHeight( "250px" );
            smallPreview.setDocument( smallPreviewUri );
            compact.setSmallPreview( smallPreview );

            return Response.ok( compact ).build();
        }
        else
        {
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }
    }

    @GET
    @Path( "{testRunId}/runSteps/{id}/smallPreview" )
    @Produces( { "text/html" } )
    public Response getRunStepSmallPreview(
                                            @PathParam( "id" ) String id,
                                            @PathParam( "testRunId" ) String runId )
                                                                               throws ServerException,
                                                                               URISyntaxException,
                                                                               ServletException,
                                                                               IOException,
                                                                               RESTException,
                                                                               JAXBException
    {
        // Renders the small HTML preview of a step; only the base view model is initialized, so no
        // project, page title or HP URL is set, unlike the landing page.
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );

            RunStep runStep = getHPQCOSLCManager().getRunStep( pContext, id, runId, false );
            fetchRunStepLinkLabels(pContext, runStep);
            RunStepViewModel viewModel = new RunStepViewModel( runStep );
            initViewModelBase(viewModel);
            return new Viewable( "/runSteps/smallPreview.jsp", viewModel ).getResponse( httpRequest,
                                                                                        httpResponse );
        }
        catch ( WebApplicationException e )
        {
            return handleGetProjectExecption( e, domainName, projectName );
        }
    }
    
    @GET
    @Path("{testRunId}/runSteps/{id}/internal/linkedDefects")
    @Produces({ "application/json" })
    public Response getRunStepHPLinkedDefects( @PathParam("id") String id,
                                               @PathParam("testRunId") String runId ) {
        // Delegates to the shared helper with the "run-step" type; the run id from the path is not
        // passed on.
        return getHPLinkedDefects(id, domainName, projectName, "run-step");
    }

    /**
     * Retrieves the run steps of the test run {id}.
     * @param id
     * @return
     */
    @GET
    @Path("{id}/internal/steps")
    @Produces({ "application/json" })
    public Response getRunSteps( @PathParam( "id" ) String id)
    {
        // Answers a JSON array of {uri, label} entries, with labels as "identifier: title"; a null
        // step list gives an empty array.
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext( domainName, projectName );

            JSONArray response = new JSONArray();
            List<RunStep> steps = manager.getRunStepsForTestRun(context, id);
            if (steps != null) {
                for (RunStep qmResource : steps) {
                    JSONObject o = new JSONObject();
                    o.put("uri",qmResource.getAbout().toString());
                    o.put("label",qmResource.getIdentifier() + ": " + qmResource.getTitle());
                    response.put(o);
                }
            }
            return Response.ok(response.write()).build();
        }
        catch ( WebApplicationException e )
        {
             // The message names the step owner as "domain/project" plus the run id before the
             // shared handler builds the error response.
             String message = MessageFormat.format(Messages.getString("TestRunsService.CouldNotGetTestRunSteps"), (domainName + "/" + projectName), id); //$NON-NLS-1$
             return handleWebApplicationException(message, e);
        }
        catch ( UnauthorizedException e )
        {
            // Rethrown so it is not caught by the generic handler below and turned into a 500.
            throw e;
        }
        catch ( Exception e )
        {
             String message = MessageFormat.format(Messages.getString("TestRunsService.CouldNotGetTestRunSteps"), (domainName + "/" + projectName), id); //$NON-NLS-1$
             // Any other failure becomes a 500 plain-text body: the localized message, a space,
             // then the exception's own message.
             return Response.status( Response.Status.INTERNAL_SERVER_ERROR ).type( "text/plain" ).entity( message + " " + e.getMessage() ).build(); //$NON-NLS-1$
        }
    }

    /**
     * Compact form of a run, built the same way as the run-step compact: escaped "identifier:
     * title", icon, and a 500x250 preview hint pointing at {id}/smallPreview.
     */
    @GET
    @Path( "{id}" )
    @Produces(
        { 
        OslcMediaType.APPLICATION_X_OSLC_COMPACT_XML,
        OslcMediaType.APPLICATION_X_OSLC_COMPACT_JSON } )
    public Response getCompact(
                                       @PathParam( "id" ) final String id )
        throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException
    {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );
    	
        // A null run is answered with 404 below instead of an empty compact document.
        TestResult result = getHPQCOSLCManager().getTestRun( pContext, id );

        if ( result != null )
        {
            Compact compact = new Compact();
            compact.setAbout( result.getAbout() );

            String unescapedTitle = result.getIdentifier() + ": " + result.getTitle();
            String titleXmlLiteral = StringEscapeUtils.escapeXml( unescapedTitle );
            compact.setTitle( titleXmlLiteral );
            compact.setIcon( uriInfo.getBaseUriBuilder().path("..").path("theme/hpqc-icons/test-result_obj.gif").build().normalize() );

            Preview smallPreview = new Preview();
            UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            URI smallPreviewUri = ub.path( "smallPreview" ).build();
            smallPreview.setHintWidth( "500px" );
            smallPreview.setHintHeight( "250px" );
            smallPreview.setDocument( smallPreviewUri );
            compact.setSmallPreview( smallPreview );

            return Response.ok( compact ).build();
        }
        else
        {
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }
    }

    /**
     * Small HTML preview of a run; any WebApplicationException, including a 404, is passed to
     * handleGetProjectExecption.
     */
    @GET
    @Path( "{id}/smallPreview" )
    @Produces( { "text/html" } )
    public Response getTestRunSmallPreview( @PathParam( "id" ) String id ) throws ServerException,
                                                                URISyntaxException,
                                                                ServletException,
                                                                IOException,
                                                                RESTException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext( domainName, projectName );

            TestResult result = getHPQCOSLCManager().getTestRun( pContext, id );
            TestRunViewModel viewModel = new TestRunViewModel( result );
            initViewModelBase(viewModel);
            return new Viewable( "/testRuns/smallPreview.jsp", viewModel ).getResponse( httpRequest,
                                                                                        httpResponse );
        }
        catch ( WebApplicationException e )
        {
            return handleGetProjectExecption( e, domainName, projectName );
        }
    }

    /**
     * Returns the run's affected-by change requests as a JSON array of {uri, label}, where the
     * label is the defect title alone, without the identifier prefix the other lists use.
     */
    @GET
    @Path( "{id}/internal/affectedBy" )
    public Response getBlockedByLinks( @PathParam("id") String id) throws RESTException, JAXBException, URISyntaxException, JSONException {
    	HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        List<ChangeRequest> defects = getHPQCOSLCManager().getAffectedByLinksForTestRun(pContext, id );
        JSONArray response = new JSONArray();
        for (ChangeRequest defect : defects) {
            JSONObject o = new JSONObject();
            o.put("uri",defect.getAbout().toString());
            o.put("label",defect.getTitle());
            response.add(o);

        }
        return Response.ok( response.write() ).build();
    }

    /**
     * Pages through recent runs; startIndex defaults to 1 and pageSize to -1, and both are passed
     * to the manager unchanged.
     */
    @GET
    @Path( "internal/recentRuns" )
    @Produces(
        { OslcMediaType.APPLICATION_JSON } )
    public Response getRecentRuns( 
    		@QueryParam( "startIndex" ) @DefaultValue( "1" ) int startIndex,
            @QueryParam( "pageSize" ) @DefaultValue( "-1" ) int pageSize)
        		throws RESTException, JSONException, URISyntaxException, IOException
    {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContent = manager.getCaseProjectContext( domainName, projectName );
        // The response is an object with totalCount from the query and a results array whose
        // entries carry uri, label ("identifier: title"), title and id.
        QueryResponse<TestResult> queryResponse = manager.getRecentTestRuns( pContent, startIndex, pageSize );

        JSONObject response = new JSONObject();
        response.put("totalCount", queryResponse.getTotalResults());
        JSONArray defects = new JSONArray();
        response.put("results", defects);

        for ( TestResult run : queryResponse.getResources() )
        {
            JSONObject o = new JSONObject();
            String label = run.getIdentifier() + ": " + run.getTitle(); //$NON-NLS-1$
            o.put( "uri", run.getAbout().toString() );
            o.put( "label", label );
            o.put( "title", run.getTitle() );
            o.put( "id", run.getIdentifier() );
            defects.add(o);
        }

        return Response.ok( response.write() ).build();
    }

    @GET
    @Path( "internal/myRuns" )
    @Produces(
        { OslcMediaType.APPLICATION_JSON } )
    public Response getMyRuns() throws RESTException, JSONException, UnsupportedEncodingException
    {
        // Lists the runs the manager returns as the caller's own, as a JSON array of {uri, label}.
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContent = manager.getCaseProjectContext( domainName, projectName );
        List<TestResult> testRuns = manager.getMyTestRuns( pContent );
        JSONArray response = new JSONArray();
        for ( TestResult testRun : testRuns )
        {
            JSONObject o = new JSONObject();
            o.put("uri", testRun.getAbout().toString() );
            String label = testRun.getIdentifier() + ": " + testRun.getTitle(); //$NON-NLS-1$
            o.put("label", label );
            response.add(o);
        }
        return Response.ok( response.write() ).build();
    }


    /**
     * getPrefillData
     * Used to pre-fill data for change requests.
     * @param id
     * @return A Defect (CR) with pre-filled defect details.
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    @GET
    @Path( "{id}/internal/getPrefillData" )
    @Produces({ OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML, OslcMediaType.APPLICATION_JSON })
    public Response getPrefillData( @PathParam("id") String id)
            throws RESTException, URISyntaxException, IOException {
        // Builds an unsaved change request whose title and description summarize the run, for use
        // as prefill data when filing a defect from it.
        HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
        ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
        TestResult testResult = hpqcOSLCManager.getTestRun(pContext, id);
        ChangeRequest cr = new ChangeRequest();
        //Prefill title and description unless disabled by the property
        if (!isSkipPrefill("com.ibm.oslc.qm.adapter.hpqc.skipTestRunPrefill")) {
            String testInstance = testResult.getProducedByTestExecutionRecord().getIdentifier() + ":" + testResult.getProducedByTestExecutionRecord().getTitle();
            // Each optional run field that is null is shown as "None", so the description always
            // has every row.
            String status = testResult.getStatus() == null ? "None" : testResult.getStatus();
            String tester = testResult.getContributor() == null ? "None" : testResult.getContributor().getName();
            // The date uses MEDIUM date and time styles in the JVM's default locale.
            String executionDate = testResult.getExecutionDate() == null ? "None" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(testResult.getExecutionDate());
            String os = testResult.getOsName() == null ? "None" : testResult.getOsName();
            String osServicePack = testResult.getOsServicePack() == null ? "None" : testResult.getOsServicePack();
            String osBuild = testResult.getOsBuild() == null ? "None" : testResult.getOsBuild();
            String osConfig = testResult.getOsConfig() == null ? "None" : testResult.getOsConfig();
            String runType = testResult.getSubType() == null ? "None" : testResult.getSubType();
            // The prefix comes from getPrefillTitle with the property key and a default; with the
            // default, run 12 titled "Login" gives "Found during HPQC test run: 12:Login".
            String title = getPrefillTitle("com.ibm.oslc.qm.adapter.hpqc.testRunAffectedByDefectTitle", "Found during HPQC test run: ") + testResult.getIdentifier() + ":" + testResult.getTitle();

            // Every value is HTML-escaped before it goes into the rich-text description, so a
            // status "A&B" is written as "A&amp;B".
            String description = "<strong>HP Quality Center test run details:</strong> <br/>"
                    + "============================================================================<br/>"
                    + "Test Instance: " + StringEscapeUtils.escapeHtml(testInstance) + "<br/>"
                    + "Status: " + StringEscapeUtils.escapeHtml(status) + "<br/>"
                    + "Tester: " + StringEscapeUtils.escapeHtml(tester) + "<br/>"
                    + "Execution Date: " + StringEscapeUtils.escapeHtml(executionDate) + "<br/>"
                    + "Operating System: " + StringEscapeUtils.escapeHtml(os) + "<br/>"
                    + "OS Service Pack: " + StringEscapeUtils.escapeHtml(osServicePack) + "<br/>"
                    + "OS Build: " + StringEscapeUtils.escapeHtml(osBuild) + "<br/>"
                    + "OS Configuration: " + StringEscapeUtils.escapeHtml(osConfig) + "<br/>"
                    + "Run Type: " + StringEscapeUtils.escapeHtml(runType) + "<br/>"
                    + "============================================================================<br/><br/>";
            // For plain-text targets the strong tags are dropped, each <br/> becomes a newline,
            // and entities are unescaped, so "A&amp;B" reads "A&B" again.
            if (!supportsRichText()) {
               description = StringEscapeUtils.unescapeHtml(description.replaceAll("<strong>", "").replaceAll("</strong>", "").replaceAll("<br/>", "\n"));
            }
            cr.setDescription(description);
            cr.setTitle(title);
        }

        // The about URI is cleared so the returned change request carries no resource identity.
        cr.setAbout(null);
        return Response.ok(cr).build();
    }

    /**
     * This service adds links to change requests to a specific test run
     * @param id: Uses the project specific identifier
     * @param changeRequests: An array of Change Request ids (uri, label).
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws ServerException
     * @throws JSONException
     */
    @POST
    @Path( "{id}/internal/addAffectedBy" )
    public Response addAffectedByLinks( @PathParam( "id" ) String id,
	    					  @FormParam("changeRequests") String changeRequests,
	    					  @Context HttpServletRequest httpRequest)
			throws MalformedURLException, IOException, ServerException, JSONException
	{
		// A missing form field is rejected with 400 before any remote call is made.
		if (changeRequests == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// The client acts on the change-management server with the credentials of the incoming
		// request; an OAuth redirect is answered with 403 and the authorization URL in a header.
		CMClientManager cmClient = new CMClientManager( httpRequest );
		JSONObject jsonResponse = new JSONObject();
		try {
	    	HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
			ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext( domainName, projectName );
        	TestResult testResult = hpqcOSLCManager.getTestRun(pContext, id);
			// The form value must be a JSON array of objects with "rdf:resource" and "oslc:label";
			// a JSONException from parsing or from reading either key leads to the 400 response
			// below.
			JSONArray a = new JSONArray(changeRequests);
			List<HPLink> links = new ArrayList<HPLink>();
			for (int i=0; i<a.length(); i++) {
				JSONObject requirementRef = a.getJSONObject(i);
				String URL = requirementRef.getString("rdf:resource");
				String label = requirementRef.getString("oslc:label");
				// A failed backlink is logged and reported under "warn", but the HP link is still
				// added; since put replaces the key, with two failures only the last warning
				// remains.
				try {
					cmClient.createAffectedByBacklink(URL, testResult);
				} catch (RESTException e) {
					String warning = MessageFormat.format(Messages.getString("OslcClientManager.FailedToAddBacklink"), e.getReturnCode()); //$NON-NLS-1$
					LOGGER.warn(warning, e);
                    jsonResponse.put("warn", warning);
				}
				HPLink link = new HPLink();
				link.setLabel(label);
				link.setResource(URL);
				link.setType("affectedByChangeRequest");
				links.add(link);
			}
			// All HP links are created in one call after the loop, so an exception raised inside
			// the loop means none of them are created in HP.
			hpqcOSLCManager.createAffectByLinks(pContext, id, links);
		} catch (JSONException e) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		} catch ( OAuthRedirectException e ) {
			return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
		} catch ( ClientWebException e ) { 
			ClientResponse response = e.getResponse();
			return Response.status(Response.Status.CONFLICT).entity(response.getStatusCode() + "\n" + response.getEntity(String.class)).build();
		} catch ( UnauthorizedException e ) {
		    throw e;
		} catch ( Exception e ) {
			// Any other failure yields a 500 with an empty body.
			e.printStackTrace();
			return Response.serverError().build();
		} 
		// On success the body is the JSON object, holding "warn" if a backlink failed and
		// otherwise empty.
		return Response.ok( jsonResponse.write() ).build();
	}

    /**
     * Remove an existing affects link.
     * 
     * @param id - HP Resource ID
     * @param changeRequestUri URI to change request to remove
     * @return response.
     * @throws MalformedURLException
     * @throws IOException
     * @throws ServerException
     */
    @POST
    @Path( "{id}/internal/removeAffectedBy" )
    public Response removeAffectedByLink( @PathParam( "id" ) String id,
                                       @FormParam( "changeRequest" ) String changeRequestUri,
                                       @Context HttpServletRequest httpRequest) throws MalformedURLException,
                                       											IOException,
                                       											ServerException {
        // The change request URI is required; without it the request is rejected with 400 and
        // nothing is touched.
        if ( changeRequestUri == null ) {
            return Response.status( Response.Status.BAD_REQUEST ).build();
        } 
        CMClientManager cmClient = new CMClientManager( httpRequest );
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // The run's URI identifies which backlink to remove on the change-management side.
            String testRunUri = manager.getTestRunURL(pContext, id);
            // The remote backlink is removed first; if that throws, the catches below return
            // before the HP link is removed.
            cmClient.removeAffectedByBacklink(changeRequestUri, testRunUri);
            HPLink link = new HPLink();
            link.setResource(changeRequestUri);
            link.setType("affectedByChangeRequest");
            // The link is matched by resource and type only; no label is set.
            manager.removeAffectedByLink(pContext, id, link);
        } catch ( OAuthRedirectException e ) {
            return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch ( ClientWebException e ) {
            ClientResponse response = e.getResponse();
            return Response.status(Response.Status.CONFLICT)
                    .entity(response.getStatusCode() + "\n" + response.getEntity(String.class)).build();
        } catch ( UnauthorizedException e ) {
            throw e;
        } catch ( Exception e ) {
            String message = MessageFormat.format(Messages.getString("TestRunsService.FailedToRemoveAffectedByForRun"), id); //$NON-NLS-1$
            LOGGER.error(message, e);
            return Response.serverError().build();
        }
        // Success returns 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Retrieves the defects linked in HP to the test run {id}
     * @param id
     * @return
     */
    @GET
    @Path("{id}/internal/linkedDefects")
    @Produces({ "application/json" })
    public Response getHPLinkedDefects( @PathParam("id") String id) {
        // Delegates to the shared helper with the "run" type used for test runs.
        return getHPLinkedDefects(id, domainName, projectName, "run");
    }

    /**
     * Retrieves permission (for autocompletion) information from HP
     * @return
     */
    @GET
    @Path("internal/permissions")
    @Produces({ "application/json" })
    public Response getPermissions() throws JSONException {
        // Permissions are read for the TEST_RUNS type, for autocompletion in the UI.
        return getPermissions(domainName, projectName, HPQCManager.Type.TEST_RUNS);
    }

    @GET
    @Path( "{id}/audits" )
    @Produces({ OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML })
    public Response getAudits(@PathParam("id") String id) throws RESTException, ServiceException, ServerException, URISyntaxException, IOException {
        // The audit endpoints build the ProjectContext directly from the names instead of through
        // getCaseProjectContext, and pass the "run" entity type.
        ProjectContext context = new ProjectContext(domainName, projectName);
        return getAudits(context, "run", id);
    }

    @GET
    @Path( "{id}/audits/{auditId}" )
    @Produces({ OslcMediaType.APPLICATION_RDF_XML, OslcMediaType.APPLICATION_XML })
    public Response getAudit(@PathParam("id") String id, @PathParam("auditId") String auditId) throws RESTException, ServiceException, ServerException, URISyntaxException, IOException {
        // Same context construction as the audit list, with the audit id appended to select one
        // entry.
        ProjectContext context = new ProjectContext(domainName, projectName);
        return getAudit(context, "run", id, auditId);
    }
}
