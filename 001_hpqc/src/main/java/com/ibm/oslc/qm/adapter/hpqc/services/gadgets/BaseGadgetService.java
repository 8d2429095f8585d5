/*
 * Builds an OpenSocial gadget definition as a JAXB Module and serves it as XML, and also serves
 * the gadget's HTML body by rendering a JSP. getGadget fills in the title, required features,
 * OAuth endpoints, icon link, default locale and user preferences. It then points the gadget's
 * content at the "content" sub-path of the same request, which getContent answers. Subclasses
 * supply the per-gadget parts through four abstract hooks and reuse the shared preference
 * builders. Marshalling uses one lazily created JAXBContext for the opensocial data package.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.Content;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.EnumValue;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.Link;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.Locale;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.Module;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.ModulePrefs;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.OAuthModulePrefs;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.OAuthService;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.OAuthServiceURL;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.Require;
import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.model.GadgetViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.ServletException;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public abstract class BaseGadgetService extends ServiceBase {

	/**
	 * getTitle feeds both the gadget title and the default of the hidden baseTitleValue
	 * preference. getIconPath is appended to the web base URL. getGadgetJspPath picks the view
	 * that getContent renders. addUserPrefs adds preferences after the hidden title preference.
	 */
	protected abstract String getTitle();

	protected abstract String getIconPath();

	protected abstract String getGadgetJspPath();

	protected abstract void addUserPrefs(List<UserPref> userPrefs);

	@GET
	public Response getGadget() throws ServerException, JAXBException,
			IOException, IllegalArgumentException, URISyntaxException {

		Module gadget = new Module();

		ModulePrefs modulePrefs = new ModulePrefs();

		gadget.setModulePrefs(modulePrefs);

		String widgetTitle = getTitle();
		modulePrefs.setTitle(widgetTitle);

		// A hidden, optional preference whose default is the gadget title; it is created before
		// any subclass preference, so it comes first in the gadget's preference list.
		UserPref baseTitleValue = new UserPref();
		baseTitleValue.setName("baseTitleValue");
		baseTitleValue.setDisplayName("baseTitleValue");
		baseTitleValue.setRequired("false");
		baseTitleValue.setDatatype("hidden");
		List<UserPref> userPrefs = gadget.getUserPrefs();
		baseTitleValue.setDefaultValue(widgetTitle);
		userPrefs.add(baseTitleValue);

		// Adds the six required features and the OAuth service block; a subclass can override
		// setRequiredModulePrefs to change either.
		setRequiredModulePrefs(modulePrefs);

		// The icon path is appended to the web base URL from ServiceBase, so a relative value such
		// as theme/hpqc-icons/defect_obj.gif ends up under that base.
		UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
		iconUriBuilder.path(getIconPath());
		Link icon = new Link();
		icon.setRel("icon");
		icon.setHref(iconUriBuilder.build().toString());
		modulePrefs.getLinks().add(icon);

		// Only the English message bundle is registered as a locale; its URI is built by
		// UriUtils.baseURI from these path segments.
		URI defaultMessagesURI = UriUtils.baseURI("scripts", "hpqc", "gadget",
				"l10n", "en.xml");
		modulePrefs.addLocale(new Locale(defaultMessagesURI.toString()));

		addUserPrefs(gadget.getUserPrefs());

		Content content = new Content();
		// For a request to <base>/gadgets/recentRuns this yields
		// <base>/gadgets/recentRuns/content, the path getContent is mapped to, so the same
		// subclass also serves the gadget body.
		content.setHref(uriInfo.getRequestUriBuilder().path("content").build()
				.toString());
		content.setView("home,canvas");

		gadget.setContent(content);

		// The Module goes to ServiceBase's handleGETXML with an explicit UTF-8 XML type, which
		// matches the encoding set on the marshaller below.
		return handleGETXML("application/xml;charset=UTF-8", httpResponse,
				gadget);
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("content")
	public Response getContent() throws ServletException, IOException,
			URISyntaxException, ServerException {
		// The model is filled by ServiceBase's initViewModelBase before the subclass's JSP is
		// rendered with it.
		GadgetViewModel model = new GadgetViewModel();
		initViewModelBase(model);

		return new Viewable(getGadgetJspPath(), model).getResponse(
				httpRequest, httpResponse);
	}

	@Override
	protected Marshaller getXMLMarshaller() throws JAXBException {
		// Passing null is fine because the override below never reads its argument.
		JAXBContext jc = getXMLContext(null);

		Marshaller xmlMarshaller = jc.createMarshaller();

		// A new marshaller is made on every call, while the context behind it is shared.
		xmlMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,
				Boolean.TRUE);

		xmlMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

		return xmlMarshaller;
	}

	@Override
	protected JAXBContext getXMLContext(Class<?> objectType)
			throws JAXBException {
		// The context is created on first use and cached in the inherited xmlContext field,
		// loading the whole opensocial package with ServiceBase's class loader; the requested type
		// plays no part.
		if (xmlContext == null) {
			// Create a shared JAXBContext
			xmlContext = JAXBContext.newInstance(
					"com.ibm.oslc.qm.adapter.hpqc.data.opensocial",
					ServiceBase.class.getClassLoader());
		}

		return xmlContext;
	}

	protected OAuthModulePrefs getOAuthModulePrefs() {
		OAuthModulePrefs oAuth = new OAuthModulePrefs();
		OAuthService service = new OAuthService();
		oAuth.setService(service);

		// All three endpoints hang off the application base URI: <base>/oauth/requestToken,
		// <base>/oauth/accessToken and <base>/oauth/authorize.
		URI requestTokenURL = uriInfo.getBaseUriBuilder().path("oauth")
				.path("requestToken").build();
		URI accessTokenURL = uriInfo.getBaseUriBuilder().path("oauth")
				.path("accessToken").build();
		URI authorizeURL = uriInfo.getBaseUriBuilder().path("oauth")
				.path("authorize").build();

		OAuthServiceURL requestToken = new OAuthServiceURL();
		requestToken.setUrl(requestTokenURL.toString());
		requestToken.setMethod("POST");
		service.setRequest(requestToken);

		// The authorization URL gets no method, unlike the request-token and access-token URLs,
		// which are set to POST.
		OAuthServiceURL authorization = new OAuthServiceURL();
		authorization.setUrl(authorizeURL.toString());
		service.setAuthorization(authorization);

		OAuthServiceURL accessToken = new OAuthServiceURL();
		accessToken.setUrl(accessTokenURL.toString());
		accessToken.setMethod("POST");
		service.setAccess(accessToken);

		return oAuth;
	}

	protected void setRequiredModulePrefs(ModulePrefs modulePrefs) {
		// Each Require names a gadget feature the container must provide; these six are always
		// added, in this order.
		modulePrefs.getRequires().add(new Require("locked-domain"));
		modulePrefs.getRequires().add(new Require("dynamic-height"));
		modulePrefs.getRequires().add(new Require("oauthpopup"));
		modulePrefs.getRequires().add(new Require("settitle"));
		modulePrefs.getRequires().add(new Require("setprefs"));
		modulePrefs.getRequires().add(new Require("views"));

		OAuthModulePrefs oAuth = getOAuthModulePrefs();
		modulePrefs.setoAuth(oAuth);
	}

	/**
	 * Both preferences are hidden and optional, have localized display names and get no default
	 * value.
	 */
	protected void addDomainAndProjectUserPref(List<UserPref> userPrefs) {
		UserPref domain = new UserPref();
		domain.setName("domain");
		domain.setDisplayName(Messages
				.getString("OpenSocial.Catalog.Gadget.UserPrefs.DomainName"));
		domain.setRequired("false");
		domain.setDatatype("hidden");
		userPrefs.add(domain);

		UserPref project = new UserPref();
		project.setName("project");
		project.setDisplayName(Messages
				.getString("OpenSocial.Catalog.Gadget.UserPrefs.ProjectName"));
		project.setRequired("false");
		project.setDatatype("hidden");
		userPrefs.add(project);
	}

	/**
	 * Required, with a default of 10; unlike the other shared builders it sets no datatype.
	 */
	protected void addMaxResultsUserPref(List<UserPref> userPrefs) {
		UserPref maxResults = new UserPref();
		maxResults.setName("maxResults");
		maxResults
				.setDisplayName(Messages
						.getString("BaseGadgetService.MaximumResultRecords"));
		maxResults.setRequired("true");
		maxResults.setDefaultValue("10");
		userPrefs.add(maxResults);
	}

	/**
	 * An enum preference whose default, 10, is one of the four offered choices (5, 10, 20 and 50).
	 * Each option uses the same text for its display name and its value.
	 */
	protected void addPageSizeUserPref(List<UserPref> userPrefs) {
		UserPref pageSize = new UserPref();
		pageSize.setName("pageSize");
		pageSize.setDisplayName(Messages
				.getString("BaseGadgetService.PageSize"));
		pageSize.setRequired("true");
		pageSize.setDatatype("enum");
		pageSize.setDefaultValue("10");

		EnumValue five = new EnumValue();
		five.setDisplayName("5");
		five.setValue("5");
		pageSize.getEnumValues().add(five);

		EnumValue ten = new EnumValue();
		ten.setDisplayName("10");
		ten.setValue("10");
		pageSize.getEnumValues().add(ten);

		EnumValue twenty = new EnumValue();
		twenty.setDisplayName("20");
		twenty.setValue("20");
		pageSize.getEnumValues().add(twenty);

		EnumValue fifty = new EnumValue();
		fifty.setDisplayName("50");
		fifty.setValue("50");
		pageSize.getEnumValues().add(fifty);

		userPrefs.add(pageSize);
	}
}
