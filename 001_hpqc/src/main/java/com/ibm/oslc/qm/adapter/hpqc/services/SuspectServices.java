/*
 * Reports and clears suspicion on links for one project, addressed through the domain and project
 * path segments. For status, it loads the project's suspect profiles, asks the requirements client
 * about the given URIs under each profile, and writes one JSON object holding "entries" and
 * "profiles". GET status takes one URI and POST batchStatus takes a JSON array; both share
 * getSuspectStatusInternal and map an OAuth redirect to 403 with an X-OAuth-Authorization header.
 * clearSuspicion takes entries in the form that status returns and clears each one in turn.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.OslcClientManager;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectEntriesQuery;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectEntry;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectProfile;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.SuspectProfileManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilderException;

import net.oauth.OAuthException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@Path("/domains/{domainName}/projects/{projectName}/suspect")
public class SuspectServices extends ServiceBase {

    private static Logger LOGGER = Logger.getLogger(SuspectServices.class);

    /**
     * Injected from the path template for each request and used to pick the project context.
     */
    @PathParam("domainName")
    private String domainName;

    @PathParam("projectName")
    private String projectName;

    @GET
    @Path("status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSuspectStatus(@QueryParam("uri") String uri) throws MalformedURLException, IOException, ServerException
    {
        try {
            // If the uri query parameter is missing, this set holds a single null.
            Collection<String> uris = Collections.singleton(uri);
            return getSuspectStatusInternal(uris);
        } catch (OAuthRedirectException e) {
            // The 403 carries the authorization URL in a header so the caller can start the OAuth
            // flow.
            return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch (ClientWebException e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleClientWebException(message, e);
        } catch (WebApplicationException e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleWebApplicationException(message, e);
        } catch (UnauthorizedException e) {
            // Rethrown so it does not fall into the generic branch below, which would turn it into
            // a 500.
            throw e;
        } catch (Exception e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }



    protected Response getSuspectStatusInternal(Collection<String> uriSet) throws RESTException, PersistenceException, URISyntaxException, KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, JSONException, IllegalStateException, IllegalArgumentException, UriBuilderException, SSLHttpClientInitException
    {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        // The project context chooses which suspect profiles are loaded; every profile is queried
        // against the same URI set.
        ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
        Collection<SuspectProfile> profiles = SuspectProfileManager.getInstance().getSuspectProfiles(pContext);

        JSONObject response = new JSONObject();
        JSONArray entries = new JSONArray();

        response.put("entries", entries);
        response.put("profiles", toJson(profiles));


        // One client is used for all profiles. A null query result means that profile adds no
        // entries.
        OslcClientManager client = new RMClientManager(httpRequest);
        for (SuspectProfile profile : profiles) {
            SuspectEntriesQuery query = client.getSuspectStatus(profile, uriSet);
            if (query != null) {
                for (SuspectEntry e : query.getSuspectEntries()) {
                    // Each entry is flattened with its profile's URI and title. For example, two
                    // profiles with three matches each produce six objects, grouped in profile
                    // iteration order.
                    JSONObject o = new JSONObject();
                    o.put("source", e.getSource().toString());
                    o.put("target", e.getTarget().toString());
                    o.put("suspectEntry", e.getAbout().toString());
                    o.put("suspectProfile", profile.getAbout().toString());
                    o.put("suspectProfileTitle", profile.getTitle());
                    entries.add(o);
                }
            }
        }

        return Response.ok(response.write()).build();
    }


    @POST
    @Path("batchStatus")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response batchSuspectStatus(String requestContent) throws MalformedURLException, IOException, ServerException {
        try {
            // The body must be a JSON array of URI strings; malformed JSON ends in the 400 branch.
            // The HashSet drops duplicates, so ["a","a","b"] queries two URIs.
            JSONArray array = new JSONArray(requestContent);
            HashSet<String> uris = new HashSet<String>();
            for (int i = 0; i < array.length(); ++i) {
                uris.add(array.getString(i));
            }


            return getSuspectStatusInternal(uris);
        } catch (JSONException e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (OAuthRedirectException e) {
            return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        } catch (ClientWebException e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleClientWebException(message, e);
        } catch (WebApplicationException e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleWebApplicationException(message, e);
        } catch (RESTException e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            return handleRESTException(message, e);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
            String message = Messages.getString("Common.FailedToGetSuspectStatus");
            LOGGER.error(message, e);
            return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("clearSuspicion")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response clearSuspicion(String suspectStatus) throws KeyManagementException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, ServerException, IllegalStateException, SSLHttpClientInitException {
        try {
            // Expects an array of objects that each carry a "suspectEntry" URI, as in the status
            // entries. An empty array makes no calls and still returns 204.
            JSONArray a = new JSONArray(suspectStatus);
            OslcClientManager client = new OslcClientManager(httpRequest);
            for (int i = 0; i < a.length(); ++i) {
                JSONObject o = a.getJSONObject(i);
                String uri = o.getString("suspectEntry");
                // Entries are cleared one at a time, so an element missing "suspectEntry" returns
                // 400 after the earlier entries have already been cleared.
                client.clearSuspicion(uri);
            }
            return Response.noContent().build();
        } catch (JSONException e) {
            // Errors other than JSON or OAuth redirect are not caught here and propagate through
            // the declared throws.
            LOGGER.error(e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (OAuthRedirectException e) {
            return Response.status(Response.Status.FORBIDDEN).header("X-OAuth-Authorization", getAuthorizationUrl(httpRequest, e)).build();
        }
    }

}
