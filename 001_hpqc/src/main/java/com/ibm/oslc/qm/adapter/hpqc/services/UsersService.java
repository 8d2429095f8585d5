/*
 * A JAX-RS resource under /users that manages a user's HPQC login state and reports who is signed
 * in. Login authenticates against HPQC, checks for CSRF, saves the resulting HPQCSession through
 * AuthFilter and can store the credentials in a vault keyed by an SSO user name. The other
 * endpoints read the HPQCSession back from the HTTP session attribute
 * "com.ibm.oslc.qc.client.session". Logout ends that session and sends the browser to the SSO
 * deauthorize endpoint or to the web base URL. The current-user page resolves a project context
 * and renders a JSP.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPCredentials;
import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.auth.CredentialVault;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.filter.AuthFilter;
import com.ibm.oslc.qm.adapter.hpqc.filter.FilterUtils;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.model.UserViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.extended.AuthEndpoints;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

@Path("/users")
public class UsersService extends ServiceBase
{
    private static Logger LOGGER = Logger.getLogger(UsersService.class);

	@GET
    @Path("/isAuthorized")
	@Produces("text/plain")
    public Response isAuthorized()
    {
	    // HttpServletRequest.getSession() creates an HTTP session if none exists, so a missing
	    // HPQCSession only means no one has logged in.
	    HPQCSession qcSession = (HPQCSession) httpRequest.getSession().getAttribute("com.ibm.oslc.qc.client.session");

	    // The body is the literal "No" when there is no session, and the HPQC user name otherwise,
	    // so callers tell the two apart by the text alone.
	    String ret = "No";
	    if(qcSession != null)
	    {
	        ret = qcSession.getUser();
	    }

	    return Response.ok(ret).build();
    }

	@POST
    @Path("/login")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response login(@FormParam("j_username") String id,
	                      @FormParam("j_password") String password,
	                      @FormParam("sso_username") String ssoUser)
	{
        try
        {
			HPQCSession session = HPQCManager.authenticate(id, password);
			// A null session means the credentials were rejected, and the request gets the generic
			// 409 reply.
			if (session == null) { return buildLoginFailedResponse(); }
			// The CSRF check runs after authentication but before the session is saved, so a
			// failed check leaves nothing stored and falls through to the 409 handler below.
			FilterUtils.checkForCSRF(httpRequest, httpResponse);
			AuthFilter.saveSession(httpRequest, session);
			// Credentials go into the vault only when the form carries sso_username, keyed by that
			// name.
			if(ssoUser != null)
			{
			    CredentialVault.getInstance().addCredentials(ssoUser, new HPCredentials(id, password));
			}
        }
        catch(Exception e)
        {
            String message = e.getMessage();
            // An exception without a message still produces a readable 409 body, using the
            // localized login-failed text.
            if(message == null) message = Messages.getString("Common.LoginFailed");
            return Response.status(Status.CONFLICT).entity(message).type(MediaType.TEXT_PLAIN).build();
        }
        return Response.noContent().build();
	}

    @GET
    @Path("/logout")
	public Response logout() throws IOException, URISyntaxException, ServletException
    {
        HPQCSession qcSession = (HPQCSession) httpRequest.getSession().getAttribute("com.ibm.oslc.qc.client.session");
        HPConfiguration configProps = HPConfiguration.getInstance();

        // The HPQC server session is ended only when SSO is disabled; with SSO on, the local
        // session is left in place and only the redirect below happens.
        if (qcSession != null && !configProps.isSSOEnabled())
        {
            try
            {
                HPQCManager manager = new HPQCManager(qcSession);
                manager.logout();
            }
            catch(Exception e)
            {
                LOGGER.error(MessageFormat.format(Messages.getString("UsersService.CouldNotLogOutUser"), qcSession.getUser()), e);
            }

            AuthFilter.unsaveSession(httpRequest, qcSession);

            httpResponse.setContentType(MediaType.TEXT_HTML);
        }

        if(configProps.isSSOEnabled())
        {
            AuthEndpoints authEndpoints = AuthEndpoints.getEndpointsFromDiscoveryUrl(HPConfiguration.getInstance().getSSODiscoveryURL());

            // signout must be on this host
            String protocol = httpRequest.getScheme();
            String hostname = httpRequest.getServerName();
            Integer port    = httpRequest.getServerPort();
            String contextRoot = httpRequest.getContextPath();
            String portString = "";
            if(port != null) portString = ":" + String.valueOf(port);
            String redirectURI = protocol + "://" + hostname + portString + contextRoot + "/rest/sso/signout";

            // The result has the form "<deauthorize>?return=<encoded redirect>&client_id=<encoded
            // id>". Both values are URL-encoded so that the redirect's own ":" and "/" survive as
            // a single query value.
            String signoutURI = MessageFormat.format("{0}?{1}={2}&{3}={4}",
                                                     authEndpoints.getDeauthorizeUri(),
                                                     "return",
                                                     URLEncoder.encode(redirectURI, "UTF8"),
                                                     "client_id",
                                                     URLEncoder.encode(configProps.getSSOClientID(), "UTF8"));

            // A 303 See Other makes the browser fetch the signout URI with GET.
            Response wsResponse = Response.seeOther(new URI(signoutURI)).build();

            return wsResponse;
        }
        else
        {
            httpResponse.sendRedirect(getWebBaseUrl());
        }

        // In the non-SSO branch the redirect has already been written through sendRedirect, so no
        // JAX-RS Response is built.
        return null;
    }

    /**
     * Used when authentication returns no session. It sends the same 409 status and localized text
     * as the exception path in login.
     */
    protected Response buildLoginFailedResponse()
    {
        return Response.status(Status.CONFLICT)
                .entity(Messages.getString("Common.LoginFailed"))
                .type(MediaType.TEXT_PLAIN)
                .build();
    }

    /* Returns name of Current User, optionally pass in Domain and Project
     * User could be in multiple projects, so this can be used as alternative
     */
    @GET
    @Path("/currentUser")
    @Produces(MediaType.TEXT_HTML)
    public Response currentUser(@QueryParam("domain") String domainName,
                            @QueryParam("project") String projectName) throws URISyntaxException, ServletException, IOException, ServerException
    {
        try
        {
            ProjectContext context;
            // Both domain and project must be given; if either one is missing, the first available
            // project is used instead.
            if (domainName != null && projectName != null)
            {
                HPQCOSLCManager manager = getHPQCOSLCManager();

                ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
                context = pContext;
            }
            else
            {
                context = getAnyProjectContext();
            }

            if (context == null)
            {
                // 503 with no body covers both a named project that cannot be resolved and a
                // server with no projects at all.
                return Response.status (Status.SERVICE_UNAVAILABLE).build();
            }

            HPQCOSLCManager manager = getHPQCOSLCManager();
            Person user = manager.getCurrentUser(context);

            UserViewModel model = new UserViewModel();
            // The base view-model fields are filled first, then the user, before the model is
            // passed to /users/currentUser.jsp.
            initViewModelBase(model);
            model.setCurrentUser(user);

            Viewable userPage = new Viewable("/users/currentUser.jsp", model);

            return userPage.getResponse(httpRequest, httpResponse);
        }
        catch(RESTException e)
        {
            return Response.status (Status.SERVICE_UNAVAILABLE).build();
        }
    }

    /**
     * Walks the domains in the order the manager returns them and picks the first domain that has
     * at least one project. It returns the context of that domain's first project, or null when no
     * domain has any projects.
     */
    public ProjectContext getAnyProjectContext() throws RESTException
    {
        HPQCOSLCManager manager = getHPQCOSLCManager();
        List<Domain> domains = manager.getAllDomains();

        for (Domain domain : domains)
        {
            List<Project> projs = manager.getAllProjects(domain.getIdentifier());
            if (projs.size() > 0)
            {
                Project project = projs.get(0);

                // Projects are listed by domain identifier, but the context is looked up by domain
                // and project titles.
                return manager.getCaseProjectContext(domain.getTitle(), project.getTitle());
            }
        }
        return null;
    }
}
