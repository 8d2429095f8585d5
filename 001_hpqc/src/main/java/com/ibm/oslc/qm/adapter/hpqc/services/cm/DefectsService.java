/*
 * Serves the defects of one HP Quality Center domain and project as OSLC change requests over
 * JAX-RS. It returns HTML pages (dashboard, resource page, small preview, search dialog), JSON
 * lists for the adapter's own UI, and OSLC RDF, XML and compact representations. It also handles
 * updates, link add/remove, prefill data and audit history. Most handlers turn the injected
 * domainName and projectName into a ProjectContext through HPQCOSLCManager, let the manager fetch
 * or change data, and then shape the result. Link-adding handlers create backlinks on the remote
 * change management server through CMClientManager before recording the links on the defect.
 * Link-removing handlers also remove the remote backlink first.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.cm;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.RDF;
import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.QueryResponse;
import com.ibm.oslc.qm.adapter.hpqc.client.CMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.SearchDialogModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.model.cm.DefectDashboardViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.cm.DefectViewModel;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import javax.xml.namespace.QName;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.model.Compact;
import org.eclipse.lyo.oslc4j.core.model.Preview;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

@Path("/domains/{domainName}/projects/{projectName}/defects")
/**
 * defects service
 *
 */
public class DefectsService extends ServiceBase implements IHPConstants {
    /**
     * Shared by all instances; used for debug tracing on entry and for warnings when backlinks,
     * link types or prefill conversions fail.
     */
    private static Logger LOGGER = Logger.getLogger(DefectsService.class);
    /**
     * Injected by JAX-RS from the class-level path template before a handler runs; each handler
     * reads these two fields rather than taking them as parameters.
     */
    @PathParam("domainName")
    private String domainName;
    @PathParam("projectName")
    private String projectName;

    /**
     * Renders the defect dashboard page. It builds a DefectDashboardViewModel from the project,
     * the CM service URI and a localized title formatted with the project's title. It marks the
     * defects navigation entry and search scope, and forwards to defectWelcome.jsp.
     */
    @GET
    @Path("dashboard")
    @Produces({MediaType.TEXT_HTML, "*/*"})
    public Response getDefectsWelcomePage() throws RESTException, URISyntaxException, ServerException, ServletException, IOException {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);
        DefectDashboardViewModel model = new DefectDashboardViewModel();
        Project project = getHPQCOSLCManager().getProject(projectContext);
        model.setProject(project);
        model.setCmServiceURI(getCmServiceURI(projectContext));
        String title = MessageFormat.format(Messages.getString("DefectsService.DefectDashboardForProject"), project.getTitle());
        // Fills the shared project-context parts of the view model; the title given here is the
        // one formatted just above from the message template.
        initProjectContextViewModel(model, projectContext, title);

