/*
 * Serves the requirements of one domain and project over REST and OSLC. The domainName and
 * projectName path segments select a ProjectContext through HPQCOSLCManager, and each endpoint
 * returns its data in one of three forms: a JSON array of uri/label pairs for the web UI, a JSP
 * page rendered through Viewable, or an OSLC resource (full, compact or audit). The reconcile
 * endpoints and the related-requirement lookup also call a remote RM server through an
 * RMClientManager built from the current request. Most endpoints follow the same error pattern.
 * ClientWebException and WebApplicationException go to the ServiceBase handlers,
 * UnauthorizedException is rethrown, and anything else becomes a 500.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.rm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.QueryResponse;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.ProjectViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.RequirementViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.SearchDialogModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.services.qm.TestPlansService;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import javax.ws.rs.DefaultValue;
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
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamResult;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;
import org.eclipse.lyo.oslc4j.core.model.QueryCapability;

/**
 * The two path template variables fill the domainName and projectName fields for every request.
 * Some methods also declare them as parameters, which shadow the fields inside those methods.
 */
@OslcService("http://open-services.net/ns/rm#Requirement")
@Path("/domains/{domainName}/projects/{projectName}/requirements")
public class RMServices extends ServiceBase implements IHPConstants {
    /**
     * Log lines from this class are recorded under the TestPlansService logger category, not under
     * RMServices.
     */
    private static Logger LOGGER = Logger.getLogger(TestPlansService.class);

    /**
     * The HP domainName for the request.
     */
    @PathParam("domainName")
    private String domainName;

    /**
     * The HP projectName for the request.
     */
    @PathParam("projectName")
    private String projectName;

