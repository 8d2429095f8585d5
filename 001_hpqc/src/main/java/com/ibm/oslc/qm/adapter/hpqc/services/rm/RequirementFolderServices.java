/*
 * Serves HPQC requirement folders over JAX-RS, under one URL tree for each domain and project, as
 * OSLC requirement collections. It returns HTML pages, OSLC RDF/XML/JSON and compact renderings,
 * and JSON feeds for the adapter's own dialogs and gadgets. Most methods follow the same path:
 * resolve a ProjectContext from the injected domain and project names, fetch data through the
 * HPQCOSLCManager or an RMClientManager bound to the current request, and shape the result into a
 * view model or JSON. The error handling is shared too: client and web-application failures go to
 * ServiceBase handlers, UnauthorizedException is rethrown, and anything else becomes a logged 500.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.rm;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.OslcClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.RequirementFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectEntriesQuery;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectEntry;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectProfile;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.ds.DataService;
import com.ibm.oslc.qm.adapter.hpqc.ds.DataSource;
import com.ibm.oslc.qm.adapter.hpqc.filter.OAuthFilter;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.RequirementFolderDialogModel;
import com.ibm.oslc.qm.adapter.hpqc.model.RequirementsFolderViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.SuspectProfileManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.common.RestException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.annotation.OslcService;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Preview;
import org.eclipse.lyo.oslc4j.core.model.QueryCapability;

@OslcService("http://open-services.net/ns/rm#RequirementCollection")
@Path("/domains/{domainName}/projects/{projectName}/requirementCollections")
public class RequirementFolderServices extends ServiceBase implements IHPConstants
{
    /**
     * One logger is shared by all instances. It records the localized failure message together
     * with the stack trace before the generic 500 responses are built.
     */
    private static Logger             LOGGER      = Logger.getLogger(RequirementFolderServices.class);
    /**
     * JAX-RS injects both path segments into these fields on each request, so every method can
     * build a ProjectContext without declaring the parameters itself. Methods that also declare
     * "domainName" or "projectName" parameters shadow these fields with the same values.
     */
    @PathParam("domainName")
    private String                    domainName;
    @PathParam("projectName")
    private String                    projectName;

    /**
     * Renders the HTML detail page of one folder, including a link to its parent folder when it
     * has one. A missing folder (404) produces a localized project error page. Any other
     * WebApplicationException is rethrown from the inner catch and lands in the outer catch.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.TEXT_HTML)
    public Response getRequirementsFolderResourcePage(@PathParam("id") String id) throws URISyntaxException,
            RESTException, ServletException, IOException, ServerException, JAXBException, PersistenceException
    {
        try
        {
            // The context is resolved outside the inner try, so a failure here skips the
            // folder-specific 404 page and goes to handleGetProjectExecption.
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            try
            {
                // Every later step reads this folder, so the 404 that the inner catch looks for
                // can only come from this lookup or the parent lookup below.
                RequirementCollection requirementFolder = getHPQCOSLCManager().getRequirementFolder(pContext, id);
                RequirementCollection parent = null;
                // A parent is fetched only when the parent id is non-empty and is not "-1". For a
                // top-level folder whose parent id is "-1", parent stays null and the page shows
                // no parent link.
                if ((!Utils.isEmpty(requirementFolder.getParentId())) && (!"-1".equals(requirementFolder.getParentId())))
                    parent = getHPQCOSLCManager().getRequirementFolder(pContext, requirementFolder.getParentId());

                RequirementsFolderViewModel model = new RequirementsFolderViewModel();
                // The page title is "identifier: title"; for example, identifier 42 and title
                // "Login" give "42: Login". The same pattern is used for labels throughout this
                // class.
                initProjectContextViewModel(model, pContext, requirementFolder.getIdentifier() + ": "
                        + requirementFolder.getTitle());
                model.setRequirementFolder(requirementFolder);
                model.setParent(parent);
                model.setRmServiceURI(getRmServiceURI(pContext));
                // Marks the requirements navigation link as active and limits the page's search
                // box to requirements.
                model.getRequirementsLink().setSelected(true);
                model.setSearchScope("requirements");

                // Builds a direct link into HPQC from the configured HP server URL and the folder
                // identifier, so the page can open the same folder in the native client.
                String hpURL = manager.getHPQCRequirementURL(pContext, HPConfiguration.getInstance().getHPServerURL(), requirementFolder.getIdentifier());
                model.setHPServerUrl(hpURL);

                // The JSP gets the fully populated model and writes its output through the servlet
                // request and response that ServiceBase holds.
                Viewable testPlanView = new Viewable("/requirementCollections/details.jsp", model);
                return testPlanView.getResponse(httpRequest, httpResponse);
            }
            catch (WebApplicationException e)
            {
                // Only the NOT_FOUND status is turned into a friendly page here. Other statuses,
                // such as 401 or 500, fall through to the rethrow.
                if (Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus())
                {
                    ErrorViewModel model = new ErrorViewModel();
                    // On the error page the raw id stands in for the title, because no folder data
                    // was loaded.
                    initProjectContextViewModel(model, pContext, id);
                    model.getPlanningLink().setSelected(true);
                    model.setSearchScope("requirements");

                    String messageTemplate = Messages.getString("RequirementFolderService.ErrorFetchingRequirementFolderWithID");
                    // The localized template gets the requested id as its only argument, so the
                    // message names the folder that could not be found.
                    String message = MessageFormat.format(messageTemplate, id);

                    return showProjectErrorPage(model, message);
                }
                throw e;
            }
        }
        catch (WebApplicationException e)
        {
            // Both a failed project lookup and a non-404 folder error from the inner block end up
            // here.
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * JSON list of HPQC defects linked to this folder. All of the work is delegated to the
     * ServiceBase overload, with "requirement" passed as its last argument.
     */
    @GET
    @Path("{id}/internal/linkedDefects")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHPLinkedDefects(@PathParam("id") String id)
    {
        return getHPLinkedDefects(id, domainName, projectName, "requirement");
    }
    
    /**
     * Returns the requirements of one folder as a JSON array of {uri, label} pairs. The
     * oslc.pageSize query value defaults to -1 and is passed to the manager unchanged. -1 is the
     * same value that other methods in this class pass when they load a folder's requirements.
     */
    @GET
    @Path("{id}/requirementLinks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequirementFolderLinks(@PathParam("id") String id,
                                              @QueryParam("oslc.pageSize") @DefaultValue("-1") int pageSize)
            throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException,
            JSONException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // The manager is called once with the page size, and the loop below only reformats
            // what it returns. An empty list yields "[]".
            List<Requirement> requirements = getHPQCOSLCManager().getRequirementsForCollection(pContext, id, pageSize);
            /*
             * [ {"uri": "...", "label": "..." }, {...} ]
             */
            JSONArray response = new JSONArray();
            for (Requirement requirement : requirements)
            {
                // Each element has the shape {"uri": requirement resource URI, "label":
                // "identifier: title"}, matching the template in the comment above.
                JSONObject o = new JSONObject();

                // Add the URI
                o.put("uri", requirement.getAbout().toString());

                // Add the label
                String label = requirement.getIdentifier() + ": " + requirement.getTitle();
                o.put("label", label);

                response.add(o);
            }
            // write() serializes the array to a JSON string, and that string becomes the 200
            // response body.
            return Response.ok(response.write()).build();
        }
        catch (ClientWebException e)
        {
            // The message gets "domain/project" as its first argument and the folder id as its
            // second; for example, "D1/P1" and "7".
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetRequirementLinks"),
                                                  domainName + "/" + projectName, id);
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetRequirementLinks"),
                                                  domainName + "/" + projectName, id);
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            // Rethrown before the generic Exception catch, so authorization failures reach the
            // framework's own handling instead of being turned into a 500.
            throw e;
        }
        catch (Exception e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetRequirementLinks"),
                                                  domainName + "/" + projectName, id);
            LOGGER.error(message, e);
            // The generic fallback returns the exception's own message as plain text with status
            // 500. The localized message goes to the log only.
            return Response.status(500).type("text/plain").entity(e.getMessage()).build();
        }
    }
    
    /**
     * Given a requirement collection URI from a remote RM provider, this finds collections at
     * related RM providers that reference it. It returns a flat JSON array of {uri, label} pairs
     * gathered from every related provider.
     */
    @GET
    @Path("internal/referencesRequirementCollections")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRelatedRequirementCollections(@QueryParam("uri") String uri)
            throws RESTException, MalformedURLException, IOException, ServerException
    {
        try
        {
            // A null or empty uri is rejected with 400 before any project lookup or remote call is
            // made.
            if (uri == null || "".equals(uri))
                return Response.status(Status.BAD_REQUEST).build();
            
            // Need to get the query capabilities for any related RM Project Associations
            ProjectContext pContext = getHPQCOSLCManager().getCaseProjectContext(domainName, projectName);
            // The RM client is built from the current HTTP request, so remote calls run with that
            // user's OAuth credentials. When the user has not authorized the provider yet, the
            // result is the OAuthRedirectException handled below.
            RMClientManager rmClient = new RMClientManager(httpRequest);
            // With no related RM project associations this list is empty, the loop does nothing,
            // and the response is "[]".
            List<QueryCapability> queryCapabilities = getRelatedCollectionQueryCapabilities(pContext, rmClient);

            JSONArray response = new JSONArray();
            for (QueryCapability query : queryCapabilities)
            {
                // Each provider's query base is queried separately for collections that reference
                // the given URI. Results are appended in provider order without removing
                // duplicates, so a collection returned by two providers appears twice.
                RequirementCollection[] references = rmClient.queryReferencesRequirementCollectionLinks(query.getQueryBase(), uri);
                
                for (RequirementCollection collection : references)
                {
                    JSONObject o = new JSONObject();
                    
                    // Add the URI
                    o.put("uri", collection.getAbout().toString());

                    // Add the label
                    String label = collection.getIdentifier() + ": " + collection.getTitle();
                    o.put("label", label);
                    response.add(o);
                }
            }

            return Response.ok(response.write()).build();            
        }
        catch(OAuthRedirectException e)
        {
            // Report the authorization url to the caller
            return Response.status(Status.FORBIDDEN)
                                    .header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
                                    .build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToGetRelatedRequirementCollectionLinks");
            return handleClientWebException(message, e);
        }
        catch (RESTException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToGetRelatedRequirementCollectionLinks");
            // RESTException is the adapter's own exception type and has a dedicated ServiceBase
            // handler. This endpoint catches it separately so it does not fall into the generic
            // 500.
            return handleRESTException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToGetRelatedRequirementCollectionLinks");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToGetRelatedRequirementCollectionLinks");
            LOGGER.error(message, e);
            // This fallback puts both the localized message and the exception message in the body,
            // separated by a space.
            return Response.status(500).entity(message + " " + e.getMessage()).build();
        }
    }
    
    /**
     * Looks up every project association of kind "related-to-rm" for the project, then asks each
     * associated provider's services document for its query capability for the RM
     * RequirementCollection type. The result has one capability per association, in the order the
     * associations were returned. A failed discovery throws and aborts the whole list; partial
     * results are not kept.
     */
    private List<QueryCapability> getRelatedCollectionQueryCapabilities(ProjectContext pContext, RMClientManager rmClient)
            throws PersistenceException, KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException,
            IOException, OAuthException, URISyntaxException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException
    {
        List<ProjectAssociation> associations = ProjectAssociationManager.getInstance().getAssociationsForProject(pContext, "related-to-rm");
        List<QueryCapability> queryCapabilities = new ArrayList<QueryCapability>();
        
        for (ProjectAssociation assoc : associations)
        {
            // Discovery works from the provider's services URI as a string and filters by resource
            // type, so only the requirement-collection query of each provider is used.
            QueryCapability collectionQuery = rmClient.discoveryQueryCapability(assoc.getProvider().getServices().toString(), "http://open-services.net/ns/rm#RequirementCollection");
            queryCapabilities.add(collectionQuery);
        }
        return queryCapabilities;
    }

    /**
     * Returns one folder as an OSLC resource in RDF/XML, XML or JSON, serialized by the registered
     * providers from the RequirementCollection object.
     */
    @GET
    @Path("{id}")
    @Produces({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getRequirementsFolder(@PathParam("id") String id) throws RESTException, URISyntaxException,
            ServletException, IOException, ServerException, JAXBException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("getRequirementsFolder(" + id + ")");
            }
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // Unlike the HTML page, this lookup passes a third argument, true, to
            // getRequirementFolder.
            RequirementCollection requirementFolder = getHPQCOSLCManager().getRequirementFolder(pContext, id, true);
            // The ETag is the current time in milliseconds, as a decimal string. Two responses
            // produced in different milliseconds therefore never share a tag.
            String now = System.currentTimeMillis() + "";
            // setDefaultHeaders from ServiceBase is applied first, and the etag header is then
            // added to the builder it returns.
            ResponseBuilder builder = setDefaultHeaders(Response.ok(requirementFolder));
            builder = builder.header("etag", now);
            return builder.build();
        }
        catch (ClientWebException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderServices.FailedToGetRequirementFolder"),
                                                  domainName + "/" + projectName, id);
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderServices.FailedToGetRequirementFolder"),
                                                  domainName + "/" + projectName, id);
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderServices.FailedToGetRequirementFolder"),
                                                  domainName + "/" + projectName, id);
            LOGGER.error(message, e);
            return Response.status(500).type("text/plain").entity(e.getMessage()).build();
        }
    }
    
    /**
     * JSON array of the direct child folders of one folder, each as {uri, label}. A folder with no
     * children yields "[]".
     */
    @GET
    @Path("{id}/internal/childRequirementFolders")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getChildRequirementsFolders(@PathParam("id") String id)
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // Only the immediate children are returned by this call. The full hierarchy comes from
            // the tree endpoints further down.
            List<RequirementCollection> reqFolders = manager.getChildRequirementFolders(pContext, id);

            JSONArray response = new JSONArray();

            for (RequirementCollection reqFolder : reqFolders)
            {
                JSONObject o = new JSONObject();

                // Add the URI
                o.put("uri", reqFolder.getAbout().toString());

                // Format the label the way we want to see it
                String label = reqFolder.getIdentifier() + ": " + reqFolder.getTitle();
                o.put("label", label);

                response.add(o);
            }
            return Response.ok(response.write()).build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("RequirementFolderServices.FailedToGetChildRequirementFolders");
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("RequirementFolderServices.FailedToGetChildRequirementFolders");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("RequirementFolderServices.FailedToGetChildRequirementFolders");
            LOGGER.error(message, e);
            // This fallback sets no content type, unlike some other 500 responses in this class,
            // and puts only the exception message in the body.
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    /**
     * Reports suspect links for the requirements of one folder. The body has the shape {"entries":
     * [...], "profiles": [...]}, with one entry per suspect entry found by each configured suspect
     * profile.
     */
    @GET
    @Path("{id}/internal/suspectRequirements")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSuspectRequirements(@PathParam("id") String id) throws MalformedURLException, IOException, ServerException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // The profiles come from persistence for this project. Both keys are put into the
            // response before any remote work starts, so every early return still contains the
            // profile list and an empty entries array.
            Collection<SuspectProfile> profiles = SuspectProfileManager.getInstance().getSuspectProfiles(pContext);

            JSONObject response = new JSONObject();
            JSONArray entries = new JSONArray();
            response.put("entries", entries);
            response.put("profiles", toJson(profiles));

            // Now, query all of the related suspect entries
            List<Requirement> requirements = getHPQCOSLCManager().getRequirementsForCollection(pContext, id, -1);
            // With no requirements there is nothing to check, so no RM client is created and no
            // remote call is made.
            if(requirements.isEmpty())
                return Response.ok(response.write()).build();
            
            // Maps each requirement's resource URI to its "identifier: title" label. This lets
            // suspect targets, which are identified by URI, be labeled without a further lookup.
            HashMap<URI, String> titles = new HashMap<URI, String>();
            
            for (Requirement r : requirements)
            {
                titles.put(r.getAbout(), r.getIdentifier() + ": " + r.getTitle());
            }
            
            // The RM client is created only after the requirement list is known to be non-empty,
            // because creating it depends on the request's OAuth state.
            OslcClientManager rmClient = new RMClientManager(httpRequest);

            for (SuspectProfile profile : profiles)
            {
                // One remote status query is made per profile, covering all requirements at once.
                // A null result, meaning nothing to report for that profile, is skipped.
                SuspectEntriesQuery query = rmClient.getResourcesSuspectStatus(profile, requirements);
                if (query != null)
                {
                    // Entries are not de-duplicated. A requirement flagged by two profiles appears
                    // twice, each time with its own profile URI and title.
                    for (SuspectEntry e : query.getSuspectEntries())
                    {
                        JSONObject o = new JSONObject();
                        o.put("source", e.getSource().toString());
                        o.put("target", e.getTarget().toString());
                        // The label is looked up by the suspect entry's target URI, so it is found
                        // only when that target is one of this folder's requirements.
                        o.put("targetLabel", titles.get(e.getTarget()));
                        o.put("suspectEntry", e.getAbout().toString());
                        o.put("suspectProfile", profile.getAbout().toString());
                        o.put("suspectProfileTitle", profile.getTitle());
                        entries.add(o);
                    }
                }
            }
            return Response.ok(response.write()).build();
        }
        catch (OAuthRedirectException e)
        {
            // Report the authorization url to the caller
            String authorizationUrl = getAuthorizationUrl(httpRequest, e);
            // Unlike the related-collections endpoint, the authorization URL is sent both in the
            // X-OAuth-Authorization header and as the response body.
            return Response.status(Status.FORBIDDEN)
                                    .header("X-OAuth-Authorization", authorizationUrl)
                                    .entity(authorizationUrl)
                                    .build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    /**
     * Gadget variant of the suspect report. The body has the shape {"extendedResults":
     * {"profiles": [...]}, "results": [{uri, label}], "totalCount": n}, with each suspect
     * requirement listed once no matter how many profiles flag it.
     */
    @GET
    @Path("{id}/internal/suspectRequirementsGadget")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSuspectRequirementsForGadget(@PathParam("id") String id) throws MalformedURLException, IOException, ServerException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            Collection<SuspectProfile> profiles = SuspectProfileManager.getInstance().getSuspectProfiles(pContext);

            JSONObject response = new JSONObject();
            JSONObject extendedResults = new JSONObject();
            response.put("extendedResults", extendedResults);
            // Profiles are always returned under extendedResults, even when there are none, so the
            // gadget can show which profiles apply.
            extendedResults.put("profiles", toJson(profiles));
            
            // With zero profiles, no suspect status can be computed, so the response returns an
            // empty result and a count of 0 without loading the folder's requirements.
            if(profiles.size() == 0)
            {
                response.put("results", new JSONArray());
                response.put("totalCount", 0);
                return Response.ok(response.write()).build();
            }

            // Now, query all of the related requirements
            List<Requirement> requirements = getHPQCOSLCManager().getRequirementsForCollection(pContext, id, -1);
            // The same empty result is returned when the folder has no requirements, again before
            // any RM client is created.
            if(requirements.isEmpty())
            {
                response.put("results", new JSONArray());
                response.put("totalCount", 0);
                return Response.ok(response.write()).build();
            }
            
            HashMap<URI, String> titles = new HashMap<URI, String>();
            
            for (Requirement r : requirements)
            {
                titles.put(r.getAbout(), r.getIdentifier() + ": " + r.getTitle());
            }
            
            OslcClientManager rmClient = new RMClientManager(httpRequest);
            
            JSONArray suspectReqs = new JSONArray();
            // The results array is attached to the response before it is filled. Entries added in
            // the loop therefore appear in the written JSON without being put a second time.
            response.put("results", suspectReqs);
            // Holds the target URIs already emitted. HashSet.add returns false for a repeat, so a
            // target is listed once; for example, if profiles A and B both flag requirement T,
            // results holds one entry for T.
            Set<String> links = new HashSet<String>();
            for (SuspectProfile profile : profiles)
            {
                SuspectEntriesQuery query = rmClient.getResourcesSuspectStatus(profile, requirements);
                if (query != null)
                {
                    for (SuspectEntry e : query.getSuspectEntries())
                    {
                        String link = e.getTarget().toString();
                        if(links.add(link))
                        {
                            JSONObject o = new JSONObject();
                            o.put("uri", e.getTarget().toString());
                            o.put("label", titles.get(e.getTarget()));
                            suspectReqs.add(o);
                        }
                    }
                }
            }
            // totalCount is the size after de-duplication, so in the two-profile example above it
            // is 1, not 2.
            response.put("totalCount", suspectReqs.size());
            return Response.ok(response.write()).build();
        }
        catch (OAuthRedirectException e)
        {
            // Report the authorization url to the caller
            String authorizationUrl = getAuthorizationUrl(httpRequest, e);
            return Response.status(Status.FORBIDDEN)
                                    .header("X-OAuth-Authorization", authorizationUrl)
                                    .entity(authorizationUrl)
                                    .build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleClientWebException(message, e);
        }
        catch(ClientAuthenticationException e)
        {
            // An expired or invalid OAuth token during the remote call is handled apart from the
            // other failures. The log entry here has no stack trace.
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            LOGGER.error(message);
            try
            {
                // Lets the OAuth filter react to the bad token through the live request and
                // response. If that itself fails with a ServletException, the error is only logged
                // and the 401 is still returned.
                OAuthFilter.handleInvalidExpiredTokenError(httpRequest, httpResponse);
            }
            catch (ServletException e1)
            {
                LOGGER.error(e1);
            }
            // Returns 401 with the exception message as the body, so the gadget can tell an
            // expired token apart from other errors.
            return Response.status(401).entity(e.getMessage()).build();
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    /**
     * Renders the dialog used to pick a requirement folder. The model carries the project name and
     * base view settings.
     */
    @GET
    @Path("selector")
    @Produces(MediaType.TEXT_HTML)
    public Response getRequirementFolderSelector() throws URISyntaxException, ServerException, ServletException,
            IOException
    {
        try
        {
            String URL = "/requirementCollections/selector.jsp";
            RequirementFolderDialogModel model = new RequirementFolderDialogModel();
            model.setProjectName(projectName);
            // The context is built directly from the two names instead of through
            // getCaseProjectContext, so the manager performs no project lookup while rendering
            // this dialog.
            initViewModelBase(model, new ProjectContext(domainName, projectName));
            return new Viewable(URL, model).getResponse(httpRequest, httpResponse);
        }
        catch (WebApplicationException e)
        {
            // Render a project context error page if there is a problem.
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * Renders the dialog used to create a requirement folder. It is set up the same way as the
     * selector, with a different JSP.
     */
    @GET
    @Path("creator")
    @Produces(MediaType.TEXT_HTML)
    public Response getRequirementFolderCreator() throws URISyntaxException, ServerException, ServletException,
            IOException
    {
        try
        {
            // The form in this page is expected to post parent-id, title and description. Those
            // are the form fields that createRequirementFolderHTMLForm reads.
            String URL = "/requirementCollections/creator.jsp";
            RequirementFolderDialogModel model = new RequirementFolderDialogModel();
            model.setProjectName(projectName);
            initViewModelBase(model, new ProjectContext(domainName, projectName));
            return new Viewable(URL, model).getResponse(httpRequest, httpResponse);
        }
        catch (WebApplicationException e)
        {
            // Render a project context error page if there is a problem.
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * OSLC compact rendering of one folder. It contains an XML-escaped title, an icon URI and a
     * small-preview link that points back at this resource's smallPreview sub-path.
     */
    @GET
    @Path("{id}")
    @Produces({ "application/x-oslc-compact+xml", "application/x-oslc-compact+json" })
    public Response getCompact(@PathParam("domainName") String domainName,
                               @PathParam("projectName") String projectName, @PathParam("id") String id)
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            RequirementCollection requirementFolder = getHPQCOSLCManager().getRequirementFolder(context, id);
            // A missing folder is turned into a 404. The WebApplicationException catch below of
            // this same method receives it and passes it to handleWebApplicationException, so the
            // client gets the handled response rather than a raw exception.
            if (requirementFolder == null)
            {
                // There is no requirement folder with the requested id
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            Compact compact = new Compact();

            compact.setAbout(requirementFolder.getAbout());

            String unescapedTitle = requirementFolder.getIdentifier() + ": " + requirementFolder.getTitle();
            // Escapes XML special characters in the label; for example, "12: A & B" becomes "12: A
            // &amp; B". This is needed because the compact title is emitted as an XML literal.
            String titleXmlLiteral = StringEscapeUtils.escapeXml(unescapedTitle);
            compact.setTitle(titleXmlLiteral);

            // The icon URI is the application base URI plus
            // "../theme/hpqc-icons/req-collection_obj.gif". normalize() removes the ".." segment,
            // so the result points at the theme folder beside the base path.
            compact.setIcon(uriInfo.getBaseUriBuilder().path("..").path("theme").path("hpqc-icons/req-collection_obj.gif").build().normalize());

            Preview smallPreview = new Preview();

            // The absolute path builder starts from the URI of this request,
            // ".../requirementCollections/{id}". Appending "smallPreview" targets the
            // getSmallPreview resource below.
            UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            URI smallPreviewUri = ub.path("smallPreview").build();

            // These width and height values are size hints only; the OSLC consumer decides how to
            // size the preview frame.
            smallPreview.setHintWidth("500px");
            smallPreview.setHintHeight("300px");
            smallPreview.setDocument(smallPreviewUri);
            compact.setSmallPreview(smallPreview);

            return Response.ok(compact).build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("TestPlansService.FailedToGetTestFolderCompactRendering");
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("TestPlansService.FailedToGetTestFolderCompactRendering");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("TestPlansService.FailedToGetTestFolderCompactRendering");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    /**
     * HTML small preview that the compact rendering points to. It renders the folder into
     * smallPreview.jsp, and project or folder errors go to handleGetProjectExecption.
     */
    @GET
    @Path("{id}/smallPreview")
    @Produces(MediaType.TEXT_HTML)
    public Response getSmallPreview(@PathParam("domainName") String domainName,
                                    @PathParam("projectName") String projectName, @PathParam("id") String id)
            throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            RequirementCollection requirementFolder = getHPQCOSLCManager().getRequirementFolder(pContext, id);

            RequirementsFolderViewModel model = new RequirementsFolderViewModel();
            // This overload gets no title argument, unlike the detail page, and no navigation link
            // or search scope is set on the preview model.
            initProjectContextViewModel(model, pContext);
            model.setRequirementFolder(requirementFolder);
            Viewable preview = new Viewable("/requirementCollections/smallPreview.jsp", model);

            return preview.getResponse(httpRequest, httpResponse);
        }
        catch (WebApplicationException e)
        {
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }

    /**
     * Returns the whole requirement folder hierarchy as one nested JSON object, built from the
     * root of a tree that the manager assembles.
     */
    @GET
    @Path("internal/folders")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequirementFolders(@PathParam("domainName") String domainName,
                                          @PathParam("projectName") String projectName) throws RESTException,
            JSONException, ServiceException, ServerException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            // A null root id asks the manager for the tree from the top, whereas getChildFolders
            // passes a specific parent id.
            RequirementFolderTree tree = getHPQCOSLCManager().getRequirementFolderTree(pContext, null);

            JSONObject json = toJSONObject(tree.getRoot());

            CacheControl cacheControl = new CacheControl();
            // The no-cache directive makes clients revalidate before reusing a stored tree, so
            // folders that were added or renamed appear on the next request.
            cacheControl.setNoCache(true);
            return Response.ok(json.toString()).type(MediaType.APPLICATION_JSON).cacheControl(cacheControl).build();
        }
        catch (ClientWebException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetAllRequirementFolders"),
                                                  domainName + "/" + projectName);
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetAllRequirementFolders"),
                                                  domainName + "/" + projectName);
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetAllRequirementFolders"),
                                                  domainName + "/" + projectName);
            LOGGER.error(message, e);
            return Response.status(500).type("text/plain").entity(message + " " + e.getMessage()).build();
        }
    }

    /**
     * Returns the folder subtree under one parent id as nested JSON. It has no try/catch, so any
     * failure propagates to the JAX-RS runtime's own exception mapping instead of the handlers
     * used elsewhere in this class.
     */
    @GET
    @Path("internal/folders/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getChildFolders(@PathParam("id") String parentId) throws RESTException, JSONException,
            ServiceException, ServerException, UnsupportedEncodingException
    {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        RequirementFolderTree tree = manager.getRequirementFolderTree(context, parentId);

        // Unlike the full-tree endpoint, this response sets no cache-control header.
        JSONObject json = toJSONObject(tree.getRoot());
        return Response.ok(json.toString()).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * This is used to help populate the selection dialog via the above service.
     * The requirements of the supplied folder Id are added to the folder tree here.
     * 
     * @param folderId
     */
    @GET
    @Path("internal/folders/{id}/requirements")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRequirements(@PathParam("id") String folderId) throws RESTException, URISyntaxException,
            ServletException, IOException, ServerException, JAXBException, JSONException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getRequirements(" + folderId + ")");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        // The tree is built for the folder first. Its requirements are then attached to it, so the
        // JSON contains both sub-folders and the requirements of this folder.
        RequirementFolderTree tree = manager.getRequirementFolderTree(context, folderId);

        if (folderId != null)
        {
            // -1 is passed as the page size, the same value used elsewhere in this class when a
            // folder's requirements are loaded.
            List<Requirement> requirements = getHPQCOSLCManager().getRequirementsForCollection(context, folderId, -1);
            for (Requirement requirement : requirements)
            {
                // Each requirement is handed to the tree's add method, so the tree decides where
                // it sits.
                tree.add(requirement);
            }                
        }
        // This overload takes an extra "requirements" argument, unlike the folder-only endpoints.
        // The JSONObject is handed to the runtime as the entity rather than as a string, and the
        // ServiceBase default headers are applied.
        JSONObject json = toJSONObject(tree.getRoot(), "requirements");
        return setDefaultHeaders(Response.ok(json)).build();
    }

    /**
     * This CREATES a new Requirement for the given ID in HPQC with the given URI from a remote provider
     * and links it to the remote requirement.
     * 
     * @param domainName
     * @param projectName
     * @param id
     * @param remoteRequirementURI
     */
    @POST
    @Path("{id}/reconcileRequirement")
    public Response reconcileRequirement(@PathParam("domainName") String domainName,
                                         @PathParam("projectName") String projectName, 
                                         @PathParam("id") String id,
                                         @FormParam("requirement") String remoteRequirementURI)
            throws RESTException, ServiceException, ServerException, URISyntaxException
    {
        // The remote-requirement step and the link step below use the same RM client, so both
        // calls run under the caller's credentials.
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        RMClientManager rmClient = new RMClientManager(httpRequest);
        Requirement remoteReq, hpReq;
        // Step one fetches the remote requirement and creates a matching HPQC requirement under
        // folder id. Every catch below returns or throws, which is what lets the compiler treat
        // remoteReq and hpReq as assigned once this block completes.
        try
        {
            remoteReq = rmClient.getRequirement(remoteRequirementURI);
            hpReq = manager.createRelatedRequirement(rmClient, pContext, id, remoteReq);
        }
        catch(PersistenceException e)
        {
            // A persistence failure, such as the adapter's stored configuration being unavailable,
            // is reported as 503 with no body.
            return Response.status(Status.SERVICE_UNAVAILABLE).build();
        }
        catch(RestException e)
        {
            LOGGER.error(e.getMessage(), e);
            return Response.status(Status.CONFLICT).entity(Messages.getString("RequirementFolderServices.CouldNotGenerateRequirement")).build();
        }
        catch(UnauthorizedException e)
        {
            throw e;
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("RequirementFolderServices.CouldNotGenerateRequirement");
            return handleWebApplicationException(message, e);
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("RequirementFolderServices.CouldNotGenerateRequirement");
            return handleClientWebException(message, e);
        }
        catch (RESTException e)
        {
            String message = Messages.getString("RequirementFolderServices.CouldNotGenerateRequirement");
            return handleRESTException(message, e);
        }
        catch (Exception e)
        {
            String message = Messages.getString("RequirementFolderServices.CouldNotGenerateRequirement");
            LOGGER.error(message, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
        
        // Step two links the new HPQC requirement and the remote requirement with a references
        // link. It runs only when step one returned a requirement.
        try
        {
            manager.createReferencesLink(pContext, rmClient, remoteReq, hpReq);
        }
        catch(RestException e)
        {
            LOGGER.error(e.getMessage(), e);
            return Response.status(Status.CONFLICT).entity(Messages.getString("RequirementFolderServices.CouldNotGenerateRequirement")).build();
        }
        catch(UnauthorizedException e)
        {
            throw e;
        }
        catch (ClientWebException e)
        {
            // The message gets the project context, "Requirement " plus the new HPQC identifier,
            // and the Dublin Core references predicate as its three arguments.
            String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), pContext, "Requirement " + hpReq.getIdentifier(), "http://purl.org/dc/terms/references");
            return handleClientWebException(message, e);
        }
        catch (RESTException e)
        {
            String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), pContext, "Requirement " + hpReq.getIdentifier(), "http://purl.org/dc/terms/references");
            return handleRESTException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), pContext, "Requirement " + hpReq.getIdentifier(), "http://purl.org/dc/terms/references");
            return handleWebApplicationException(message, e);
        }
        catch (Exception e) 
        {
            String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), pContext, "Requirement " + hpReq.getIdentifier(), "http://purl.org/dc/terms/references");
            LOGGER.error(message, e);
            return Response.status(Status.INTERNAL_SERVER_ERROR).type("text/plain").entity(e.getMessage()).build();
        }
        // Success returns 201 Created, with the Location header set to the new HPQC requirement's
        // resource URI and no body.
        return Response.created(hpReq.getAbout()).build();
    }   
    
    /**
     * HTML page for reconciling a folder against a remote requirement collection. The page title
     * is built from the folder's link label.
     */
    @GET
    @Path("{id}/reconcile")
    @Produces({ MediaType.TEXT_HTML, MediaType.WILDCARD })
    public Response getReconcilePage(@PathParam("domainName") String domainName,
            @PathParam("projectName") String projectName, @PathParam("id") String id) throws URISyntaxException,
            RESTException, ServletException, IOException, ServerException, JAXBException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            try
            {
                RequirementCollection requirementFolder = getHPQCOSLCManager().getRequirementFolder(context, id);

                RequirementsFolderViewModel model = new RequirementsFolderViewModel();
                // The localized title template receives the manager's link label for the folder as
                // its single argument.
                String title = MessageFormat.format(Messages.getString("PageTitle.ReconcileRequirementFolder"),
                                                    manager.getLinkLabel(requirementFolder));

                initProjectContextViewModel(model, context, title);
                model.setRequirementFolder(requirementFolder);
                model.getRequirementsLink().setSelected(true);
                String hpURL = manager.getHPQCRequirementURL(context, HPConfiguration.getInstance().getHPServerURL(), requirementFolder.getIdentifier());
                
                model.setHPServerUrl(hpURL);
                Viewable reconcileView = new Viewable("/requirementCollections/reconcile.jsp", model);
                return reconcileView.getResponse(httpRequest, httpResponse);
            }
            catch (WebApplicationException e)
            {
                // As on the detail page, only a 404 becomes a project error page. Here the search
                // scope is "testPlans", and the message is the unformatted "failed to get folder"
                // text without the id.
                if (Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus())
                {
                    ErrorViewModel model = new ErrorViewModel();
                    initProjectContextViewModel(model, context, id);
                    model.getPlanningLink().setSelected(true);
                    model.setSearchScope("testPlans");

                    String message = Messages.getString("RequirementFolderServices.FailedToGetRequirementFolder");
                    return showProjectErrorPage(model, message);
                }
                throw e;
            }
        }
        catch (WebApplicationException e)
        {
            return handleGetProjectExecption(e, domainName, projectName);
        }
    }
    
    /**
     * For the remote requirement collection given in the "requirementCollection" query parameter,
     * this fetches each requirement it uses. It returns a JSON array of {uri, label, status,
     * references}, one per used requirement, in the order of the collection's uses.
     */
    @GET
    @Path("{id}/reconcile/requirements")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getRequirementsFromCollection(@PathParam("domainName") String domainName,
            @PathParam("projectName") String projectName, @PathParam("id") String id, @QueryParam("requirementCollection") String uri) throws URISyntaxException,
            RESTException, ServletException, IOException, ServerException, JAXBException, KeyManagementException,
            NoSuchAlgorithmException, OAuthException, JSONException, PersistenceException
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            JSONArray uses = new JSONArray();

            RMClientManager rmClient = new RMClientManager(httpRequest);
            // The collection is read from the remote RM provider, not from HPQC. If the caller has
            // not authorized that provider, the OAuthRedirectException handler below returns 403.
            RequirementCollection collection = rmClient.getRequirementCollection(uri);

            for (URI reqUri : collection.getUses())
            {
                // Each used requirement costs one remote call, so a collection with 20 uses makes
                // 21 requests in all, counting the one for the collection itself.
                Requirement req = rmClient.getRequirement(reqUri.toString());
                JSONObject o = new JSONObject();
                o.put("uri", req.getAbout().toString());
                o.put("label", manager.getLinkLabel(req));
                // A failure to compute the status is only logged. The entry is still emitted,
                // without a "status" key, so one bad requirement does not fail the whole list.
                try
                {
                    o.put("status", manager.getStatusLabel(rmClient, req));
                }
                catch(Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
                // The array is put on the object before it is filled, and the values of all of the
                // requirement's references links are then appended to it as strings.
                JSONArray references = new JSONArray();
                o.put("references", references);
                for(Link referencesLink : req.getReferences())
                {
                    references.put(referencesLink.getValue().toString());
                }
                uses.add(o);
            }

            return Response.ok(uses.write()).build();
        }
        catch(OAuthRedirectException e)
        {
            // Report the authorization url to the caller
            return Response.status(Status.FORBIDDEN)
                                    .header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e))
                                    .build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("TestPlansService.FailedToGetRequirementsFromCollection");
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("TestPlansService.FailedToGetRequirementsFromCollection");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("TestPlansService.FailedToGetRequirementsFromCollection");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    /**
     * Creates a folder from a form post to the collection URL. parent-id picks the parent folder,
     * and title and description come from the form. The response lists the new folder in an
     * oslc:results array.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    // parent-id is the id of the parent folder
    public Response createRequirementFolderHTMLForm(@FormParam("parent-id") String parentid,
                                                    @FormParam("title") String title,
                                                    @FormParam("description") String description)
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            // The manager creates the folder in HPQC and returns the new folder's URL as a string.
            // The RequirementCollection below is built locally from that URL and the submitted
            // values, not read back from the server.
            String url = manager.createRequirementFolder(context, parentid, title, description);
            // new URI throws URISyntaxException for a malformed URL, and the generic catch turns
            // that into a 500 with both messages in the body.
            RequirementCollection requirementFolder = new RequirementCollection(new URI(url));
            requirementFolder.setTitle(title);
            requirementFolder.setDescription(description);
            /* {
             *   "oslc:results": [
             *      { "rdf:resource": uri, "oslc:label", label }
             *   ]
             * }
             */
            JSONObject response = new JSONObject();
            JSONArray results = new JSONArray();
            response.put("oslc:results", results);
            JSONObject testFolder = new JSONObject();
            // The label follows the "identifier: title" pattern used across this class. The title
            // is the one posted in the form.
            String label = requirementFolder.getIdentifier() + ": " + requirementFolder.getTitle();
            testFolder.put("oslc:label", label);
            testFolder.put("rdf:resource", requirementFolder.getAbout().toString());
            results.add(testFolder);
            return Response.ok(response.write()).build();
        }
        catch (ClientWebException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToCreateRequirementFolder");
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToCreateRequirementFolder");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToCreateRequirementFolder");
            LOGGER.error(message, e);
            return Response.status(500).type("text/plain").entity(message + " " + e.getMessage()).build();
        }
    }
    
    /**
     * OSLC query endpoint at the collection root, producing RDF/XML, XML or JSON.
     */
    @GET
    @Produces({ "application/rdf+xml", MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response getRequirementFolders(@QueryParam("oslc.where") String where)
    {
        LOGGER.debug("getRequirementFolders where: " + where);

        List<RequirementCollection> requirements = new ArrayList<RequirementCollection>();
        // The anonymous subclass (the empty braces) keeps the generic type
        // List<RequirementCollection> available at runtime despite erasure, so the runtime can
        // choose a message body writer for a list of collections.
        GenericEntity<List<RequirementCollection>> entity = new GenericEntity<List<RequirementCollection>>(
                                                                                                           requirements)
        {
        };

        return Response.ok(entity).build();
    }
    
    /**
     * Flat JSON list of every requirement folder in the project. Each entry has the shape {uri,
     * label, id}, with the label from the manager and the HPQC identifier as id.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("internal/allFolders")
    public Response getAllFoldersInternal()
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            // Unlike the tree endpoints, this returns the folders without nesting, in the order
            // the manager supplies them.
            List<RequirementCollection> folders = manager.getAllRequirementFolders(context);
            
            JSONArray response = new JSONArray();
            for (RequirementCollection folder : folders)
            {
                JSONObject o = new JSONObject();
                o.put("uri", folder.getAbout().toString());
                o.put("label", manager.getLinkLabel(folder));
                o.put("id", folder.getIdentifier());
                response.add(o);
            }
            return Response.ok(response.write()).build();
        }
        catch (ClientWebException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetAllRequirementFolders"),
                                                  domainName + "/" + projectName);
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetAllRequirementFolders"),
                                                  domainName + "/" + projectName);
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String message = MessageFormat.format(Messages.getString("RequirementFolderService.FailedToGetAllRequirementFolders"),
                                                  domainName + "/" + projectName);
            LOGGER.error(message, e);
            return Response.status(500).type("text/plain").entity(message + " " + e.getMessage()).build();
        }
    }
    
    /**
     * Exports the requirements of one folder as XML through the data service. The oslc.pageSize
     * value, which defaults to -1, is passed to the manager unchanged, as in
     * getRequirementFolderLinks.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("{id}/export/requirements")
    public Response exportRequirementsData(@PathParam("id") String id,
                                           @QueryParam("oslc.pageSize") @DefaultValue("-1") int pageSize)
    {
        try
        {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
            List<Requirement> requirements = getHPQCOSLCManager().getRequirementsForCollection(pContext, id, pageSize);
            // The exported DataSource becomes the response entity, so a registered provider for
            // that type writes the XML body.
            DataSource ds = DataService.getInstance().exportRequirements(requirements);
            return Response.ok(ds).build();
        } 
        catch (ClientWebException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToGetRequirementLinks");
            return handleClientWebException(message, e);
        }
        catch (WebApplicationException e)
        {
            String message = Messages.getString("RequirementFolderService.FailedToGetRequirementLinks");
            return handleWebApplicationException(message, e);
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // The export reuses the requirement-links failure message, so a failed export is
            // logged under the same localized text as a failed link listing.
            String message = Messages.getString("RequirementFolderService.FailedToGetRequirementLinks");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
}