        // Highlights the Defects navigation link and points the page's search box at defects, so
        // searches from the dashboard stay within this resource type.
        model.getDefectsLink().setSelected(true);
        model.setSearchScope("defects");
        // The string "*)" goes in the argument slot where the resource pages pass a single defect
        // identifier; the resulting HP URL is what the page offers as the native HP Quality Center
        // link.
        String hpURL = getHPQCOSLCManager().getHPQCDefectURL(projectContext, HPConfiguration.getInstance().getHPServerURL(), "*)");
        model.setHPServerUrl(hpURL);
        Viewable viewable = new Viewable("/defects/defectWelcome.jsp", model);
        return viewable.getResponse(httpRequest, httpResponse);
    }


    /**
     * Internal JSON feed of recently modified defects. When oslc.pageSize is absent, the -1
     * default is handed unchanged to the manager. Each entry carries uri, label, title and id, and
     * the label joins identifier and title, so defect 42 titled "Crash" gets label "42: Crash".
     * The body is a bare JSON array, unlike the filter and favorite feeds, which wrap results with
     * a count.
     */
    @GET
    @Path("internal/recentDefects")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * returns a list of recently modified defects
     * 
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws JSONException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getRecentDefects(@QueryParam("oslc.pageSize") @DefaultValue("-1") int pageSize) throws RESTException,
            ServiceException, ServerException, JSONException, URISyntaxException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getMyDefects()");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        List<ChangeRequest> defectsList = manager.getRecentDefects(pContext, pageSize);
        JSONArray response = new JSONArray();
        for (ChangeRequest collection : defectsList) {
            JSONObject o = new JSONObject();
            String label = collection.getIdentifier() + ": " + collection.getTitle();
            o.put("uri", collection.getAbout().toString());
            o.put("label", label);
            o.put("title", collection.getTitle());
            o.put("id", collection.getIdentifier());
            response.add(o);
        }
        // The entity is the JSON text written by json4j, whichever of the listed media types was
        // negotiated.
        return Response.ok(response.write()).build();
    }


    /**
     * Lists defects through a named predefined filter, paging with startIndex (1 when absent) and
     * pageSize (-1 when absent). Both values are passed straight to the manager. The reply is an
     * object whose totalCount comes from the query response's total, reported separately from the
     * page of entries in results. Each entry has the same uri/label/title/id shape used by the
     * other internal feeds.
     */
    @GET
    @Path("internal/predefinedFilter")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * The method returns a list of defects using the specified pre defined filter.
     * 
     * @param filterName
     *            : the name of pre defined filter
     * @param startIndex
     *            : the index of the first defect in the returned list
     * @param pageSize
     *            : the number of defects returned in the list
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws JSONException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getDefectsUsingPredefinedFilter(@QueryParam("filterName") @DefaultValue("") String filterName,
            @QueryParam("startIndex") @DefaultValue("1") int startIndex,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize) throws RESTException, ServiceException,
                    ServerException, JSONException, URISyntaxException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getDefectsUsingPredefinedFilter()");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        QueryResponse<ChangeRequest> queryResponse = manager.getDefectsUsingPredefinedFilter(pContext, filterName, startIndex, pageSize);
        // json4j JSONObject and JSONArray are map and list types, so the results array can be
        // attached first and filled afterwards; the entries added in the loop appear in the
        // written output.
        JSONObject response = new JSONObject();
        response.put("totalCount", queryResponse.getTotalResults());
        JSONArray results = new JSONArray();
        response.put("results", results);
        for (ChangeRequest defect : queryResponse.getResources()) {
            JSONObject o = new JSONObject();
            String label = defect.getIdentifier() + ": " + defect.getTitle();
            o.put("uri", defect.getAbout().toString());
            o.put("label", label);
            o.put("title", defect.getTitle());
            o.put("id", defect.getIdentifier());
            results.add(o);
        }
        return Response.ok(response.write()).build();
    }



    /**
     * Reads oslc.pageSize and delegates to the predefined-filter handler with the MY_DEFECTS
     * filter name and start index 1. The result therefore has the {totalCount, results} shape
     * rather than the bare array of recentDefects.
     */
    @GET
    @Path("internal/myDefects")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * returns a list of defects assigned to the logged user
     * 
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws JSONException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getMyDefects(@QueryParam("oslc.pageSize") @DefaultValue("-1") int pageSize) throws RESTException,
            ServiceException, ServerException, JSONException, URISyntaxException, IOException {
        // The enum constant's toString() is the filter name the manager receives, the same value a
        // caller could pass as filterName to the generic endpoint.
        return getDefectsUsingPredefinedFilter(HPQCManager.DefectPredefinedFilter.MY_DEFECTS.toString(), 1, pageSize);
    }


    /**
     * Same delegation as getMyDefects, with the UNASSIGNED_DEFECTS filter name and the first page
     * starting at index 1.
     */
    @GET
    @Path("internal/unassignedDefects")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * returns a list of unassigned defects
     * 
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws JSONException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getUnassignedDefects(@QueryParam("oslc.pageSize") @DefaultValue("-1") int pageSize) throws RESTException,
            ServiceException, ServerException, JSONException, URISyntaxException, IOException {
        return getDefectsUsingPredefinedFilter(HPQCManager.DefectPredefinedFilter.UNASSIGNED_DEFECTS.toString(), 1, pageSize);

    }

    /**
     * Lists defects from a saved favorite identified by its numeric id in the path. A segment that
     * cannot be converted to int makes JAX-RS answer 404 before this method runs. Paging and the
     * {totalCount, results} reply shape match the predefined-filter handler.
     */
    @GET
    @Path("internal/favorite/{FavoriteId}")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * Returns a list of defects using the specified favorite (by favorite id).
     * 
     * @param startIndex
     *            : the index of the first defect in the returned list
     * @param pageSize
     *            : the number of defects returned in the list
     * @param favoriteId
     *            : the id of favorite
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws JSONException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getFavoriteDefects_byID(@QueryParam("startIndex") @DefaultValue("1") int startIndex,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize, @PathParam("FavoriteId") int favoriteId) throws RESTException,
                    ServiceException, ServerException, JSONException, URISyntaxException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getFavoriteDefects_byID()");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        // This overload takes the int id; the by-name handler below calls the String overload with
        // the same paging values.
        QueryResponse<ChangeRequest> queryResponse = manager.getDefectsUsingFavorite(pContext, favoriteId, startIndex, pageSize);
        JSONObject response = new JSONObject();
        response.put("totalCount", queryResponse.getTotalResults());
        JSONArray defects = new JSONArray();
        response.put("results", defects);
        for (ChangeRequest defect : queryResponse.getResources()) {
            JSONObject o = new JSONObject();
            String label = defect.getIdentifier() + ": " + defect.getTitle();
            o.put("uri", defect.getAbout().toString());
            o.put("label", label);
            o.put("title", defect.getTitle());
            o.put("id", defect.getIdentifier());
            defects.add(o);
        }
        return Response.ok(response.write()).build();
    }

    /**
     * Same as the by-id favorite handler, but the favorite is named by a path segment and resolved
     * through the manager's String overload of getDefectsUsingFavorite.
     */
    @GET
    @Path("internal/favoriteNames/{FavoriteName}")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * Returns a list of defects using the specified favorite (by favorite name).
     * 
     * @param startIndex
     *            : the index of the first defect in the returned list
     * @param pageSize
     *            : the number of defects returned in the list
     * @param favoriteName
     *            : the name of favorite
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws JSONException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getFavoriteDefects_byName(@QueryParam("startIndex") @DefaultValue("1") int startIndex,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize,
            @PathParam("FavoriteName") @DefaultValue("") String favoriteName) throws RESTException, ServiceException,
                    ServerException, JSONException, URISyntaxException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getFavoriteDefects_byName()");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        // The name is passed as the path decoded it; the manager decides how an unknown name is
        // handled.
        QueryResponse<ChangeRequest> queryResponse = manager.getDefectsUsingFavorite(pContext, favoriteName, startIndex, pageSize);
        JSONObject response = new JSONObject();
        response.put("totalCount", queryResponse.getTotalResults());
        JSONArray defects = new JSONArray();
        response.put("results", defects);
        for (ChangeRequest defect : queryResponse.getResources()) {
            JSONObject o = new JSONObject();
            String label = defect.getIdentifier() + ": " + defect.getTitle();
            o.put("uri", defect.getAbout().toString());
            o.put("label", label);
            o.put("title", defect.getTitle());
            o.put("id", defect.getIdentifier());
            defects.add(o);
        }
        return Response.ok(response.write()).build();
    }


    /**
     * HTML resource page for one defect. JAX-RS selects it over the other two {id} GET handlers
     * when the client accepts text/html. The project is resolved outside the try block, so a
     * failure there is not turned into the not-found page. Only a 404 WebApplicationException from
     * the steps inside renders notFound.jsp; any other one is rethrown.
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.TEXT_HTML)
    public Response getDefectResourcePage(@PathParam("id") String id)
            throws ServerException, URISyntaxException, ServletException, IOException, RESTException, JAXBException, PersistenceException {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);
        Project project = getHPQCOSLCManager().getProject(projectContext);
        try {
            DefectViewModel model = new DefectViewModel();
            model.setProject(project);
            model.setCmServiceURI(getCmServiceURI(projectContext));

            // Plain fetch without links; getDefect uses getChangeRequestWithLinks for the RDF form
            // instead.
            ChangeRequest cr = manager.getChangeRequest(projectContext, id);
            initProjectContextViewModel(model, projectContext, cr.getIdentifier() + ": " + cr.getTitle());
            // The native HP URL is built from the configured server URL and this defect's
            // identifier. It is stored both on the change request and on the model, so the JSP can
            // reach it through either.
            String hpURL = manager.getHPQCDefectURL(projectContext, HPConfiguration.getInstance().getHPServerURL(), cr.getIdentifier());
            cr.setTDURL(new URI(hpURL));
            model.setHPServerUrl(hpURL);
            model.setChangeRequest(cr);
            model.getDefectsLink().setSelected(true);
            model.setSearchScope("defects");
            // The developer comments live in the extended properties under the hpqm namespace key
            // "dev-comments" and are expected to be a String. getDefectCommentsHTML reads the same
            // key for prefill.
            String comments = (String)cr.getExtendedProperties().get(new QName("https://jazz.net/ns/hpqm#", "dev-comments"));
            // Null and empty comments are both skipped, which leaves the model's comments unset;
            // otherwise the text passes through Utils.cleanHtml with true as the second argument
            // before display.
            if (comments != null && !"".equals(comments)) {
                model.setComments(Utils.cleanHtml(comments, true));
            }

            Viewable viewable = new Viewable("/defects/defect.jsp", model);
            return viewable.getResponse(httpRequest, httpResponse);

        } catch (WebApplicationException e) {
            // Status is compared numerically, so only a 404 carried by the exception's response
            // leads to the localized "not found" page built with the raw id as its title.
            if (Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
                ErrorViewModel model = new ErrorViewModel();
                initProjectContextViewModel(model, projectContext, id);
                model.getDefectsLink().setSelected(true);
                String message = MessageFormat.format(Messages.getString("DefectsService.ErrorFetchingDefectWithID"), id);
                model.setMessage(message);
                model.setSearchScope("defects");
                Viewable landingPage = new Viewable("/notFound.jsp", model);
                return landingPage.getResponse(httpRequest, httpResponse);
            }
            // Non-404 failures keep their original status and propagate to the JAX-RS runtime.
            throw e;
        }
    }

    /**
     * OSLC representation of one defect for RDF/XML, XML or JSON clients. It uses the links-aware
     * fetch, and the entity is serialized by whichever provider handles ChangeRequest for the
     * negotiated type. The OSLC-Core-Version header declares the 2.0 protocol on the reply.
     */
    @GET
    @Path("{id}")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    public Response getDefect(@PathParam("id") String id)
            throws URISyntaxException, RESTException, JAXBException, ServerException, ServletException, IOException, PersistenceException {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);
        ChangeRequest cr = manager.getChangeRequestWithLinks(projectContext, id);
        return Response.ok(cr).header("OSLC-Core-Version", "2.0").build();
    }

    /**
     * JSON list of all change requests in the project, selected for the bare collection path when
     * JSON is accepted. Here the label is the title alone, without the "id: " prefix used by the
     * internal feeds.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefects() throws URISyntaxException, RESTException, JSONException, IOException {

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);
        List<ChangeRequest> changeRequests = manager.getChangeRequests(projectContext);
        JSONArray response = new JSONArray();
        for (ChangeRequest collection : changeRequests) {
            JSONObject o = new JSONObject();
            o.put("uri", collection.getAbout().toString());
            o.put("label", collection.getTitle());
            response.add(o);
        }
        return Response.ok(response.write()).build();
    }

    /**
     * OSLC query capability: returns every change request in the project. No query parameters are
     * read.
     */
    @GET
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    @Path("query")
    public Response queryCapability() throws URISyntaxException, RESTException, JSONException, IOException {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);
        List<ChangeRequest> changeRequests = manager.getChangeRequests(projectContext);
        // The anonymous GenericEntity subclass keeps the List<ChangeRequest> element type, which
        // erasure would otherwise hide, so the message body writers can pick the provider for
        // ChangeRequest lists.
        GenericEntity<List<ChangeRequest>> entity = new GenericEntity<List<ChangeRequest>>(changeRequests) {
        };
        return Response.ok(entity).build();
    }

    /**
     * OSLC compact (UI preview) document for a defect, chosen when the client asks for the compact
     * media types. The title is "id: title", and the small preview points at this defect's
     * smallPreview route with 500px by 300px size hints. A null defect yields a 404.
     */
    @GET
    @Path("{id}")
    @Produces({"application/x-oslc-compact+xml", "application/x-oslc-compact+json"})
    public Response getCompact(@PathParam("id") String id)
            throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException, PersistenceException {

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        ChangeRequest defect = getHPQCOSLCManager().getChangeRequest(context, id);
        if (defect != null) {
            Compact compact = new Compact();
            compact.setAbout(defect.getAbout());
            String unescapedTitle = defect.getIdentifier() + ": " + defect.getTitle();
            // Escape the title before putting it in XML.
            String titleXmlLiteral = StringEscapeUtils.escapeXml(unescapedTitle);
            compact.setTitle(titleXmlLiteral);
            // The relative "../theme" path is appended to the application's base URI, and
            // normalize() collapses the ".." so the icon resolves to a sibling theme folder of the
            // base path.
            compact.setIcon(uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/defect_obj.gif").build().normalize());
            Preview smallPreview = new Preview();
            UriBuilder ub = uriInfo.getAbsolutePathBuilder();
            // Appending "smallPreview" to this request's absolute path yields
            // "<...>/defects/{id}/smallPreview", the route served by getSmallPreview.
            URI smallPreviewUri = ub.path("smallPreview").build();
            smallPreview.setHintWidth("500px");
            smallPreview.setHintHeight("300px");
            smallPreview.setDocument(smallPreviewUri);
            compact.setSmallPreview(smallPreview);
            return Response.ok(compact).build();
        } else {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
    }

    /**
     * HTML small preview embedded by OSLC consumers through the compact document. It builds the
     * same DefectViewModel core as the resource page, including the native HP URL. It sets no
     * navigation selection or comments and has no not-found page, so a missing defect surfaces
     * through whatever the manager throws.
     */
    @GET
    @Path("{id}/smallPreview")
    @Produces(MediaType.TEXT_HTML)
    public Response getSmallPreview(@PathParam("id") String id)
            throws URISyntaxException, RESTException, ServletException, IOException, ServerException, JAXBException {

        DefectViewModel model = new DefectViewModel();
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext projectContext = manager.getCaseProjectContext(domainName, projectName);
        Project project = getHPQCOSLCManager().getProject(projectContext);
        model.setProject(project);
        model.setCmServiceURI(getCmServiceURI(projectContext));
        ChangeRequest cr = manager.getChangeRequest(projectContext, id);
        initProjectContextViewModel(model, projectContext, cr.getIdentifier() + ": " + cr.getTitle());
        String hpURL = manager.getHPQCDefectURL(projectContext, HPConfiguration.getInstance().getHPServerURL(), cr.getIdentifier());
        cr.setTDURL(new URI(hpURL));
        model.setChangeRequest(cr);

        Viewable preview = new Viewable("/defects/smallPreview.jsp", model);
        return preview.getResponse(httpRequest, httpResponse);

    }

    /**
     * Renders the generic search dialog configured for defects. Scope "defects" drives the search,
     * and the singular and plural labels are localized type names used in the dialog text.
     */
    @GET
    @Path("selector")
    @Produces({MediaType.TEXT_HTML, "*/*"})
    public Response getDefectSelector() throws ServerException, URISyntaxException, ServletException, IOException, RESTException {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        SearchDialogModel model = new SearchDialogModel();
        initViewModelBase(model, pContext);
        model.setScope("defects");
        model.setTypeLabel(Messages.getString("Type.Defect"));
        model.setTypeLabelPlural(Messages.getString("Type.Plural.Defects"));
        return new Viewable("/search/dialog.jsp", model).getResponse(httpRequest, httpResponse);
    }

    /**
     * Updates link properties of a defect from an RDF body. The body is parsed with Jena's default
     * RDF/XML reader using the defect URL as base, so relative subjects resolve to this defect.
     * The resource is then converted to a ChangeRequest. A conversion failure is logged and
     * answered with 400. On success the manager updates one or three link properties and the reply
     * is an empty 200.
     */
    @PUT
    @Path("{id}")
    @Consumes({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    public Response updateDefect(@PathParam("id") String id, @QueryParam("oslc.properties") String properties)
            throws RESTException, JAXBException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("updateDefect(" + id + ")");
        }
        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        String defectURL = manager.getDefectURL(context, id);
        // The defect URL doubles as base URI and, on the next line, as the subject looked up. A
        // body describing a different subject leaves this resource without the client's
        // statements.
        Model model = ModelFactory.createDefaultModel().read(httpRequest.getInputStream(), defectURL);
        Resource r = model.getResource(defectURL);
        // Adding the OSLC CM ChangeRequest type guarantees the resource is typed as a change
        // request before the Lyo helper maps it, even when the body omits rdf:type.
        r.addProperty(RDF.type, model.createResource("http://open-services.net/ns/cm#ChangeRequest"));
        ChangeRequest changeRequest = null;
        try {
            changeRequest = (ChangeRequest)JenaModelHelper.fromJenaResource(r, ChangeRequest.class);
        } catch (Exception e) {
            LOGGER.error("Could not parse ChangeRequest for " + context + " defect " + id, e);
            return Response.status(Status.BAD_REQUEST).build();

        }
        // Without oslc.properties, the three link properties are updated one after another in this
        // fixed order: related change requests, tracked change sets, affected plan items.
        if (properties == null) {
            manager.updateDefect(context, id, changeRequest, "relatedChangeRequest");
            manager.updateDefect(context, id, changeRequest, "tracksChangeSet");
            manager.updateDefect(context, id, changeRequest, "affectsPlanItem");
        } else {
            // Everything after the first colon is used as the property name, so
            // "oslc_cm:relatedChangeRequest" becomes "relatedChangeRequest". With no colon,
            // indexOf gives -1, the substring starts at 0, and the whole value is passed.
            manager.updateDefect(context, id, changeRequest, properties.substring(properties.indexOf(":") + 1, properties.length()));
        }
        return Response.ok().build();

    }

    /**
     * Returns the defect's native HP Quality Center links as {"linked": [...]}. Each entry has the
     * other endpoint's adapter URL, a label "id: name" and a type icon. A null link collection
     * yields an empty array. Endpoint types are matched case-insensitively, and an unmatched type
     * is logged and left out because its uri stays null.
     */
    @GET
    @Path("{id}/internal/linkedEntities")
    public Response getHPLinkedEntities(@PathParam("id") String id)
            throws RESTException, UnsupportedEncodingException, URISyntaxException, JAXBException, JSONException {

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        JSONObject response = new JSONObject();
        JSONArray linked = new JSONArray();
        response.put("linked", linked);
        HPDefectLinks defectLinks = manager.getHPDefectLinks(context, id);
        if (defectLinks != null) {

            for (HPDefectLink link : defectLinks.getDefectLinks()) {
                // The numeric endpoint id is turned into text both for the URL builders and for
                // the label, so endpoint 15 named "Login" is labelled "15: Login".
                String secondEndpointId = Integer.toString(link.getSecondEndPointId());
                String secondEndpointLabel = secondEndpointId + ": " + link.getSecondEndPointName();
                JSONObject o = new JSONObject();
                String uri = null;
                String icon = null;
                if (link.getSecondEndPointType().equalsIgnoreCase("test")) {
                    uri = manager.getTestCaseURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/test-case_obj.gif").build().normalize().toString();
                } else if (link.getSecondEndPointType().equalsIgnoreCase("test-set")) {
                    uri = manager.getTestSetURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/test-set_obj.gif").build().normalize().toString();
                } else if (link.getSecondEndPointType().equalsIgnoreCase("test-instance")) {
                    uri = manager.getTestInstanceURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/test-record_obj.gif").build().normalize().toString();
                } else if (link.getSecondEndPointType().equalsIgnoreCase("run")) {
                    uri = manager.getTestRunURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/test-result_obj.gif").build().normalize().toString();
                } else if (link.getSecondEndPointType().equalsIgnoreCase("run-step")) {
                    uri = manager.getRunStepURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/test-result_obj.gif").build().normalize().toString();
                } else if (link.getSecondEndPointType().equalsIgnoreCase("defect")) {
                    uri = manager.getDefectURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/defect_obj.gif").build().normalize().toString();

                } else if (link.getSecondEndPointType().equalsIgnoreCase("requirement")) {
                    uri = manager.getRequirementURL(context, secondEndpointId);
                    icon = uriInfo.getBaseUriBuilder().path("../theme/hpqc-icons/requirement_obj.gif").build().normalize().toString();
                } else {
                    LOGGER.warn("unsupported second endpoint type " + link.getSecondEndPointType() + " on defect " + id);
                }
                // Only entries whose type produced a URL are emitted, so output order follows the
                // HP link order minus the skipped types.
                if (uri != null) {
                    o.put("uri", uri);
                    o.put("label", secondEndpointLabel);
                    o.put("icon", icon);
                    linked.put(o);
                }
            }
        }
        return Response.ok(response.write()).build();

    }

    /**
     * Returns the defect's OSLC links grouped by type under the keys "related", "affects" and
     * "tracksChangeSet". The three keys are always present, possibly with empty arrays. A link
     * whose type matches none of the three is logged and dropped.
     */
    @GET
    @Path("{id}/internal/links")
    public Response getLinks(@PathParam("id") String id)
            throws RESTException, UnsupportedEncodingException, URISyntaxException, JAXBException, JSONException {

        HPQCOSLCManager manager = getHPQCOSLCManager();
        ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
        List<HPLink> links = manager.getDefectLinks(context, id);
        JSONObject response = new JSONObject();
        JSONArray relatedChangeRequest = new JSONArray();
        response.put("related", relatedChangeRequest);
        JSONArray affectsPlanItem = new JSONArray();
        response.put("affects", affectsPlanItem);
        JSONArray tracksChangeSet = new JSONArray();
        response.put("tracksChangeSet", tracksChangeSet);
        for (HPLink link : links) {
            JSONObject o = new JSONObject();
            // The same uri/label object shape is used for all three groups; only the array it is
            // put into differs.
            o.put("uri", link.getResource());
            o.put("label", link.getLabel());
            if (LINK_TYPE_RELATED_CHANGE_REQUEST.equals(link.getType())) {
                relatedChangeRequest.put(o);
            } else if (LINK_TYPE_AFFECTED_BY_DEFECT.equals(link.getType())) {
                affectsPlanItem.put(o);
            } else if ("tracksChangeSet".equals(link.getType())) {
                tracksChangeSet.put(o);
            } else {
                LOGGER.warn("Unknown link type " + link.getType() + " on " + context + " defect " + id);
            }

        }
        return Response.ok(response.write()).build();

    }

    /**
     * Adds related change request links to the defect. The uri and title describe this defect;
     * related is a JSON array of objects, each with "rdf:resource" and "oslc:label". A missing
     * form field gives 400. For each entry a backlink is first attempted on the remote change
     * request. Then every link is stored in one manager call, and the reply carries any backlink
     * warning.
     */
    @POST
    @Path("{id}/internal/addRelatedChangeRequest")
    /**
     * The method adds the specified related change requests to the defect.
     */
    public Response addRelatedChangeRequest(@PathParam("id") String id, @FormParam("title") String title, @FormParam("uri") String uri, @FormParam("related") String related)
            throws MalformedURLException, IOException, ServerException, RESTException, URISyntaxException, JSONException, KeyManagementException,
            NoSuchAlgorithmException, OAuthException, PersistenceException, JAXBException, IllegalStateException, SSLHttpClientInitException {
        if (title == null || related == null || uri == null) {
            return Response.status(Status.BAD_REQUEST).build();
        }
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            // This ChangeRequest stands for the local defect, not for a remote one: it is what
            // each backlink on a remote change request points back to.
            ChangeRequest cr = new ChangeRequest(new URI(uri));
            cr.setTitle(title);
            cr.setIdentifier(id);

            // Built from the incoming request, so backlink calls run with the current user's
            // request context; an OAuthRedirectException from them is handled below.
            CMClientManager cmClient = new CMClientManager(httpRequest);
            JSONObject jsonResponse = new JSONObject();
            List<HPLink> links = new ArrayList<HPLink>();
            // Malformed JSON, or an element missing either key, throws JSONException, which
            // propagates before any link is stored.
            JSONArray relatedArray = new JSONArray(related);
            for (int i = 0; i < relatedArray.length(); i++) {
                JSONObject changeRequestRef = relatedArray.getJSONObject(i);
                String URL = changeRequestRef.getString("rdf:resource");
                String label = changeRequestRef.getString("oslc:label");
                // A failed backlink does not stop the loop. The link is still recorded locally,
                // and "warn" holds the message for the last failure only, since each put replaces
                // the previous value.
                try {
                    cmClient.createRelatedChangeRequestBacklink(URL, cr);
                } catch (RESTException e) {
                    String warning = MessageFormat.format(Messages.getString("OslcClientManager.FailedToAddBacklink"),
                            e.getReturnCode());
                    LOGGER.warn(warning, e);
                    jsonResponse.put("warn", warning);
                }
                HPLink link = new HPLink();
                link.setLabel(label);
                link.setResource(URL);
                link.setType(LINK_TYPE_RELATED_CHANGE_REQUEST);
                links.add(link);
            }
            // All collected links are persisted together only after the loop, so an exception
            // thrown earlier in the loop leaves the defect's links unchanged.
            manager.createRelatedDefectLink(context, id, links);
            return Response.ok(jsonResponse.write()).build();
        } catch (OAuthRedirectException e) {
            // 403 with the X-OAuth-Authorization header carries the authorization URL, so the
            // calling UI can send the user through OAuth consent and retry.
            return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch (WebApplicationException e) { 
            String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), domainName + "/" + projectName,
                    "Defect " + id, LINK_TYPE_RELATED_CHANGE_REQUEST);
            // Other exception types, such as IOException or URISyntaxException from a bad uri, are
            // not caught here and propagate.
            return handleWebApplicationException(message, e);
        }
    }

    /**
     * Removes one related change request link. The remote backlink is removed first, then the
     * local link, matched by resource URL and type. Only "related" is required; uri may be null
     * and is passed as is. Success answers 204. OAuth redirects give 403 with the authorization
     * URL. Any other failure inside the try is logged and answered with 500.
     */
    @POST
    @Path("{id}/internal/removeRelatedChangeRequest")
    /**
     * The method removes the specified change requests from the defect.
     */
    public Response removeRelatedChangeRequest(@PathParam("id") String id, @FormParam("uri") String uri, @FormParam("related") String relatedChangeRequest)
            throws MalformedURLException, IOException, ServerException, RESTException, KeyManagementException, NoSuchAlgorithmException, OAuthException, URISyntaxException,
            PersistenceException, JAXBException {
        if (relatedChangeRequest == null) {
            return Response.status(Status.BAD_REQUEST).build();
        }
        // Created outside the try, so a failure while constructing the client propagates instead
        // of becoming a 403 or 500.
        CMClientManager cmClient = new CMClientManager(httpRequest);
        try {
            HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
            ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
            // If this remote call fails, the local link is never removed, so both sides stay
            // linked.
            cmClient.removeRelatedChangeRequestBacklink(relatedChangeRequest, uri);
            HPLink link = new HPLink();
            link.setResource(relatedChangeRequest);

            link.setType(LINK_TYPE_RELATED_CHANGE_REQUEST);
            hpqcOSLCManager.removeRelatedDefectLink(pContext, id, link);
        } catch (OAuthRedirectException e) {
            return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch (WebApplicationException e) {
            String message = MessageFormat.format(Messages.getString("Common.FailedToRemoveLinks"), domainName + "/" + projectName,
                    "Defect " + id, LINK_TYPE_RELATED_CHANGE_REQUEST);
            return handleWebApplicationException(message, e);
        } catch (Exception e) {
            LOGGER.error("Could not remove " + LINK_TYPE_RELATED_CHANGE_REQUEST + " link on defect " + id, e);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.noContent().build();
    }

    /**
     * Adds affected plan item links; it follows addRelatedChangeRequest step for step. The
     * differences are the backlink call and the affectsPlanItem link type. Also, any unexpected
     * exception here is logged and turned into 500 instead of propagating. Warnings again keep
     * only the last backlink failure.
     */
    @POST
    @Path("{id}/internal/addAffectsPlanItemLink")
    /**
     * The method adds the specified affected plan items to the defect.
     */
    public Response addAffectsPlanItemLink(@PathParam("id") String id, @FormParam("title") String title, @FormParam("uri") String uri, @FormParam("affects") String affectsPlanItem)
            throws MalformedURLException, IOException, ServerException, RESTException, URISyntaxException, JSONException, KeyManagementException,
            NoSuchAlgorithmException, OAuthException, PersistenceException, JAXBException {
        if (title == null || affectsPlanItem == null || uri == null) {
            return Response.status(Status.BAD_REQUEST).build();
        }
        try {
            HPQCOSLCManager manager = getHPQCOSLCManager();
            ProjectContext context = manager.getCaseProjectContext(domainName, projectName);
            ChangeRequest cr = new ChangeRequest(new URI(uri));
            cr.setTitle(title);
            cr.setIdentifier(id);
            CMClientManager cmClient = new CMClientManager(httpRequest);
            JSONObject jsonResponse = new JSONObject();
            List<HPLink> links = new ArrayList<HPLink>();
            JSONArray affectsArray = new JSONArray(affectsPlanItem);
            for (int i = 0; i < affectsArray.length(); i++) {
                JSONObject defectRef = affectsArray.getJSONObject(i);
                String URL = defectRef.getString("rdf:resource");
                String label = defectRef.getString("oslc:label");
                try {
                    cmClient.createAffectedByDefectBacklink(URL, cr);
                } catch (RESTException e) {
                    String warning = MessageFormat.format(Messages.getString("OslcClientManager.FailedToAddBacklink"),
                            e.getReturnCode());
                    LOGGER.warn(warning, e);
                    jsonResponse.put("warn", warning);
                }
                HPLink link = new HPLink();
                link.setLabel(label);
                link.setResource(URL);
                link.setType(LINK_TYPE_AFFECTED_BY_DEFECT);
                links.add(link);
            }
            // The same manager call as for related change requests; the link type set on each
            // HPLink is what distinguishes affected plan items.
            manager.createRelatedDefectLink(context, id, links);
            return Response.ok(jsonResponse.write()).build();
        } catch (OAuthRedirectException e) {
            return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch (WebApplicationException e) {   
            String message = MessageFormat.format(Messages.getString("Common.FailedToAddLinks"), domainName + "/" + projectName,
                    "Defect " + id, LINK_TYPE_AFFECTED_BY_DEFECT);
            return handleWebApplicationException(message, e);
        } catch (Exception e) {
            LOGGER.error("Could not add " + LINK_TYPE_AFFECTED_BY_DEFECT + " links on defect " + id, e);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Removes one affected plan item link: remote backlink first, then the local link of type
     * affectsPlanItem. Error handling and the 204 reply match removeRelatedChangeRequest.
     */
    @POST
    @Path("{id}/internal/removeAffectsPlanItemLink")
    /**
     * The method removes the specified affected plan item from the defect.
     */
    public Response removeAffectsPlanItemLink(@PathParam("id") String id, @FormParam("uri") String uri, @FormParam("affects") String affectsPlanItem)
            throws MalformedURLException, IOException, ServerException, RESTException, KeyManagementException, NoSuchAlgorithmException, OAuthException, URISyntaxException,
            PersistenceException, JAXBException {
        if (affectsPlanItem == null) {
            return Response.status(Status.BAD_REQUEST).build();
        }
        CMClientManager cmClient = new CMClientManager(httpRequest);
        try {
            HPQCOSLCManager hpqcOSLCManager = getHPQCOSLCManager();
            ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);
            cmClient.removeAffectedByDefectBacklink(affectsPlanItem, uri);
            HPLink link = new HPLink();
            link.setResource(affectsPlanItem);
            link.setType(LINK_TYPE_AFFECTED_BY_DEFECT);
            hpqcOSLCManager.removeRelatedDefectLink(pContext, id, link);
        } catch (OAuthRedirectException e) {
            return Response.status(Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch (WebApplicationException e) {
            String message = MessageFormat.format(Messages.getString("Common.FailedToRemoveLinks"), domainName + "/" + projectName,
                    "Defect " + id, LINK_TYPE_AFFECTED_BY_DEFECT);
            return handleWebApplicationException(message, e);
        } catch (Exception e) {
            LOGGER.error("Could not remove " + LINK_TYPE_AFFECTED_BY_DEFECT + " link on defect " + id, e);
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.noContent().build();
    }

    /**
     * @return the permissions on defects in the current project
     * @throws JSONException 
     */
    @GET
    @Path("internal/permissions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPermissions() throws JSONException {
        // Delegates to the shared ServiceBase permission lookup, fixing the resource type to
        // DEFECTS for this project.
        return getPermissions(domainName, projectName, HPQCManager.Type.DEFECTS);
    }

    /**
     * Link type of change requests related to the defect.
     */
    private final String LINK_TYPE_RELATED_CHANGE_REQUEST = "relatedChangeRequest"; //$NON-NLS-1$
    /**
     * Link type of plan items affected by the defect.
     */
    private final String LINK_TYPE_AFFECTED_BY_DEFECT = "affectsPlanItem"; //$NON-NLS-1$
    
    
    /**
     * Builds an unsaved change request whose title and description summarize the defect, for
     * prefilling a creation dialog. linkType "relatedChangeRequest" selects the "Created from"
     * title key; any other value selects the "Affected by" key. A missing linkType gives 400. If
     * the skip setting is on, an empty change request is returned.
     */
    @GET
    @Path("{id}/internal/getPrefillData")
    @Produces({"application/rdf+xml", "application/xml", MediaType.APPLICATION_JSON})
    /**
     * the method generates a new change request to prefill the change request page
     * in avoiding duplicating data entry
     * @param id the id of the change request
     * @param linkType the name of the property
     * @return new change request entry to prefill
     * @throws JAXBException 
     */
    public Response getPrefillData(@PathParam("id") String id, @FormParam("linkType") String linkType) throws RESTException, URISyntaxException, IOException, JAXBException{

        // linkType is read with @FormParam even on this GET, so it is taken from form content
        // rather than the query string; a request without it stops here with 400.
        if(linkType == null)
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
              
        HPQCOSLCManager hpqcOSLCManager =getHPQCOSLCManager();
        ProjectContext pContext = hpqcOSLCManager.getCaseProjectContext(domainName, projectName);           
        ChangeRequest defect =  hpqcOSLCManager.getChangeRequest(pContext, id);            
        
        
        ChangeRequest newCr = new ChangeRequest();
        // The check uses the named setting key; when it reports skipping, no title or description
        // is set and the empty resource below is still returned with 200.
        if (!isSkipPrefill("com.ibm.oslc.qm.adapter.hpqc.skipDefectPrefill")) {
            // Null fields become "None" (or "Unassigned" for the assignee) so the summary always
            // has a value on every line.
            String status = defect.getStatus() == null ? "None" : defect.getStatus();      //$NON-NLS-1$
            String severity = defect.getSeverity() == null ? "None" : defect.getSeverity();   //$NON-NLS-1$      
            String detectedBy = "None";     //$NON-NLS-1$         
            // Only the first creator and first contributor are used; extra names are ignored.
            if (defect.getCreators().size() > 0)
            {                
                detectedBy = defect.getCreators().get(0).getName();
            }          
            String assignedTo ="Unassigned";                 //$NON-NLS-1$
            if (defect.getContributors().size() > 0 )
            {
                assignedTo = defect.getContributors().get(0).getName();
            }
            String priority= defect.getPriority() ==null?"None":defect.getPriority();   //$NON-NLS-1$
            // Dates use the JVM default locale in MEDIUM date and time style, so the text differs
            // between servers.
            String detectedOn = defect.getCreated() == null ? "None" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(defect.getCreated());        //$NON-NLS-1$
            String lastUpdated  = defect.getModified() == null ? "None" :    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(defect.getModified()); //$NON-NLS-1$

            String titlePrefix = null;
            if (LINK_TYPE_RELATED_CHANGE_REQUEST.equals(linkType)) {
                titlePrefix = getPrefillTitle("com.ibm.oslc.qm.adapter.hpqc.defectRelatedChangeRequestTitle", "Created from HPQC defect: "); //$NON-NLS-1$
            } else {
                titlePrefix = getPrefillTitle("com.ibm.oslc.qm.adapter.hpqc.defectAffectsPlanItemTitle", "Affected by HPQC defect: "); //$NON-NLS-1$
            }
            
            // With the default prefix and defect 12 titled "Login fails", a related link gives
            // "Created from HPQC defect: 12: Login fails".
            String newCrTitle =  titlePrefix+ defect.getIdentifier()  + ": " + defect.getTitle(); //$NON-NLS-1$
            // Field values are HTML-escaped here. In rich text mode the cleaned description and
            // comments sections are appended before the closing rule.
            String newCrDescription = 
                      "<strong>HP Quality Center defect details:</strong> <br/>============================================================================<br/>"  //$NON-NLS-1$
                      + defect.getIdentifier() + ": " + StringEscapeUtils.escapeHtml(defect.getTitle())+ "<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Status: " +StringEscapeUtils.escapeHtml(status) + "<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Severity: " +StringEscapeUtils.escapeHtml(severity)+ "<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Detected By: " +StringEscapeUtils.escapeHtml(detectedBy) + "<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Assigned To: " +StringEscapeUtils.escapeHtml(assignedTo) + "<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Priority: " +StringEscapeUtils.escapeHtml(priority) + "<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Detected On: " +detectedOn+"<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + "Last Updated: " +lastUpdated+"<br/>"  //$NON-NLS-1$ //$NON-NLS-2$
                      + (supportsRichText() ? getDescriptionHTML(defect)+getDefectCommentsHTML(defect) : "")                     //$NON-NLS-1$                            
                      + "============================================================================<br/><br/>";  //$NON-NLS-1$
            
            // For plain text targets the tags are stripped, <br/> becomes a newline, and entities
            // are unescaped. A title "a<b" escaped to "a&lt;b" thus reads "a<b" again.
            if (!supportsRichText()) {
                newCrDescription = StringEscapeUtils.unescapeHtml(newCrDescription.replaceAll("<strong>", "").replaceAll("</strong>", "").replaceAll("<br/>","\n"));    //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
            }        
            newCr.setDescription(newCrDescription);
            newCr.setTitle(newCrTitle);
        }
        // Clearing the subject URI keeps the prefill from naming any existing resource; it only
        // describes a new one to create.
        newCr.setAbout(null);          
        return Response.ok(newCr).build();        
    }


    /**
     * Returns the audit history of one defect as RDF/XML or XML. Unlike most handlers it builds
     * the ProjectContext directly from the path values instead of asking the manager. It delegates
     * to the shared ServiceBase audit code with the entity type "defect".
     */
    @GET
    @Path("{id}/audits")
    @Produces({"application/rdf+xml", "application/xml"})
    /**
     * this method returns a list of audit history of a defect 
     * 
     * @param id
     *            : the ID of the defect
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getAudits(@PathParam("id") String id) throws RESTException, ServiceException,
            ServerException, URISyntaxException, IOException {
        ProjectContext context = new ProjectContext(domainName, projectName);
        return getAudits(context, "defect", id);

    }

    /**
     * Returns one audit entry of a defect, using the same direct context construction and the
     * "defect" entity type as getAudits.
     */
    @GET
    @Path("{id}/audits/{auditId}")
    @Produces({"application/rdf+xml", "application/xml"})
    /**
     * this method returns the specified audit history entry of a defect 
     * 
     * @param id
     *            : the ID of the defect
     * @param auditId
     *            : the ID of the specified audit history
     * @return
     * @throws RESTException
     * @throws ServiceException
     * @throws ServerException
     * @throws URISyntaxException
     * @throws IOException
     */
    public Response getAudit(@PathParam("id") String id, @PathParam("auditId") String auditId) throws RESTException,
    ServiceException, ServerException, URISyntaxException, IOException {
        ProjectContext context = new ProjectContext(domainName, projectName);
        return getAudit(context, "defect", id, auditId);
    }
    
    /**
     * the method gets the comments from the defect and transforms to HTML format.
     * @param cr
     * @return
     */
    private String getDefectCommentsHTML(ChangeRequest cr) {
        // Reads the same hpqm "dev-comments" extended property as the resource page. Null or empty
        // values give a fixed "No comments." section. An IOException from cleanHtml is logged and
        // yields an empty string, so the prefill is built without a comments section instead of
        // failing.
        String comments = (String)cr.getExtendedProperties().get(new QName("https://jazz.net/ns/hpqm#", "dev-comments"));
        if (comments == null || "".equals(comments)) {
            return "<br/>Comments: <br/>No comments.<br/>"; //$NON-NLS-1$
        } 
        try {            
            return "<br/>Comments: <br/>"+ Utils.cleanHtml(comments, true)+"<br/>";
        } catch (java.io.IOException e) {
            LOGGER.warn("Exception occurred while generating HPQC defect prefill for comments [" + comments + "] on " + context + " domain " + domainName + " project " + projectName + " defect " + cr.getIdentifier(), e);
            return "";
        }
        
       
    }
    /**
     * Same pattern as getDefectCommentsHTML, applied to the defect's description: a placeholder
     * when null or empty, cleaned HTML otherwise, and an empty string with a logged warning when
     * cleanHtml throws IOException.
     */
    private String getDescriptionHTML(ChangeRequest cr)  {
		String description = cr.getDescription();
		if (description == null || "".equals(description)) {
			return "<br/>Description: <br/>No description.<br/>"; //$NON-NLS-1$
		}
		try {
			return "<br/>Description: <br/>" + Utils.cleanHtml(description, true) + "<br/>";
		} catch (IOException e) {
			LOGGER.warn("Exception occurred while generating HPQC defect prefill for description [" + description
					+ "] on " + context + " domain " + domainName + " project " + projectName + " defect "
							+ cr.getIdentifier(), e);
			return "";
   }
  }
}
