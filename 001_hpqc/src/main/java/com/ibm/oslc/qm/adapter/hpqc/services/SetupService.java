/*
 * Serves the adapter's admin pages and their form actions. Both page loads render a JSP from a
 * SetupModel filled from HPConfiguration. The save action checks and stores the public URI, then
 * the HP server URL, then the admin list, persisting each one before the next is checked. The
 * connect action logs in with the given credentials, keeps the resulting session in the caller's
 * HTTP session and adds the user as an admin. The URL check only asks for the authentication
 * point. Bad input yields 400, connection failures mostly yield 409, and other errors go to
 * base-class handlers or a 500.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.model.SetupModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientWebException;

@Path("/setup")
public class SetupService extends ServiceBase {

	private static Logger LOGGER = Logger.getLogger(SetupService.class);

	@GET
	@Path("consumers")
	@Produces({MediaType.TEXT_HTML,"*/*"})
	public Response loadConsumersPage() 
			throws URISyntaxException, ServerException, ServletException, IOException {

		// Builds the same model as the setup page, so both admin pages share the base URI, server
		// URL and admin fields.
		SetupModel model = createSetupViewModel();
		showNavigationBar();

		String pageTitle = Messages.getString("PageTitle.AdminPage");
		setTitle(pageTitle);

		Viewable adminPage = null;
		adminPage = new Viewable("/admin/consumers.jsp", model);

		return adminPage.getResponse(httpRequest, httpResponse);
	}

	@GET
	@Produces({MediaType.TEXT_HTML,"*/*"})
	public Response loadSetupPage() 
			throws ServletException, IOException, URISyntaxException, ServerException {

		SetupModel model = createSetupViewModel();
		showNavigationBar();

		String pageTitle = Messages.getString("PageTitle.AdminPage");
		setTitle(pageTitle);

		Viewable adminPage = null;
		adminPage = new Viewable("/admin/setup.jsp", model); 

		return adminPage.getResponse(httpRequest, httpResponse);
	}

	/**
	 * The base URI comes from the stored configuration, or from a default derived from the current
	 * request when none is stored. Admin IDs are joined with ";", e.g. {"a","b"} becomes "a;b". An
	 * empty join clears the stored admins and leaves the model's admins null.
	 */
	private SetupModel createSetupViewModel() 
			throws URISyntaxException, ServiceException, ServerException {

		String baseURI = HPConfiguration.getInstance().getBaseURI(); 
		if (baseURI == null)
			baseURI = HPConfiguration.getDefaultBaseURI(httpRequest); 

		SetupModel model = new SetupModel();

		HPConfiguration config = HPConfiguration.getInstance();
		String[] admins = config.getAdmins();
		String adminJoin = StringUtils.join(admins,";");

		if (adminJoin.length() == 0) {
			try {
				// A persistence failure is only logged, and the page still renders with null
				// admins.
				HPConfiguration.getInstance().setAdmins(null);
			} catch (PersistenceException e) {
				LOGGER.error(e.getMessage(), e);
			}
			adminJoin = null;
		}

		initViewModelBase(model);
		model.setPublicURI(baseURI);
		model.setHpServerURL(config.getHPServerURL());
		model.initNavBar();
		model.setAdmins (adminJoin);
		// Marks the application link as the selected entry in the navigation bar that initNavBar
		// just set up.
		model.getApplicationLink().setSelected(true);

		return model;
	}

	@POST
	@Path("/save")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	public Response configure
	(
			@FormParam ("publicURI")  String       publicURI,
			@FormParam ("hpURL")      String       hpURL,
			@FormParam ("admins")     String             serverAdmins) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug ("Saving basic properties.");
			LOGGER.debug("Public URI Root: " + publicURI);
			LOGGER.debug("HP ALM Server URL: " + hpURL);
			LOGGER.debug("Admin IDs: " + serverAdmins);
		}

		try {

			// A missing public URI gives a 400 with no body.
			if (publicURI == null) {
				LOGGER.error(Messages.getString("SetupService.PublicURLCannotBeNull"));
				return Response.status(Status.BAD_REQUEST).build();
			}
			else {
				try {
					new URI (publicURI);
				}
				catch (URISyntaxException e) {
					String message = MessageFormat.format(Messages.getString("SetupService.PublicURIRootNotValid"), publicURI);
					LOGGER.error(message, e);
					return Response.status(Status.BAD_REQUEST).entity(message).build();
				}
				// Persisted at once, so it stays saved even if a later check in this request
				// answers 400.
				HPConfiguration.getInstance().setBaseURI(publicURI);
			}

			if (hpURL == null) {
				LOGGER.error(Messages.getString("SetupService.HPURLCannotBeNull"));
				return Response.status(Status.BAD_REQUEST).build();
			}
			else {
				try {
					new URI (hpURL);
				}
				catch (URISyntaxException e) {
					String message = MessageFormat.format(Messages.getString("SetupService.HPServerURLNotValid"), hpURL);
					LOGGER.error(message, e);
					return Response.status(Status.BAD_REQUEST).entity(message).build();
				}
				HPConfiguration.getInstance().setHPServerURL(hpURL);
			}

			// Null or empty admins are rejected with the message as the body. By this point both
			// URLs have already been stored.
			if (serverAdmins == null || "".equals(serverAdmins)) {
				String message = Messages.getString("SetupService.NoServerAdmins");
				LOGGER.error(message);
				return Response.status(Status.BAD_REQUEST).entity(message).build();
			}

			// Splits on ";": "alice;bob" gives two IDs. ";" or ";;" gives an empty array because
			// trailing empty strings are dropped, and the length check below catches that case.
			String[]    adminArray  = serverAdmins.split (";");
			if (adminArray == null || adminArray.length < 1) {
				String message = Messages.getString("SetupService.NoServerAdmins");
				LOGGER.error(message);
				return Response.status(Status.BAD_REQUEST).build();
			}
			
			HPConfiguration.getInstance().setAdmins(adminArray);

			// Success answers 204 with no body.
			return Response.noContent().build();
		}
		catch (ClientWebException e) {
			// Client and JAX-RS exceptions go to the base-class handlers, and anything else
			// becomes a 500 carrying the exception message.
			String message = Messages.getString("SetupService.ConfigurationFailed");
			return handleClientWebException(message, e);
		}
		catch (WebApplicationException e) {
			String message = Messages.getString("SetupService.ConfigurationFailed");
			return handleWebApplicationException(message, e);
		}
		catch (Exception e) {
			String message = Messages.getString("SetupService.ConfigurationFailed");
			LOGGER.error(message, e);
			return Response.status(500).entity(e.getMessage()).build();
		}
	}

	/**
	 * Answers 409 Conflict with a plain-text message. connect uses it when login gives no session
	 * or fails unexpectedly.
	 */
	protected Response buildLoginFailedResponse() {
		return Response.status(Status.CONFLICT).entity(Messages.getString("SetupService.CouldNotConnectToHP"))
				.type(MediaType.TEXT_PLAIN).build();
	}
	
	@POST
	@Path("/connect")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	public Response connect(
			@FormParam ("hpURL")      String       url,
			@FormParam ("id")         String       id,
			@FormParam ("password")   String       password) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug ("Testing connection to HP ALM Server " + url + " with ID " + id);
		}

		// Only the ID and URL are required. The password is passed through even when null or
		// empty.
		if (id == null || "".equals(id) || url == null || "".equals(url))
			return Response.status(Status.BAD_REQUEST).build();

		if (url.endsWith("/")) {
			url = url.substring(0, url.length()-1);
		}

		try {
			// A null session means the login did not succeed, which is reported as a 409.
			HPQCSession session = HPQCManager.testHPUrl(id, password, url);
			if (session == null) {
				return buildLoginFailedResponse();
			}
			
			// The session is kept in the caller's HTTP session under this key, so it lasts as long
			// as that HTTP session does.
			httpRequest.getSession().setAttribute("com.ibm.oslc.qc.client.session", session);
			// The ID becomes an admin only after a successful login, since every failure path
			// returns earlier.
			HPConfiguration.getInstance().addAdmin(id);
		} catch (ClientWebException e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			ClientResponse response = e.getResponse();
			// The body is the remote status code and the remote body separated by a newline, e.g.
			// "401\n" followed by the server's text.
			return Response.status(Status.CONFLICT).entity(response.getStatusCode() + "\n" + response.getEntity(String.class)).build();
		}
		catch (WebApplicationException e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			return handleWebApplicationException(Messages.getString("SetupService.CouldNotConnectToHP"), e);
		}
		catch (RESTException e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			// Passes the exception message through as plain text with a 409.
			return Response.status(Status.CONFLICT).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
		}
		catch (Exception e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			return buildLoginFailedResponse();
		}
		
		return Response.noContent().build();
	}

	/**
	 * Overloads connect and sends no credentials. A URL counts as valid when looking up its
	 * authentication point does not throw.
	 */
	@POST
	@Path("/validateHpURL")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.TEXT_PLAIN)
	public Response connect(
			@FormParam ("hpURL")      String       url) {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug ("Validating URL to HP ALM Server " + url);
		}

		if (url == null || "".equals(url))
			return Response.status(Status.BAD_REQUEST).build();

		if (url.endsWith("/")) {
			url = url.substring(0, url.length()-1);
		}

		try {
			// The returned value is ignored, because only whether the call throws matters here.
			HPQCManager.getAuthPointURL(url);
		} catch (ClientWebException e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			ClientResponse response = e.getResponse();
			return Response.status(Status.CONFLICT).entity(response.getStatusCode() + "\n" + response.getEntity(String.class)).build();
		}
		catch (WebApplicationException e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			return handleWebApplicationException(Messages.getString("SetupService.CouldNotConnectToHP"), e);
		}
		catch (RESTException e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			return Response.status(Status.CONFLICT).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
		}
		catch (Exception e) {
			String message = MessageFormat.format(Messages.getString("SetupService.CouldNotConnectToHPURL"), url);
			LOGGER.error(message, e);
			// Any unexpected error is reported as the generic could-not-connect 409, and its
			// detail goes only to the log.
			return buildLoginFailedResponse();
		}
		
		return Response.noContent().build();
	}
}