    /**
     * Lists the project's recent requirement folders as a JSON array. Each entry is {"uri": ...,
     * "label": "<identifier>: <title>"}; for example, identifier 12 and title "Login" give the
     * label "12: Login".
     */
    @GET
    @Path("internal/recentRequirementCollections")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecentRequirementFolders() {

        // Every failure below is turned into a Response, except UnauthorizedException, which must
        // reach the container so it can answer with FORBIDDEN and the right headers.
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            // The path fields resolve the project context once, and every manager call in this
            // method reuses it.
            ProjectContext pContent = manager.getCaseProjectContext(domainName,
                    projectName);

            List<RequirementCollection> collections = manager
                    .getRecentRequirementFolders(pContent);

            JSONArray response = new JSONArray();
            for (RequirementCollection collection : collections) {
                JSONObject o = new JSONObject();
                o.put("uri", collection.getAbout().toString());
                String label = collection.getIdentifier() + ": "
                        + collection.getTitle();
                o.put("label", label);
                response.add(o);
            }

            // write() serialises the array to a JSON string, so the response entity is plain text
            // and is not run through a JAX-RS JSON provider.
            return Response.ok(response.write()).build();

        } catch (ClientWebException e) {
            // The message template receives "domain/project" as its single argument.
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRecentFolders"),
                    domainName + "/" + projectName);

            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRecentFolders"),
                    domainName + "/" + projectName);

            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRecentFolders"),
                    domainName + "/" + projectName);
            // The catch-all branch logs the failure and answers 500 as text/plain, with the
            // exception message in parentheses after the localised text.
            LOGGER.error(message, e);
            return Response
                    .status(500)
                    .entity(message + " (" + e.getMessage() + ")")
                    .type("text/plain").build();
        }

    }

    /**
     * Works like getRecentRequirementFolders, but lists recent individual requirements and uses
     * the same uri/label JSON shape.
     */
    @GET
    @Path("internal/recentRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecentRequirements() {

        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContent = manager.getCaseProjectContext(domainName,
                    projectName);

            List<Requirement> collections = manager
                    .getRecentRequirements(pContent);

            JSONArray response = new JSONArray();
            // The loop variable is a single Requirement, even though it is named collection.
            for (Requirement collection : collections) {
                JSONObject o = new JSONObject();
                o.put("uri", collection.getAbout().toString());
                String label = collection.getIdentifier() + ": "
                        + collection.getTitle();
                o.put("label", label);
                response.add(o);
            }

            return Response.ok(response.write()).build();

        } catch (ClientWebException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRecentRequirements"),
                    domainName + "/" + projectName);

            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRecentRequirements"),
                    domainName + "/" + projectName);

            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRecentRequirements"),
                    domainName + "/" + projectName);
            LOGGER.error(message, e);
            return Response
                    .status(500)
                    .entity(message + " (" + e.getMessage() + ")")
                    .type("text/plain").build();
        }

    }

    /**
     * Returns the requirements the manager considers the current user's, as a uri/label JSON
     * array. Its error handling matches the other recent-item endpoints.
     */
    @GET
    @Path("internal/myRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMyRequirements() {

        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContent = manager.getCaseProjectContext(domainName,
                    projectName);

            List<Requirement> collections = manager.getMyRequirements(pContent);

            JSONArray response = new JSONArray();
            for (Requirement collection : collections) {
                JSONObject o = new JSONObject();
                o.put("uri", collection.getAbout().toString());
                String label = collection.getIdentifier() + ": "
                        + collection.getTitle();
                o.put("label", label);
                response.add(o);
            }

            return Response.ok(response.write()).build();

        } catch (ClientWebException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetMyRequirements"),
                    domainName + "/" + projectName);

            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetMyRequirements"),
                    domainName + "/" + projectName);

            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetMyRequirements"),
                    domainName + "/" + projectName);
            // Logged before the 500 is built, so the stack trace survives even though the client
            // sees only the message text.
            LOGGER.error(message, e);
            return Response
                    .status(500)
                    .entity(message + " (" + e.getMessage() + ")")
                    .type("text/plain").build();
        }

    }


    /**
     * HTML view of one requirement. It shares the {id} path with getRequirement and getCompact,
     * and JAX-RS picks among them by the Accept header. Failures to resolve the project or to load
     * the requirement are both caught by the outer WebApplicationException handler. A 404 on the
     * requirement itself is turned into an error page first.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.TEXT_HTML)
    public Response getRequirementResourcePage(@PathParam("id") String id)
            throws URISyntaxException, RESTException, ServletException,
            IOException, ServerException, JAXBException, PersistenceException {
        // The outer try catches errors from resolving the project context and anything the inner
        // block rethrows. Both go to handleGetProjectExecption.
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName,
                    projectName);

            try {
                Requirement requirement = getHPQCOSLCManager().getRequirement(
                        pContext, id);

                // Check if requirement is a folder. In that case, redirect to
                // the correpsonding requirementCollection page
                if ("1".equals(requirement.getTypeId())) {
                    // The collection URI is built from the request URI with
                    // "../../requirementCollections" and the id appended. For example,
                    // .../projects/P/requirements/42 becomes
                    // .../requirements/42/../../requirementCollections/42, which resolves to
                    // .../projects/P/requirementCollections/42.
                    URI collectionURI = uriInfo.getRequestUriBuilder()
                            .path("../../requirementCollections").path(id)
                            .build();
                    // Answers 303 See Other, so the browser follows the redirect with a GET.
                    return Response.seeOther(collectionURI).build();
                }

                // The parent stays null when the parent id is empty or "-1", and the page then has
                // no parent folder to show.
                RequirementCollection parent = null;
                if (!Utils.isEmpty(requirement.getParentId())
                        && !"-1".equals(requirement.getParentId())) {
                    parent = getHPQCOSLCManager().getRequirementFolder(
                            pContext, requirement.getParentId());
                }

                RequirementViewModel model = new RequirementViewModel();
                // The page heading uses the same "<identifier>: <title>" form as the JSON
                // endpoints.
                initProjectContextViewModel(
                        model,
                        pContext,
                        requirement.getIdentifier() + ": "
                                + requirement.getTitle());

                // Builds the link into the HP server for this requirement, from the configured
                // server URL and the requirement's identifier.
                String hpURL = manager.getHPQCRequirementURL(
                        pContext,
                        HPConfiguration.getInstance().getHPServerURL(),
                        requirement.getIdentifier());
                model.setHPServerUrl(hpURL);

                model.setRequirement(requirement);
                model.setParent(parent);
                model.setRmServiceURI(getRmServiceURI());
                // Marks the requirements tab as selected in the page navigation, and sets the
                // search box to requirement scope.
                model.getRequirementsLink().setSelected(true);
                model.setSearchScope("requirements");

                // Renders the details JSP with the filled model; the request and response are
                // passed so the JSP can write to them directly.
                Viewable testPlanView = new Viewable("/requirements/details.jsp", model);
                return testPlanView.getResponse(httpRequest, httpResponse);
            }
            catch (WebApplicationException e) {

                // Only a 404 becomes the in-project error page. Any other status is rethrown to
                // the outer handler.
                if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {

                    ErrorViewModel model = new ErrorViewModel();
                    initProjectContextViewModel(model, pContext, id);
                    // The error page selects the planning tab, unlike the normal page, which
                    // selects requirements.
                    model.getPlanningLink().setSelected(true);
                    model.setSearchScope("requirements");

                    String message = MessageFormat.format(
                            Messages.getString("RMServices.FailedToGetRequirement"),
                            id, domainName + "/" + projectName);

                    return showProjectErrorPage(model, message);
                }
                // Rethrowing sends non-404 failures to handleGetProjectExecption through the outer
                // catch.
                throw e;
            }
        }

        catch (WebApplicationException e) {
            // This handler also covers the case where the domain or project itself cannot be
            // resolved.
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * Returns the requirement as an OSLC resource in RDF/XML, XML or JSON. The manager is called
     * with an extra true argument that the HTML and compact views do not pass.
     */
    @GET
    @Path("{id}")
    @Produces({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getRequirement(@PathParam("id") String id)
            throws RESTException, URISyntaxException, ServletException,
            IOException, ServerException, JAXBException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getRequirement(" + id + ")");
            }

            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName,
                    projectName);

            Requirement requirement = getHPQCOSLCManager().getRequirement(
                    pContext, id, true);

            // The etag is the current time in milliseconds, so two fetches of the same requirement
            // normally get different etags, such as "123456789" and "123456790".
            String now = System.currentTimeMillis() + "";
            // setDefaultHeaders from ServiceBase adds the common headers before the etag is
            // appended.
            Response.ResponseBuilder builder = setDefaultHeaders(Response.ok(requirement));
            builder = builder.header("etag", now);

            return builder.build();

        } catch (ClientWebException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRequirement"), id,
                            domainName + "/" + projectName);

            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRequirement"), id,
                            domainName + "/" + projectName);

            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = MessageFormat.format(Messages
                    .getString("RMServices.FailedToGetRequirement"), id,
                            domainName + "/" + projectName);
            LOGGER.error(message, e);
            // Unlike most other catch-all branches, the 500 body holds only the exception message;
            // the localised text is only logged.
            return Response.status(500).type("text/plain").entity(e.getMessage()).build();
        }
    }

    /**
     * Copies a remote RM requirement into the local one and then clears its suspect flag. The
     * remote requirement is read from the source URI and its rich content is wrapped in an
     * html/body shell. Link ids are stripped, the local title and content are overwritten, and the
     * suspect entry is cleared last, so a failed update leaves the suspicion in place. On success
     * it answers 204 No Content.
     */
    @POST
    @Path("{id}/reconcileUpdate")
    public Response reconcileUpdate(@PathParam("domainName") String domainName,
            @PathParam("projectName") String projectName, @PathParam("id") String id,
            @FormParam("suspectEntry") String suspectEntry,
            @FormParam("source") String source)
                    throws RESTException, ServiceException, ServerException, URISyntaxException {

        // The project context is resolved outside the try, so failures here leave the method as
        // its declared exceptions instead of being mapped to a status.
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(
                domainName, projectName);

        try {
            RMClientManager rmClient = new RMClientManager(httpRequest);
            Requirement remoteRequirement = rmClient.getRequirement(source);
            String richContent = "<html><body>"
                    + manager
                        .getRequirementRichContent(rmClient, remoteRequirement)
                    + "</body></html>";
            try {
                // If stripping fails, only a warning is logged and richContent keeps the wrapped
                // but unstripped HTML, so the update still goes ahead.
                richContent = Utils.removeLinkIDs(richContent);
            } catch (Exception e) {
                LOGGER.warn(MessageFormat.format(
                        Messages.getString("HPQCOSLCManager.CouldNotCleanLinks"),
                    source));
            }

            /* new title */
            String title = manager.getTitleForRelatedRequirement(remoteRequirement);
            // The remote requirement supplies both the new title and the rich content written over
            // the local requirement.
            manager.getHPQCManager().updateRequirement(pContext, id, title, richContent);
            // This runs only after updateRequirement returns normally; any exception before it
            // skips clearing the suspicion.
            rmClient.clearSuspicion(suspectEntry);
            return Response.noContent().build();
        }
        catch (PersistenceException e) {
            // A persistence failure answers 503 Service Unavailable with no body.
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Other failures answer 500 with the exception message as the body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }


    /**
     * Renders an HTML diff between the local requirement's rich content and the remote
     * requirement's rich content, without changing anything. This is the read-only counterpart of
     * reconcileUpdate.
     */
    @GET
    @Path("{id}/reconcileUpdatePreview")
    @Produces(MediaType.TEXT_HTML)
    public Response reconcileUpdatePreview(@PathParam("domainName") String domainName,
            @PathParam("projectName") String projectName, @PathParam("id") String id,
            @QueryParam("source") String source)
                    throws RESTException {

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(
                domainName, projectName);
        // The RM client is created before the try, so a failure while creating it is not mapped to
        // 503 or 500.
        RMClientManager rmClient = new RMClientManager(httpRequest);
        try {
            Requirement localRequirement = manager.getRequirement(pContext, id);
            Requirement remoteRequirement = rmClient.getRequirement(source);
            // The right-hand side is the raw remote content. Unlike in reconcileUpdate, it is not
            // wrapped in html/body and its link ids are not stripped.
            String richContent = manager.getRequirementRichContent(rmClient, remoteRequirement);
            String left = localRequirement.getRichContent();
            String right = richContent;

            // use diffs from utils
            StreamResult streamResult = Utils.diffHTML(left,
                    right,
                    httpRequest.getLocale(),
                    getWebBaseUrl() + "theme/diff.css");

            // The rendered diff is taken from the StreamResult's writer as a string and returned
            // as the HTML body.
            return Response.ok(streamResult.getWriter().toString()).build();
        }
        catch (PersistenceException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Lists the test cases that cover this requirement as a uri/label JSON array. The message
     * templates here take "domain/project" as {0} and the id as {1}.
     */
    @GET
    @Path("{id}/internal/validatedBy")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestCaseLinks(@PathParam("id") String id) {

        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // Test coverage is looked up through the manager using the resolved project context
            // and the requirement id.
            List<TestCase> tests = getHPQCOSLCManager().getTestCoverageForRequirement(pContext, id);

            JSONArray response = new JSONArray();
            for (TestCase t : tests) {
                JSONObject o = new JSONObject();
                o.put("uri", t.getAbout().toString());
                String label = t.getIdentifier() + ": " + t.getTitle();
                o.put("label", label);
                response.add(o);
            }
            return Response.ok(response.write()).build();

        } catch (ClientWebException e) {
            String message = MessageFormat.format(
                    Messages.getString("RMServices.FailedToGetValidatedBy"),
                    domainName + "/" + projectName, id);

            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = MessageFormat.format(
                    Messages.getString("RMServices.FailedToGetValidatedBy"),
                    domainName + "/" + projectName, id);

            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = MessageFormat.format(
                    Messages.getString("RMServices.FailedToGetValidatedBy"),
                    domainName + "/" + projectName, id);
            LOGGER.error(message, e);
            // The 500 body is just the exception message, with no content type set.
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    /**
     * Renders the requirements dashboard page for the project. It loads the Project so its title
     * can fill the heading and sets the HP server link for the requirements module. A 404 gets a
     * separate page, because the project itself may not exist.
     */
    @GET
    @Path("dashboard")
    @Produces({ MediaType.TEXT_HTML, "*/*" })
    public Response getDashBoard() throws URISyntaxException, ServerException,
            ServletException, IOException {

        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName,
                    projectName);

            Project project = manager.getProject(context);

            ProjectViewModel model = new ProjectViewModel();
            String title = MessageFormat.format(
                    Messages.getString("RMServices.RequirementDashboardForProject"),
                    project.getTitle());
            initProjectContextViewModel(model, context, title);
            model.setProject(project);
            model.getRequirementsLink().setSelected(true);
            model.setSearchScope("requirements");


            // The literal "*)" is passed where the other views pass a requirement identifier.
            String hpURL = getHPQCOSLCManager().getHPQCRequirementURL(
                    context, HPConfiguration.getInstance().getHPServerURL(),
                        "*)");

            model.setHPServerUrl(hpURL);

            Viewable preview = new Viewable("/requirements/dashboard.jsp", model);
            return preview.getResponse(httpRequest, httpResponse);

        } catch (WebApplicationException e) {
            // A 404 here means the project could not be found. So the error page is built with
            // initViewModelBase, which takes no project context, and it shows the "project may not
            // exist" message.
            if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
                ErrorViewModel model = new ErrorViewModel();
                initViewModelBase(model);

                String messageTemplate;
                String message;

                messageTemplate = Messages.getString("Common.ProjectIDMayNotExist");
                message = MessageFormat.format(messageTemplate, domainName + "/" + projectName);

                model.setMessage(message);
                Viewable landingPage = new Viewable("/nonProjNotFound.jsp", model);
                return landingPage.getResponse(httpRequest, httpResponse);
            }

            // Non-404 WebApplicationExceptions fall through to the generic handler with the
            // dashboard failure message.
            String messageTemplate = Messages.getString("RMServices.FailedToGetDashboard");
            String message = MessageFormat.format(messageTemplate, domainName + "/" + projectName);

            return handleWebApplicationException(message, e);

        } catch (ClientWebException e) {
            String messageTemplate = Messages.getString("RMServices.FailedToGetDashboard");
            String message = MessageFormat.format(messageTemplate, domainName + "/" + projectName);
            return handleClientWebException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String messageTemplate = Messages.getString("RMServices.FailedToGetDashboard");
            String message = MessageFormat.format(messageTemplate, domainName + "/" + projectName);
            LOGGER.error(message, e);
            // Unlike the other endpoints, there is no space between the message and the
            // parenthesised cause.
            return Response.status(500).entity(message + "(" + e.getMessage() + ")").build();
        }
    }

    /**
     * OSLC compact rendering of a requirement, used for hover previews in other tools. The title
     * is "<identifier>: <title>", escaped for XML, with a fixed requirement icon and a small
     * preview pointing at this resource's smallPreview endpoint. All failures use the test-folder
     * compact message keys.
     */
    @GET
    @Path("{id}")
    @Produces({ "application/x-oslc-compact+xml", "application/x-oslc-compact+json" })
    public Response getCompact(@PathParam("domainName") String domainName,
                               @PathParam("projectName") String projectName,
                               @PathParam("id") String id) {

        try {

            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName,
                    projectName);

            Requirement requirement = getHPQCOSLCManager().getRequirement(
                    context, id);

            // A null requirement throws 404. The WebApplicationException catch of this same method
            // then handles it.
            if (requirement == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            Compact compact = new Compact();
            compact.setAbout(requirement.getAbout());
            String unescapedTitle = requirement.getIdentifier() + ": "
                    + requirement.getTitle();

            // The title is escaped before it is set, so "7: A & B" becomes "7: A &amp; B".
            String titleXmlLiteral = StringEscapeUtils.escapeXml(unescapedTitle);
            compact.setTitle(titleXmlLiteral);
            // The icon path goes up one level from the base URI into theme/hpqc-icons. normalize()
            // then removes the ".." segment.
            compact.setIcon(uriInfo.getBaseUriBuilder()
                    .path("..").path("theme").path("hpqc-icons/requirement_obj.gif").build().normalize());

            Preview smallPreview = new Preview();
            UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            // The preview URI is this request's absolute path plus "/smallPreview". For example,
            // .../requirements/42 gives .../requirements/42/smallPreview, which getSmallPreview
            // serves.
            URI smallPreviewUri = ub.path("smallPreview").build();

            // The width and height are only hints to the consuming tool about how large to show
            // the preview frame.
            smallPreview.setHintWidth("500px");
            smallPreview.setHintHeight("300px");
            smallPreview.setDocument(smallPreviewUri);
            compact.setSmallPreview(smallPreview);

            return Response.ok(compact).build();

        } catch (ClientWebException e) {
            String message = Messages
                    .getString("TestPlansService.FailedToGetTestFolderCompactRendering");
            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = Messages
                    .getString("TestPlansService.FailedToGetTestFolderCompactRendering");
            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = Messages
                    .getString("TestPlansService.FailedToGetTestFolderCompactRendering");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }


    /**
     * Renders the small HTML preview named in the compact rendering. Failures go through
     * handleGetProjectExecption, just as on the full resource page.
     */
    @GET
    @Path("{id}/smallPreview")
    @Produces(MediaType.TEXT_HTML)
    public Response getSmallPreview(@PathParam("domainName") String domainName,
            @PathParam("projectName") String projectName, @PathParam("id") String id)
                    throws URISyntaxException, RESTException, ServletException, IOException, ServerException,
                    JAXBException {
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);

            Requirement requirementFolder = getHPQCOSLCManager().getRequirement(pContext, id);

            RequirementViewModel model = new RequirementViewModel();
            // The two-argument form sets up the project context without a page title, since the
            // preview is embedded.
            initProjectContextViewModel(model, pContext);

            model.setRequirement(requirementFolder);

            // Unlike the full page, the HP link is built from the raw path id, not from the loaded
            // requirement's identifier.
            String hpURL = manager.getHPQCRequirementURL(pContext,
                  HPConfiguration.getInstance().getHPServerURL(), id);
            model.setHPServerUrl(hpURL);

            Viewable preview = new Viewable("/requirements/smallPreview.jsp", model);
            return preview.getResponse(httpRequest, httpResponse);
        }

        catch (WebApplicationException e) {
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }


    /**
     * Renders the requirement picker dialog. It sets requirement scope and localised singular and
     * plural type labels. There is no try block, so any failure propagates as a declared
     * exception.
     */
    @GET
    @Path("selector")
    @Produces({ MediaType.TEXT_HTML, "*/*" })
    public Response getRequirementSelector() throws ServerException, URISyntaxException, ServletException,
            IOException, RESTException {

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);

        SearchDialogModel model = new SearchDialogModel();
        initViewModelBase(model, pContext);
        model.setScope("requirements");
        model.setTypeLabel(Messages.getString("Type.Requirement"));
        model.setTypeLabelPlural(Messages.getString("Type.Plural.Requirements"));

        return new Viewable("/requirements/selector.jsp", model).getResponse(httpRequest, httpResponse);
    }


    /**
     * Finds requirements on linked RM providers that reference the given uri. Each "related-to-rm"
     * project association gives one query capability, and the results of all of them are joined
     * into a single uri/label array, with duplicates kept. An empty or missing uri answers 400
     * before any lookup.
     */
    @GET
    @Path("internal/referencesRequirements")
    @Produces((MediaType.APPLICATION_JSON))
    public Response getRelatedRequirementCollections(@QueryParam("uri") String uri)
            throws RESTException, MalformedURLException, IOException, ServerException {
        try {
            if (uri == null || "".equals(uri)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            ProjectContext pContext = getHPQCOSLCManager().getCaseProjectContext(domainName, projectName);
            RMClientManager rmClient = new RMClientManager(httpRequest);

            List<QueryCapability> queryCapabilities = getRelatedRequirementQueryCapabilities(pContext, rmClient);

            JSONArray response = new JSONArray();
            for (QueryCapability query : queryCapabilities) {
                // The capability's query base and the target uri go to the RM client. A provider
                // that returns no references adds nothing to the array.
                Requirement[] references = rmClient.queryReferencesRequirementLinks(query.getQueryBase(), uri);
                for (Requirement requirement : references) {
                    JSONObject o = new JSONObject();
                    o.put("uri", requirement.getAbout().toString());
                    String label = requirement.getIdentifier() + ": "
                            + requirement.getTitle();
                    o.put("label", label);
                    response.add(o);
                }
            }

            return Response.ok(response.write()).build();

        } catch (OAuthRedirectException e) {

            // When the remote RM server needs OAuth, the answer is 403. The X-OAuth-Authorization
            // header carries the authorization URL, so the client can start the dance and retry.
            return Response
                    .status(Response.Status.FORBIDDEN)
                    .header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
                    .build();

        } catch (ClientWebException e) {
            String message = Messages.getString("RMServices.FailedToGetRelatedRequirementLinks");

            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = Messages.getString("RMServices.FailedToGetRelatedRequirementLinks");

            return handleWebApplicationException(message, e);

        } catch (RESTException e) {
            String message = Messages.getString("RMServices.FailedToGetRelatedRequirementLinks");
            // RESTException has its own handler here, because this endpoint calls the remote
            // server directly.
            return handleRESTException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = Messages.getString("RMServices.FailedToGetRelatedRequirementLinks");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }


    /**
     * Lists the audit records of one requirement. The context is built directly from the path
     * fields, not through getCaseProjectContext, and the shared base method receives "requirement"
     * as the entity type.
     */
    @GET
    @Path("{id}/audits")
    @Produces({ "application/rdf+xml", MediaType.APPLICATION_XML })
    public Response getAudits(@PathParam("id") String id) throws RESTException, ServiceException, ServerException,
            URISyntaxException, IOException {

        ProjectContext context = new ProjectContext(this.domainName, this.projectName);

        return getAudits(context, "requirement", id);
    }

    /**
     * Returns a single audit record identified by auditId, using the same directly built context
     * and "requirement" type as getAudits.
     */
    @GET
    @Path("{id}/audits/{auditId}")
    @Produces({ "application/rdf+xml", MediaType.APPLICATION_XML })
    public Response getAudit(@PathParam("id") String id, @PathParam("auditId") String auditId) throws RESTException,
            ServiceException, ServerException, URISyntaxException, IOException {

        ProjectContext context = new ProjectContext(this.domainName, this.projectName);

        return getAudit(context, "requirement", id, auditId);
    }

    /**
     * Returns the requirement's links as a JSON object. The "linked" key always holds an empty
     * array, and "tests" appears only when the coverage lookup returns a non-null list, for
     * example {"linked":[],"tests":[{"uri":"...","label":"5: Check login"}]}.
     */
    @GET
    @Path("{id}/internal/links")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLinks(@PathParam("id") String id) {
       try {

           HPQCOSLCManager manager = getHPQCOSLCManager();
           ProjectContext context = manager.getCaseProjectContext(domainName, projectName);

           JSONObject response = new JSONObject();

           JSONArray linked = new JSONArray();
           // The "linked" array is added to the response but never filled.
           response.put("linked", linked);

           // Get Test cases
           List<TestCase> testCases = manager.getTestCoverageForRequirement(context, id);
           // A null coverage list leaves the "tests" key out entirely, while an empty list gives
           // "tests": [].
           if (testCases != null) {
               JSONArray tests = new JSONArray();
               response.put("tests", tests);
               for (TestCase qmResource : testCases) {
                   JSONObject o = new JSONObject();
                   o.put("uri", qmResource.getAbout().toString());
                   o.put("label", qmResource.getIdentifier() + ": " + qmResource.getTitle());
                   tests.put(o);
               }
           }

           return Response.ok(response.write()).build();

       } catch (ClientWebException e) {
           String message = MessageFormat.format(Messages.getString("RMServices.CouldNotGetTestCaseLinks"),
                   domainName + "/" + projectName, id);
           return handleClientWebException(message, e);

       } catch (WebApplicationException e) {
           String message = MessageFormat.format(Messages.getString("RMServices.CouldNotGetTestCaseLinks"),
                   domainName + "/" + projectName, id);
           return handleWebApplicationException(message, e);

       } catch (UnauthorizedException e) {
           // Just rethrow to get proper handling
           // i.e. return FORBIDDEN with proper headers
           throw e;

       } catch (Exception e) {
           String message = MessageFormat.format(Messages.getString("RMServices.CouldNotGetTestCaseLinks"),
                   domainName + "/" + projectName, id);
           // This catch-all answers 500 as plain text with the message and cause joined by a
           // space, but it does not log.
           return Response.status(500).type(MediaType.TEXT_PLAIN_TYPE).entity(message + " " + e.getMessage()).build();
       }
    }

    /**
     * Delegates to the shared linked-defects lookup in ServiceBase, with "requirement" as the
     * entity type.
     */
    @GET
    @Path("{id}/internal/linkedDefects")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHPLinkedDefects(@PathParam("id") String id) {
        return getHPLinkedDefects(id, domainName, projectName, "requirement");
    }


    /**
     * Turns each "related-to-rm" association of the project into a Requirement query capability,
     * found on the provider's services document. The list keeps the order of the associations. Any
     * single discovery failure aborts the whole call, and no associations give an empty list.
     */
    private List<QueryCapability> getRelatedRequirementQueryCapabilities(ProjectContext pContext, RMClientManager rmClient)
            throws PersistenceException, KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException,
                    IOException, OAuthException, URISyntaxException, RESTException, IllegalStateException,
                    JSONException, SSLHttpClientInitException {

        List<ProjectAssociation> associations = ProjectAssociationManager.getInstance().getAssociationsForProject(
                pContext, "related-to-rm");
        List<QueryCapability> queryCapabilities = new ArrayList<QueryCapability>();

        for (ProjectAssociation assoc : associations) {
            // The provider's services URI is converted to a string because
            // discoveryQueryCapability takes the URI as text together with the RM Requirement type
            // URI.
            QueryCapability c = rmClient.discoveryQueryCapability(assoc.getProvider()
                    .getServices()
                    .toString(),
                    "http://open-services.net/ns/rm#Requirement");

            queryCapabilities.add(c);
        }

        return queryCapabilities;
    }


    // Always answers with an empty list; the where clause is only logged.
    @GET
    @Produces({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getRequirements(@QueryParam("oslc.where") final String where) {
        // The where clause is written at debug level without checking isDebugEnabled, so the
        // string is built on every call.
        LOGGER.debug("getRequirements where: " + where);

        List<Requirement> requirements = new ArrayList<Requirement>();

        // The anonymous GenericEntity subclass keeps the List<Requirement> type at runtime, which
        // lets JAX-RS choose a list serialiser for the empty collection.
        GenericEntity<List<Requirement>> entity = new GenericEntity<List<Requirement>>(requirements) {};
        return Response.ok(entity).build();
    }

    /**
     * Runs a saved favorite query by name and returns {"totalCount": n, "results": [...]}. Each
     * result carries uri, label, title and id. startIndex defaults to 1 and pageSize defaults to
     * -1; both go to the manager as given.
     */
    @GET
    @Path("internal/favoriteNames/{FavoriteName}")
    @Produces({"application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getFavoriteTestCases_byName(
            @QueryParam("startIndex") @DefaultValue("1") int startIndex,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize,
            @PathParam("FavoriteName") @DefaultValue("") String favoriteName)
                    throws RESTException, ServiceException, ServerException, JSONException, URISyntaxException,
                    IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getFavoriteTestCases_byName()");
        }

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);

        // The manager returns one page of resources together with the total match count, which can
        // be larger than the page.
        QueryResponse<Requirement> queryResponse = manager.getRequirementsUsingFavorite(pContext, favoriteName,
                startIndex, pageSize);

        JSONObject response = new JSONObject();

        response.put("totalCount", queryResponse.getTotalResults());

        // The array named defects holds the requirement results.
        JSONArray defects = new JSONArray();
        response.put("results", defects);

        for (Requirement req : queryResponse.getResources()) {
            JSONObject o = new JSONObject();

            String label = req.getIdentifier() + ": " + req.getTitle();
            o.put("uri", req.getAbout().toString());
            o.put("label", label);
            o.put("title", req.getTitle());
            o.put("id", req.getIdentifier());

            defects.add(o);
        }

        // There is no try here, so manager and JSON failures propagate as the declared exceptions.
        return Response.ok(response.write()).build();
    }

    @GET
    @Path("internal/permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissions() throws JSONException {
        // Delegates to the shared permission check for the requirements module of this domain and
        // project.
        return getPermissions(domainName, projectName, HPQCManager.Type.REQUIREMENTS);
    }

    /**
     * Searches the project's requirements by free-text terms, optionally limited to parent folders
     * and their subfolders. Each result has uri, title ("<identifier>: <title>") and the parent
     * folder's name. A missing searchSubfolders parameter binds as false.
     */
    @GET
    @Path("internal/search")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchRequirements(@QueryParam("terms") String terms,
    @QueryParam("parentIds") String parentIds,
    @QueryParam("searchSubfolders") boolean searchSubfolders
    )
    throws UnsupportedEncodingException, RESTException, JSONException, URISyntaxException {
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            // terms, parentIds and searchSubfolders go to the manager as received, without any
            // check.
            List<Requirement> requirementsList = manager.searchRequirements(context, terms, parentIds, searchSubfolders);

            JSONObject response = new JSONObject();
            JSONArray reqsArray = new JSONArray();
            response.put("results", reqsArray);

            for (Requirement requirement: requirementsList) {
                JSONObject o = new JSONObject();
                o.put("uri", requirement.getAbout().toString());
                o.put("title", requirement.getIdentifier() + ": " + requirement.getTitle());
                // The folder name is looked up separately for each result, so one search makes one
                // extra lookup per matching requirement.
                o.put("parentFolder", manager.getRequirementFolderName(context, requirement.getParentId()));
                reqsArray.add(o);
            }

            return Response.ok(response.write()).build();
        } catch (ClientWebException e) {
            String message = Messages.getString("Common.SearchFailed");
            return handleClientWebException(message, e);

        } catch (WebApplicationException e) {
            String message = Messages.getString("Common.SearchFailed");
            return handleWebApplicationException(message, e);

        } catch (UnauthorizedException e) {
            // Just rethrow to get proper handling
            // i.e. return FORBIDDEN with proper headers
            throw e;

        } catch (Exception e) {
            String message = Messages.getString("Common.SearchFailed");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    /**
     * Builds the project's RM service URI from the path fields. The HTML resource page passes it
     * to the details view.
     */
    protected String getRmServiceURI() {
        return getURI(new ProjectContext(domainName, projectName), "rm").toString();
    }
}
