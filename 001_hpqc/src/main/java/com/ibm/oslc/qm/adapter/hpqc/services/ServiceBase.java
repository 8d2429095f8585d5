/*
 * Base class for the JAX-RS resource services, giving each subclass request-scoped helpers. The
 * container injects the request, response and URI context. Service and server URLs are computed on
 * first use and cached in fields, and a JAXB context is cached the same way. Handlers turn REST,
 * client and web-application failures into plain-text responses or JSP error pages. The class also
 * fills view models for JSP pages, marshals JAXB objects to XML or JSON, builds OAuth
 * authorization redirects, and serializes folder trees, permissions, audits and linked defects to
 * JSON. Most helpers read `httpRequest` or `uriInfo`, so they only work after injection.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.RequirementFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectProfile;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudit;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudits;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions.HPPermissions;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.ProjectContextViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.ViewModelBase;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.apache.wink.json4j.utils.XML;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction")
public class ServiceBase implements IQmConstants {

	private static Logger LOGGER = Logger.getLogger( ServiceBase.class );
	
	/**
	 * Colon-separated package list used when `getXMLContext` builds a context without a class.
	 * JAXB requires each listed package to carry an ObjectFactory or jaxb.index.
	 */
	private final String JAXB_CONTEXT_PATH = 
		"com.ibm.oslc.qm.adapter.hpqc.data" +
		":com.ibm.oslc.qm.adapter.hpqc.data.jazz" +
		":com.ibm.oslc.qm.adapter.hpqc.rio.data"			
		;
	@Context
	protected UriInfo uriInfo;
	@Context
	protected Request request;
	@Context
	protected ServletContext context;
	/**
	 * Filled lazily by `getXMLContext`; whichever call builds it first decides its contents for
	 * this instance.
	 */
	protected JAXBContext xmlContext = null;
	@Context
	protected HttpServletRequest httpRequest;
	@Context
	protected HttpServletResponse httpResponse;
	
	/**
	 * The base URL of the adapter server.
	 */
	protected String adapterServerUrl;
	
	/**
	 * The base URL of the services layer of the Oslc Adapter.
	 */
	protected String restServerUrl;	
	
	/**
	 * The base URL of the actual HP server
	 */
	protected String hpServerUrl;
	
	/**
	 * The first call reads the base URI from the current `httpRequest` and caches it. Later calls
	 * on the same instance return the cached value even if the request has changed.
	 */
	public String getServicesBaseUrl() {
		if (restServerUrl == null) {
			restServerUrl = HPConfiguration.getServicesBaseURI(httpRequest);
		}
		
		return restServerUrl;
	}
	
	/**
	 * Only the bare server URL is cached and the page suffix is appended on every call, so
	 * repeated calls never double the suffix.
	 */
	public String getHPServerURL() {
		
		if (hpServerUrl == null) {
			hpServerUrl = HPConfiguration.getInstance().getHPServerURL(); 
		}
		return hpServerUrl + "/start_a.jsp";
	}
	
	public String getWebBaseUrl() throws URISyntaxException {
		if (adapterServerUrl == null) {
			// reduce .../oslc-<hp>-adapter/qc/abc to .../oslc-<hp>-adapter
			// i.e. lose the "qc" as well
			URI servicesURL = new URI(getServicesBaseUrl());
			adapterServerUrl = servicesURL.resolve("..").normalize().toString();
		}
		
		return adapterServerUrl;
	}
	
	/**
	 * Builds a fresh manager on every call; callers such as `initViewModelBase` and
	 * `getPermissions` do not share one.
	 */
	public HPQCOSLCManager getHPQCOSLCManager() {
		return new HPQCOSLCManager(getServicesBaseUrl(), httpRequest);
	}			
	
	/**
	 * Stored as a request attribute so the rendered page view can read it.
	 */
	public void setTitle(String title) {
		httpRequest.setAttribute("title", title);
	}
	
	public void setPageTitle(String pageTitle) {
		httpRequest.setAttribute("pageTitle", pageTitle);
	}
	
	/**
	 * @return The public hostname the adapter server 
	 * @throws URISyntaxException 
	 */
	public String getPublicHostName() throws URISyntaxException {
		// `URI.getHost` returns null when the services URL has no host part, for example a
		// relative URI.
		URI servicesURL = new URI(getServicesBaseUrl());
		return servicesURL.getHost();
	}
	
	/**
	 * @return The adapter server request URL
	 * @throws URISyntaxException 
	 */
	public String getRequestUrl() throws URISyntaxException {			
		// Returns the full request URI as JAX-RS saw it, including any query string.
		URI request = uriInfo.getRequestUri();		
		return request.toString();
	}
	
	public String getRequestBaseUrl() {
		
		return uriInfo.getBaseUri().toString();
	}
	
	protected String getProjectURL(ProjectContext context) {
		return UriUtils.restURI(context).toString();
	}		
	
	protected URI getURI(String... segments) {
		return UriUtils.restURI(segments);
	}
	
	protected UriBuilder getBuilder(String... segments) {
		return UriUtils.restBuilder(segments);
	}
	
    /**
     * Builds from the project-scoped builder without template values, so any template parameter in
     * the segments would make `build()` fail.
     */
    protected URI getURI(ProjectContext context, String... segments)  {
    	return getURIBuilder(context, segments).build();		
    }
	
    protected UriBuilder getURIBuilder(ProjectContext context, String... segments)  {
    	return UriUtils.restBuilder(context, segments);		
    }
	
	protected void showNavigationBar() {
		httpRequest.setAttribute("showNav", Boolean.TRUE);
	}
	
	protected void showSearch() {
		httpRequest.setAttribute("showSearch", Boolean.TRUE);
	}
	
	/**
	 * A 404 from the project lookup becomes an HTML page naming `domain/project`. Any other status
	 * becomes a plain-text error through `handleWebApplicationException`, keeping that status.
	 */
	protected Response handleGetProjectExecption(WebApplicationException e, String domainName,
			String projectName) throws URISyntaxException, ServiceException, ServerException, ServletException, IOException {
		if (Response.Status.NOT_FOUND.getStatusCode() == e.getResponse().getStatus()) {
			// resource not found
			ErrorViewModel model = new ErrorViewModel();
			initViewModelBase(model);
			String message = MessageFormat.format(Messages.getString("Common.ProjectIDMayNotExist"), domainName + "/" + projectName);
			model.setMessage(message);
			
			Viewable landingPage = new Viewable("/nonProjNotFound.jsp", model);
			return landingPage.getResponse(httpRequest, httpResponse);
		}

		String message = MessageFormat.format(Messages.getString("ServiceBase.ErrorFetchingProject"), domainName + "/" + projectName);
		return handleWebApplicationException(message, e);
	}	
	
	/**
	 * The status falls back to 500 only when the exception carries no response. `String.valueOf`
	 * turns a null entity into the text "null", hence the extra check. Example: message "X", null
	 * entity and exception message "Y" yield "X\nY" with the response's own status.
	 */
	protected Response handleWebApplicationException(String message, WebApplicationException e) {
		int status = 500;
		
		if (e.getResponse() != null) {
			status = e.getResponse().getStatus();
		
			String response = String.valueOf(e.getResponse().getEntity());
			if (Utils.isEmpty(response) || "null".equals(response)) {
				response = e.getMessage();
			}
			if (!Utils.isEmpty(response) && !"null".equals(response)) {
				message = new StringBuffer(message).append("\n").append(response).toString();
			}
		}
		
		LOGGER.error(status + ": " + message, e);
		
		return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
	
	/**
	 * HTML bodies are left out so that error pages do not flood the message. Other bodies are read
	 * as a String and appended in parentheses. Example: "X" with body "bad id" gives "X (bad id)".
	 * When the response is absent, status 500 is used.
	 */
	protected Response handleClientWebException(String message, ClientWebException e) {
		int status = 500;
		
		if (e.getResponse() != null) {
			status = e.getResponse().getStatusCode();
			
			String contentType = e.getResponse().getHeaders().getFirst("Content-Type");
			LOGGER.debug("Response Content-Type: " + contentType);
			if (contentType == null || !contentType.startsWith("text/html")) {
				// not html - include response in message
				String response = e.getResponse().getEntity(String.class);
				if (!Utils.isEmpty(response) && !"null".equals(response)) {
					message = new StringBuffer(message).append(" (").append(response).append(")").toString();
				}
			}
		}
		
		LOGGER.error(status + ": " + message, e);
		
		return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build();
	}	
	
	/**
	 * The HTTP status comes straight from the exception's return code. A blank exception message
	 * is skipped; otherwise it is appended after ": ", and the localized status text always goes
	 * last.
	 */
	protected Response handleRESTException(String message, RESTException e) {
		
		int status = e.getReturnCode();
		
		String exceptionMessage = e.getMessage();
		if (exceptionMessage != null && !"".equals(exceptionMessage.trim())) {
			message += ": " + exceptionMessage;
		}
		
		message += " " + MessageFormat.format(Messages.getString("Error.Status"), status);
		
		LOGGER.error(message, e);
		
		return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build();
	}
	
	/**
	 * Always renders `/notFound.jsp`; the caller supplies an already initialized model.
	 */
	protected Response showProjectErrorPage(ErrorViewModel model, String message) throws ServletException, IOException {
		
		model.setMessage(message);
		Viewable landingPage = new Viewable("/notFound.jsp", model);
		return landingPage.getResponse(httpRequest, httpResponse);
		
	}
		
	/**
	 * Request attributes are set before the base model is filled. This overload sets the page
	 * title and copies domain and project names onto the model. The nav bar is initialized last,
	 * from the project URL.
	 */
	protected void initProjectContextViewModel(ProjectContextViewModel model, ProjectContext context, String pageTitle) throws ServiceException, ServerException, URISyntaxException {
		
		setTitle(context.getProject());
		setPageTitle(pageTitle);
		showNavigationBar();
		showSearch();
		initViewModelBase(model);
		
		model.setDomainName(context.getDomain());
		model.setProjectName(context.getProject());
	
		model.initNavBar(getProjectURL(context));
	}			

	/**
	 * Unlike the overload above, this sets no page title and hands the whole context to the model
	 * through `setProjectContext`.
	 */
	protected void initProjectContextViewModel(ProjectContextViewModel model, ProjectContext context) throws ServiceException, ServerException, URISyntaxException {
		
		setTitle(context.getProject());
		showNavigationBar();
		showSearch();
		initViewModelBase(model, context);				
	
		model.initNavBar(getProjectURL(context));
	}			
	
	@Deprecated
	protected void initViewModelBase(ViewModelBase model, String domainName, String projectName) throws ServiceException, URISyntaxException, ServerException{
		initViewModelBase(model);	
		model.setDomainName(domainName);
		model.setProjectName(projectName);
	}
	
	protected void initViewModelBase(ViewModelBase model, ProjectContext pContext) throws ServiceException, URISyntaxException, ServerException{
		initViewModelBase(model);
		model.setProjectContext(pContext);
		
	}
	
	/**
	 * The admin flag is set only when a session object sits on the request under the attribute
	 * below; otherwise the model keeps its default. Each URL setter can throw `URISyntaxException`
	 * if the services URL does not parse.
	 */
	protected void initViewModelBase(ViewModelBase model) throws URISyntaxException, ServiceException, ServerException{
		
		HPQCSession session = (HPQCSession) httpRequest.getAttribute("com.ibm.oslc.qc.client.session");
		if (session != null) {
			String userid = getHPQCOSLCManager().getCurrentUserId();
			model.setAdmin(HPConfiguration.getInstance().isAdmin(userid));
		}
		
		model.setServicesBaseUrl(getServicesBaseUrl());
		model.setWebBaseUrl(getWebBaseUrl());
		model.setRequestUrl(getRequestUrl());
		model.setPublicHostName(getPublicHostName());
		model.setHPServerUrl(getHPServerURL());
	}
	
	/**
	 * The object is first marshalled to XML in memory, and the XML stream is then converted to
	 * JSON text. A SAX parse failure is rethrown wrapped in an `IOException`. Unlike
	 * `handleGETXML`, this method does not set the servlet status.
	 */
	protected Response handleGETJSON(final HttpServletResponse httpResponse, Object jaxbObject)
	      throws ServiceException, URISyntaxException, ServerException, JAXBException, IOException {
    	
    	// A `Resource` with an inline object passes that inline object to `setDefaultHeaders`;
    	// anything else passes itself.
    	if (jaxbObject instanceof Resource && ((Resource)jaxbObject).getInline() != null) {
    		setDefaultHeaders(((Resource)jaxbObject).getInline(), httpResponse);
    	} else {
    		setDefaultHeaders(jaxbObject, httpResponse);
    	}

        httpResponse.setContentType(MediaType.APPLICATION_JSON + ";charset=UTF-8");   
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getXMLMarshaller().marshal(jaxbObject, baos);
        try {
        	return Response.ok(XML.toJson(new ByteArrayInputStream(baos.toByteArray()))).build();
        } catch (SAXException e) {
        	throw new IOException(e);
        }
    }		
	
	/**
	 * @param usedNamespaces optional list of namespaces used in the @{jaxbObject} model
	 */
	protected Response handleGETXML(final String contentType, 
			final HttpServletResponse httpResponse, Object jaxbObject, String... usedNamespaces)
			throws ServerException, JAXBException, IOException {

		if (jaxbObject instanceof Resource && ((Resource)jaxbObject).getInline() != null) {
    		setDefaultHeaders(((Resource)jaxbObject).getInline(), httpResponse);
    	} else {
    		setDefaultHeaders(jaxbObject, httpResponse);
    	}					        
        	
		// The status and content type are written to the servlet response directly, alongside the
		// `Response` built below.
		httpResponse.setStatus(Response.Status.OK.getStatusCode());
		httpResponse.setContentType(contentType);			
        	
        Marshaller m = null;
		
        if (usedNamespaces == null || usedNamespaces.length == 0) {
        	m = getXMLMarshaller();
        } else {
        	m = getXMLMarshaller(usedNamespaces);
        }
        
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
        m.marshal(jaxbObject, baos);
        byte[] bytes = baos.toByteArray();
        // Decoded as UTF-8 to match the `JAXB_ENCODING` set on every marshaller from this class.
        String str = new String(bytes, "UTF-8");
	
        return Response.ok(str).build();
		
	}

	/**
	 * Uses the class loader of the runtime subclass. It returns null when the resource is not
	 * found.
	 */
	protected InputStream resourceAsStream(String resourceName) {
		return getClass().getClassLoader().getResourceAsStream(resourceName);
    }

	/**
	 * Sets the same four headers as the builder variant below, but writes them to the servlet
	 * response immediately.
	 */
	protected void setDefaultHeaders(Object otherResource, HttpServletResponse httpResponse) throws ServerException {
        // disable caching altogether
        httpResponse.setHeader("Pragma", "no-cache");
        httpResponse.setHeader("Cache-Control", "no-cache");
        httpResponse.setHeader("max-age", "0");
        httpResponse.setHeader("OSLC-Core-Version", "2.0");
	}	
	
	/**
	 * Returns the same builder chain, so callers can keep adding to it before `build()`.
	 */
	protected Response.ResponseBuilder setDefaultHeaders(Response.ResponseBuilder builder) throws ServerException {
        // disable caching altogether
		Response.ResponseBuilder ret = builder
        	.header("Pragma", "no-cache")
        	.header("Cache-Control", "no-cache")
        	.header("max-age", "0")
        	.header("OSLC-Core-Version", "2.0");
		
		return ret;
	}
	
	/**
	 * `JAXBContext.newInstance` never returns null, so the package-path branch runs only when
	 * `objectType` is null. All callers in this class pass null. A first call with a class would
	 * cache a context limited to that class for every later call on this instance.
	 */
	protected JAXBContext getXMLContext(Class<?> objectType) throws JAXBException{
			// Only build a context if we need one
			if (xmlContext==null){
				JAXBContext ret=null;
				if (objectType!=null){
					ret=JAXBContext.newInstance(objectType);
				}
				if (ret==null){
					ret=JAXBContext.newInstance(JAXB_CONTEXT_PATH,ServiceBase.class.getClassLoader());
				}
				xmlContext=ret;
			}
			return xmlContext;
	}
	
	/**
	 * Creates a new marshaller on each call, because JAXB marshallers are not thread-safe while
	 * the shared context is. Output is indented and UTF-8 encoded.
	 */
	protected Marshaller getXMLMarshaller() throws JAXBException{
		JAXBContext jc=getXMLContext(null);
        Marshaller xmlMarshaller = jc.createMarshaller();
        xmlMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		xmlMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		return xmlMarshaller;
	}
	
    private Marshaller getXMLMarshaller(String... namespaces) throws JAXBException{
        JAXBContext jc=getXMLContext(null);
        Marshaller xmlMarshaller = jc.createMarshaller();
        xmlMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		xmlMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		return xmlMarshaller;
	}
	
	protected Unmarshaller getXMLUnMarshaller() throws JAXBException{
		JAXBContext jc=getXMLContext(null);
        return jc.createUnmarshaller();
	}
	
	/**
	 * The cast to `T` is unchecked. If the root element maps to another type, the
	 * `ClassCastException` surfaces where the caller uses the result, not here.
	 */
	protected <T> T unmarshellXML(InputStream in, Class<T> clazz) throws JAXBException{
		
		JAXBContext jc = getXMLContext(null);
		Unmarshaller u = jc.createUnmarshaller();	
		return (T) u.unmarshal(in);
	}
	
    protected String getAuthorizationUrl(HttpServletRequest request, OAuthRedirectException e)
            throws MalformedURLException, IOException, ServerException {
        OAuthAccessor accessor = e.getAccessor();

        // The authorization URL comes from the service provider configuration of the consumer that
        // raised the redirect.
        String authorizationURL = accessor.consumer.serviceProvider.userAuthorizationURL;
        
        String requestURL = request.getRequestURL().toString();
        // if the authorization URL is relative, prepend host
        if (authorizationURL.startsWith("/")) {
            authorizationURL = new URL(new URL(requestURL),
                request.getContextPath() + authorizationURL).toString();
        }
        
        // add oauth_token as parameter to authorization URL...
        String callback = UriUtils.baseURI("oauth", "blank.html").toString();
        // `OAuth.addParameters` appends the request token and the callback page as query
        // parameters, using `&` if a query already exists.
        authorizationURL = OAuth.addParameters(authorizationURL,
            "oauth_token", accessor.requestToken,
            "oauth_callback", callback);
        
        return authorizationURL;
    }		
	
    protected Response handleOAuthRedirect(HttpServletRequest request, OAuthRedirectException e)
            throws MalformedURLException, IOException, URISyntaxException, ServerException {

        String authorizationURL = getAuthorizationUrl(request, e);
        // Answers with HTTP 307 so the browser goes to the provider's authorization page.
        return Response.temporaryRedirect(new URI(authorizationURL)).build();
    }
    
    protected JSONObject toJSONObject(TestFolderTree.TestFolder folder) throws JSONException {
    	
    	return toJSONObject(folder, null);
    }
    
    /**
     * A null folder yields an empty object. Test-case nodes go into `children` before the
     * child-folder nodes, and the same `childType` is passed down through the recursion. Example:
     * id "12" with childType "tests" gives folderUri `folders/12/tests`, and a test "5" titled
     * "Login" gets label "5: Login".
     */
    protected JSONObject toJSONObject(TestFolderTree.TestFolder folder, String childType) throws JSONException {
    	
    	JSONObject o = new JSONObject();
    	
    	if (folder == null) {
    		return o;
    	}
    	
    	String id = folder.getPlan().getIdentifier();
    	URI uri = folder.getPlan().getAbout();
    	String name = folder.getPlan().getTitle();
    	String folderUri = "folders" + "/" + id;
    	
    	if (childType != null) {
    		folderUri += "/" + childType;
    	}
    	
    	o.put("id", id);
    	if (name != null) {
    		o.put("name", name);
    	}
    	if (uri != null) {
    		o.put("uri", uri.toString());
    	}
    	o.put("folderUri", folderUri);    	
    	o.put("nodeType", "testFolder");

    	// test cases
    	JSONArray children = new JSONArray();
		o.put("children", children);
    	
		// Unlike the folder's own `uri`, each test case's `about` URI is read without a null
		// check.
		for (TestCase test : folder.getTestCases()) {
			JSONObject to = new JSONObject();
	    	to.put("id", test.getIdentifier());
	    	to.put("name", test.getTitle());
	    	to.put("label", test.getIdentifier() + ": " + test.getTitle());
	    	to.put("uri", test.getAbout().toString());
	    	to.put("nodeType", "testCase");
	    	
	    	children.add(to);
		}
    	
    	// child folders
    	for (TestFolderTree.TestFolder child : folder.getChildren()) {
    		children.add(toJSONObject(child, childType));
    	}
    	
    	return o;
    }
    
    protected JSONObject toJSONObject(RequirementFolderTree.RequirementFolder folder) throws JSONException {
    	
    	return toJSONObject(folder, null);
    }
    
    /**
     * Same tree shape as the test-folder version, but folderUri starts with `internal/folders` and
     * the node types are `requirementFolder` and `requirement`.
     */
    protected JSONObject toJSONObject(RequirementFolderTree.RequirementFolder folder, String childType) throws JSONException {
    	
    	JSONObject o = new JSONObject();
    	
    	if (folder == null) {
    		return o;
    	}
    	
    	String id = folder.getCollection().getIdentifier();
    	URI uri = folder.getCollection().getAbout();
    	String name = folder.getCollection().getTitle();
    	String folderUri = "internal/folders" + "/" + id;
    	
    	if (childType != null) {
    		folderUri += "/" + childType;
    	}
    	
    	o.put("id", id);
    	if (name != null) {
    		o.put("name", name);
    	}
    	if (uri != null) {
    		o.put("uri", uri.toString());
    	}
    	o.put("folderUri", folderUri);    
    	o.put("nodeType", "requirementFolder");
    	// add children array
    	JSONArray children = new JSONArray();
		o.put("children", children);
    		
    	for (Requirement req : folder.getRequirements()) {
			JSONObject to = new JSONObject();
	    	to.put("id", req.getIdentifier());
	    	to.put("name", req.getTitle());
	    	to.put("label", req.getIdentifier() + ": " + req.getTitle());
	    	to.put("uri", req.getAbout().toString());
	    	to.put("nodeType", "requirement");
	    	
	    	children.add(to);
		}
    	
    	// child folders
    	for (RequirementFolderTree.RequirementFolder child : folder.getChildren()) {
    		children.add(toJSONObject(child, childType));
    	}
    	
    	return o;
    }    
    
    /**
     * Resolves the project context, fetches permissions for the given type and returns them as
     * JSON text. REST failures keep their return code, web-application failures keep their
     * response status, and anything else becomes 500. Each handler calls `getCurrentUserId` again
     * to build its message.
     */
    protected Response getPermissions(String domainName, String projectName, HPQCManager.Type type) {
    	HPQCOSLCManager manager = getHPQCOSLCManager();
    	try {
    		ProjectContext pContext = manager.getCaseProjectContext(domainName, projectName);
    		HPPermissions permissions = manager.getHPQCManager().getPermissions(pContext, type);
    		JSONObject response = toJSONObject(permissions);
    		return Response.ok(response.write()).build();
    	} catch (RESTException e) {
    		String messageTemplate = Messages.getString("ServiceBase.CouldNotReadPermissions");
    		String message = MessageFormat.format(messageTemplate, 
    				type,
    				manager.getCurrentUserId(), domainName + "/" + projectName);
    		
    		return handleRESTException(message, e);    		
		} catch (WebApplicationException e) {
			String messageTemplate = Messages.getString("ServiceBase.CouldNotReadPermissions");
    		String message = MessageFormat.format(messageTemplate, 
    				type,
    				manager.getCurrentUserId(), domainName + "/" + projectName);
        	return handleWebApplicationException(message, e);
    	} catch (Exception e) {
    		String messageTemplate = Messages.getString("ServiceBase.CouldNotReadPermissions");
    		String message = MessageFormat.format(messageTemplate, 
    				type,
    				manager.getCurrentUserId(), domainName + "/" + projectName);
    		LOGGER.error(message, e);
    		// Unlike the two handlers above, this response sets no content type.
    		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
    	}    	
    }
    
    /**
     * Each flag is written as a JSON boolean under a fixed key.
     */
    protected JSONObject toJSONObject(HPPermissions permissions) throws JSONException {
    	JSONObject o = new JSONObject();
    	
    	o.put("canCreate", permissions.canCreate());
    	o.put("canModify", permissions.canModify());
    	o.put("canDelete", permissions.canDelete());
    	o.put("canLink", permissions.canLink());
    	
    	return o;
    }
    
    /**
     * Appends the `rm` segment to the project's REST URI.
     */
    protected String getRmServiceURI(ProjectContext context) {
    	return getURI(context, "rm").toString();
    }

    /**
     * Appends the `cm` segment to the project's REST URI.
     */
    protected String getCmServiceURI(ProjectContext project) {
    	return getURI(project, "cm").toString();
    }
    
    protected JSONObject toJson(SuspectProfile profile) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("uri", profile.getAbout().toString());
		o.put("title", profile.getTitle());
		return o;
	}
	
	/**
	 * Array order follows the collection's iteration order; an empty collection gives an empty
	 * array.
	 */
	public JSONArray toJson(Collection<SuspectProfile> profiles) throws JSONException {
		JSONArray a = new JSONArray();
		for (SuspectProfile profile : profiles) {
			a.add(toJson(profile));
		}
		return a;
	}    
	
	protected boolean supportsRichText() {
		// Defaults to "true". `Boolean.valueOf` treats any value other than "true" (in any case)
		// as false.
		String richPrefillProp = System.getProperty("oslc.creation.richtext", "true");

		return Boolean.valueOf(richPrefillProp);
	}
	
	/**
	 * Example: a property value or default of "Defect" is returned as "Defect ", while "Defect "
	 * is returned unchanged.
	 */
	protected String getPrefillTitle(String property, String defaultLabel) {
		
		String title = System.getProperty(property, defaultLabel);

		// Ensure that a prefill ends with " "
		if (!title.endsWith(" ")) {
			return title+" ";
		}
		
		return title;		
	}	

	protected boolean isSkipPrefill(String skipIndividualPrefillProperty) {
		
		// `Boolean.getBoolean` is true only when the system property equals "true", ignoring case.
		// The global switch wins over the individual property.
		if (Boolean.getBoolean("com.ibm.oslc.qm.adapter.hpqc.skipAllPrefills")) {
			return true;
		}

		return Boolean.getBoolean(skipIndividualPrefillProperty);
	}
	
	/**
	 * Wraps the single id in a list to reuse the batch lookup. The `HPAudits` entity is serialized
	 * by whatever provider is registered for the response.
	 */
	protected Response getAudits(ProjectContext context, String entityType, String entityId) throws RESTException, ServiceException,
			ServerException, URISyntaxException, IOException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(entityId);
		HPAudits audits = manager.getHPQCManager().getAuditsByIds(context, entityType, ids);
	
		return Response.ok(audits).build();	
	}
	
	protected Response getAudit(ProjectContext context, String entityType, String entityId, String auditId) throws RESTException, ServiceException,
			ServerException, URISyntaxException, IOException {
		HPQCOSLCManager manager = getHPQCOSLCManager();
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(entityId);
		HPAudits audits = manager.getHPQCManager().getAuditsByIds(context, entityType, ids);
		
		// Linear scan comparing ids as strings; 404 when no audit in the entity's history has that
		// id.
		for (HPAudit audit : audits.getAudits()) {
			if (audit.getId().equals(auditId)) {
				return Response.ok(audit).build();	
			}
		}
		
		return Response.status(Response.Status.NOT_FOUND).build();
		
	}
	
	/**
	 * Get HP defects linked to a given (source) entity in RIO.
	 */
	  protected Response getHPLinkedDefects(String id, String domainName, String projectName, String entityName){
		  // Order matters: `ClientWebException` is caught before `WebApplicationException`.
		  // `UnauthorizedException` is rethrown so that the generic `Exception` handler does not
		  // turn it into a 500.
		  try {

			  HPQCOSLCManager manager = getHPQCOSLCManager();
			  ProjectContext context = manager.getCaseProjectContext(domainName, projectName);

			  JSONObject response = new JSONObject();
			  JSONArray linked = manager.getHPLinkedDefectsForLandingPage(id, entityName, context);
			  response.put("linked", linked);

			  return Response.ok(response.write()).build();

		  } catch (ClientWebException e) {

			  String message = MessageFormat.format(Messages.getString("ServiceBase.CouldNotGetLinkedDefects"), domainName + "/" + projectName, id, entityName);
			  return handleClientWebException(message, e);	    	    		

		  } catch (WebApplicationException e) {

			  String message = MessageFormat.format(Messages.getString("ServiceBase.CouldNotGetLinkedDefects"), domainName + "/" + projectName, id, entityName);            	    		
			  return handleWebApplicationException(message, e);

		  } catch (UnauthorizedException e) {

			  throw e;

		  } catch (Exception e) {

			  String message = MessageFormat.format(Messages.getString("ServiceBase.CouldNotGetLinkedDefects"), domainName + "/" + projectName, id, entityName);            	    		
			  // Generic failures return 500 as plain text, with the exception message appended
			  // after a space.
			  return Response.status(500).type("text/plain").entity(message + " " + e.getMessage()).build();

		  }

	  }
 
	
    
}
