package com.ibm.oslc.qm.adapter.hpqc.client;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.Friend;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.BasicAuthSecurityHandler;
import org.apache.wink.client.handlers.ClientHandler;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.apache.wink.json4j.utils.XML;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;
import org.xml.sax.SAXException;

/**
 * Registers this adapter as a friend on a Jazz server in four steps, with one HTTP request each
 * plus any redirect or login hops. The steps check the friends listed in rootservices, register an
 * OAuth consumer, mark it trusted and post the new friend. Each call to createFriendFromCLMtoHP
 * overwrites consumerSecret, consumerKey and the remote key pair.
 */
public class FriendUtil {

	private String rootServicesURL;
	private String remoteContextURL;
	private String requestRootServicesURL;

	// Dictionary of cookies
	private HashMap<String /*cookieName*/, String /*cookieValue*/> hashCookies = new HashMap<String, String>();

	/**
	 * This location is for following a Redirect (302) request
	 * 
	 * @field location <p>
	 */
	private String location;

	private String name;
	private String username;
	private String password;
	private String consumerSecret;
	private String consumerKey;
	private String remoteConsumerSecret;
	/**
	 * Counts nested followRedirect hops and is reset to 0 at the start of each top-level request.
	 * The 26th nested hop throws, because the counter is checked after it is incremented.
	 */
	private int followRedirectDepth = 0;
	private final int MAX_REDIRECT_DEPTH = 25;
	private String remoteConsumerKey;
	private URI rootServicesURI;

	public String getRemoteConsumerSecret() {
		return remoteConsumerSecret;
	}

	public String getRemoteConsumerKey() {
		return remoteConsumerKey;
	}

	private static String loginUriPath = "j_security_check";

	private static String internalOAuthApiPath = 
			"service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService";
	
	private static String internalFriendPath = 
			"service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService";

	private static String postRegisterNewConsumerPath = "registerNewConsumer";
	private static String postSetConsumerTrustedPath = "setConsumerTrusted";
	private static String postNewFriendPath = "newFriend";

	/**
	 * @param rootServicesURL
	 * @param name
	 * @param username
	 * @param password
	 * @param requestRootServicesURL
	 *            The root service URL embedded in the Service Provider Resource of the same CLM project.
	 * @throws URISyntaxException 
	 */
	public FriendUtil(String rootServicesURL, String name, String username, String password,
			String requestRootServicesURL) throws URISyntaxException {

		this.name = name;
		this.username = username;
		this.password = password;
		this.requestRootServicesURL = requestRootServicesURL;
		
		// Validate rootServicesURL. We shouldn't get this far if the rootServicesURL is invalid.
		this.rootServicesURL = rootServicesURL;
		// Parsed here so that a malformed URL fails in the constructor with URISyntaxException,
		// not at the first request.
		this.rootServicesURI = new URI(this.rootServicesURL);
	
		// TODO: Consider a more robust strategy for deriving the context URI
		// The context URL is the root services URL with its last path segment stripped.

		int index = rootServicesURL.lastIndexOf('/');

		remoteContextURL = rootServicesURL.substring(0, index);

		index = remoteContextURL.lastIndexOf('/');

	}

	/**
	 * A new RestClient is built for every request. Cookies carry over only through hashCookies,
	 * which setHeaderInformation copies onto each request.
	 */
	private RestClient getClient() {
		return new RestClient(createClientConfig());
	}

	/**
	 * Order matters. The secret must exist before registerNewConsumer sends it, and
	 * setConsumerTrusted needs the consumerKey that registration stores. The duplicate check runs
	 * first, so a duplicate friend aborts before anything is created on the server. Returns the
	 * key the server assigned.
	 */
	public String createFriendFromCLMtoHP() throws JSONException, KeyManagementException, NoSuchAlgorithmException,
			SAXException, IOException, Exception {

		consumerSecret = getGenerateNewSecret();
		checkForDuplicateFriend();
		postRegisterNewConsumer();
		postSetConsumerTrusted();
		postNewFriend();
		
		return consumerKey;
	}

	private void checkForDuplicateFriend() throws ClientRuntimeException, SAXException, IOException, Exception
	{
		ClientResponse response = null;
		ClientResponse responseToCheck = null;

		// Reset so that redirect hops from an earlier request do not count against this one.
		followRedirectDepth  = 0;
		
		RestClient client = getClient();
		Resource resource = client.resource(this.rootServicesURI).accept(new String[]{ "application/rdf+xml" });
		
		setHeaderInformation(resource);
		
		response = resource.get();
		responseToCheck = response;
		
		// checking if there is a 401, which indicates that we must login. 
		if(response.getStatusCode() == 401) {
			List<String> authenicate = response.getHeaders().get("WWW-Authenticate");
			String value = null;
			if(authenicate != null && authenicate.size() > 0) {
				value = authenicate.get(0);
			}
			if(value != null) {
				boolean valueStartsWithBasic = value.startsWith("Basic");
				if(valueStartsWithBasic || value.equals("Basic")) {
					// We now save the cookie
					storeCookie(responseToCheck);
					// Now check the RDF with our newly acquired cookie
					checkForDuplicateFriend();
				}
			}
		}
		
		// checking if there is a 302, which indicates that we must follow the redirect. 
		if(response.getStatusCode() == 302) {
			// We now store the cookies
			storeCookie(response);
			// Now we follow the redirect
			responseToCheck = followRedirect(response, "application/rdf+xml");
		}
		
		// Our request was finally successful, hooray!
		if(responseToCheck.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL) {
			Model model = ModelFactory.createDefaultModel();
			// rootServicesURL is the base, so relative URIs in the RDF resolve against the
			// rootservices document.
			model.read(responseToCheck.getEntity(InputStream.class), this.rootServicesURL);
			
			// USED FOR DEBUGGING
			
			model.write(System.out);

			// An empty model yields an empty list, and the method returns without throwing.
			List<Friend> friendsList = Arrays.asList((Friend[])JenaModelHelper.fromJenaModel(model, Friend.class));
			
			if(friendsList.size() > 0)
			{
				for(Friend friend : friendsList)
				{
					// Each friend is tested on its rootservices URL before its title, so a friend
					// matching both reports the rootservices message.
					if(friend.getRootServices().toString().equals(this.requestRootServicesURL))
					{
						String messageTemplate = Messages.getString("FriendUtil.FriendWithRootservicesURIExists"); //$NON-NLS-1$
						throw new ClientRuntimeException(MessageFormat.format(messageTemplate, this.remoteContextURL)); //$NON-NLS-1$
					}
					else if(friend.getTitle().equals(name))
					{
						String messageTemplate = Messages.getString("FriendUtil.FriendWithTitleExists"); //$NON-NLS-1$
						throw new ClientRuntimeException(MessageFormat.format(messageTemplate, name, this.remoteContextURL)); //$NON-NLS-1$
					}
					
				}
			}
		}	
	}
	
	
	/**
	 * Generates a secret to be shared between the models
	 * 
	 * @return The generated secret
	 */
	private String getGenerateNewSecret() {
		// Random type-4 UUID string, 36 characters including hyphens.
		return UUID.randomUUID().toString();
	}

	/**
	 * Registers a HP side consumer. Post SOAP request <server>\ccm\service\com.ibm.team.repository.service.internal.
	 * oauth.IOAuthRestService\registerNewConsumer?secretType=STRING&consumerSecret=secret&name=title
	 * 
	 * @return The consumer key returned in the SOAP response
	 * @throws URISyntaxException 
	 * @throws JSONException
	 * @throws IOException
	 * @throws SAXException
	 */
	private String postRegisterNewConsumer() throws SAXException, IOException, JSONException, URISyntaxException
	{
		followRedirectDepth = 0;
		
		UriBuilder uriBuilder = UriBuilder.fromUri(remoteContextURL);
		uriBuilder = uriBuilder.path(internalOAuthApiPath).path(postRegisterNewConsumerPath);
		uriBuilder = uriBuilder.queryParam("secretType", new Object[] { "STRING" });
		uriBuilder = uriBuilder.queryParam("consumerSecret", new Object[] { consumerSecret });
		uriBuilder = uriBuilder.queryParam("name", new Object[] { name });

		ClientResponse responseToCheck = postURI(uriBuilder.build(new Object[0]));
		if (responseToCheck.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL) {
			// The body is an XML envelope. It is converted to JSON so getValueFromJsonResponse can
			// walk Envelope/Body/response/returnValue.
			String asJsonString = XML.toJson(
					responseToCheck.getEntity(InputStream.class));
			JSONObject jsonResponse = new JSONObject(asJsonString);
			String value = getValueFromJsonResponse(jsonResponse);
			// Kept in the field because postSetConsumerTrusted reads the key from consumerKey, not
			// from this return value.
			consumerKey = value;
			return value;
		}
		// Any final status outside 2xx becomes a ClientWebException that carries the response.
		throw new ClientWebException(null, responseToCheck);
	}

	/**
	 * POST request for setting the consumer as trusted. Post SOAP request <server>
	 * \ccm\service\com.ibm.team.repository.service.internal.oauth.IOAuthRestService\setConsumerTrusted?consumerKey=consumerKey&trusted=true&
	 * secretType=STRING
	 * 
	 * @return A successful String if the request returns a family success response code
	 * @throws URISyntaxException 
	 * @throws JSONException
	 * @throws IOException
	 * @throws SAXException
	 */
	private String postSetConsumerTrusted() throws SAXException, IOException, JSONException, URISyntaxException
	{
		followRedirectDepth = 0;
		
		UriBuilder uriBuilder = UriBuilder.fromUri(remoteContextURL);
		uriBuilder = uriBuilder.path(internalOAuthApiPath).path(postSetConsumerTrustedPath);
		// Relies on postRegisterNewConsumer having run first and set consumerKey.
		uriBuilder = uriBuilder.queryParam("consumerKey", new Object[] { consumerKey });
		uriBuilder = uriBuilder.queryParam("trusted", new Object[] { "true" });
		uriBuilder = uriBuilder.queryParam("secretType", new Object[] { "STRING" });

		ClientResponse responseToCheck = postURI(uriBuilder.build(new Object[0]));
		if (responseToCheck.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL) {
			return "Success";
		}
		throw new ClientWebException(null, responseToCheck);
	}

	
	/**
	 * 
	 * POST request for creating a new client. Post SOAP request <server>
	 * \ccm\service\com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService\newFriend?title=title&
	 * rootServices=requestRootServices&oauthConsumerKey=remoteConsumerKey&oauthConsumerSecret=remoteConsumerSecret
	 * &internal=false
	 * 
	 * @return A successful String if the request returns a family success response code
	 * @throws URISyntaxException 
	 * @throws JSONException
	 * @throws IOException
	 * @throws SAXException
	 */
	private String postNewFriend() throws SAXException, IOException, JSONException, URISyntaxException
	{
		followRedirectDepth = 0;

		//TODO: Can we build the remoteConsumerkey and secret from some form of identification of the adapter being used? (For that, we would need the adapter's development team to provide us with the knowledge for generating the consumer keys on their side for our dev team to add to the consumer registry on the JAZZ side.
		remoteConsumerSecret = UUID.randomUUID().toString();
		remoteConsumerKey = UUID.randomUUID().toString();

		UriBuilder uriBuilder = UriBuilder.fromUri(remoteContextURL);
		uriBuilder = uriBuilder.path(internalFriendPath).path(postNewFriendPath);
		uriBuilder = uriBuilder.queryParam("title", new Object[] { name });
		uriBuilder = uriBuilder.queryParam("rootServices", new Object[] { this.requestRootServicesURL });
		uriBuilder = uriBuilder.queryParam("oauthConsumerKey", new Object[] { remoteConsumerKey });
		uriBuilder = uriBuilder.queryParam("oauthConsumerSecret", new Object[] { remoteConsumerSecret });
		// The boolean is written into the query string as "false".
		uriBuilder = uriBuilder.queryParam("internal", new Object[] { false });

		ClientResponse response = postURI(uriBuilder.build(new Object[0]));
		if (response.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL) {
			return "Success";
		}
		throw new ClientWebException(null, response);
	}

	/**
	 * POSTs to a specific uri as a form request accepting JSON, with the stored header info.
	 * 
	 * @param uri
	 *            to post to
	 * @return The client response object to be analyzed
	 */
	private ClientResponse postURI(URI uri) {
		
		ClientResponse response = null;
		ClientResponse responseToCheck = null;
		
		RestClient client = getClient();
		// All data travels in the query string, and the form body is empty.
		Resource resource = client.resource(uri).contentType("application/x-www-form-urlencoded").accept(new String[]{ "application/json" });
		
		setHeaderInformation(resource);
		
		response = resource.post("");
		responseToCheck = response;
		
		// checking if there is a 302, which indicates that we must follow the redirect. 
		if(response.getStatusCode() == 302) {
			// We now store the cookies
			storeCookie(response);
			// Now we follow the redirect
			responseToCheck = followRedirect(response, "application/json");
		}
		
		return responseToCheck;
	}

	/**
	 * Follows a redirect request (headers have Location: [redirect location]
	 * 
	 * @param prevResponse
	 *            The previous response containing the redirect location
	 * @param accept
	 *            type to set to in a new request
	 * @return The successful client response from the new request
	 */
	private ClientResponse followRedirect(ClientResponse prevResponse, String accept) {
		
		ClientResponse finalResponse = null;
		ClientResponse tempResponse = null;
		// Incremented before the check, so with MAX_REDIRECT_DEPTH at 25 the 26th nested call
		// throws.
		followRedirectDepth++;
		
		// Checking against too much redirected requests to avoid infinite loop
		if (followRedirectDepth > MAX_REDIRECT_DEPTH) {
			String messageTemplate = Messages.getString("FriendUtil.TooManyRedirects"); //$NON-NLS-1$
			throw new ClientRuntimeException(MessageFormat.format(messageTemplate, remoteContextURL));
		}
		
		// Grabbing the new address for redirection
		List<String> locationList = prevResponse.getHeaders().get("Location");
		// With no Location header, this.location keeps the value from the previous redirect.
		if (locationList != null && locationList.size() > 0) {
			this.location = locationList.get(0);
		}
		
		RestClient client = getClient();
		Resource resource = client.resource(this.location);
		setHeaderInformation(resource);
		
		// The redirect target is always fetched with GET, whatever method produced the redirect.
		tempResponse = resource.accept(new String[]{ accept }).get();
		
		// Jazz form authentication can answer 200 and report the login state in this header, so a
		// 2xx is not final yet. "authrequired" leads to a login, and "authfailed" throws.
		if (tempResponse.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL) {
			// Checking X-com-ibm-team-repository-web-auth-msg for authrequired and authfailed
			List<String> AuthenicateList = tempResponse.getHeaders().get("X-com-ibm-team-repository-web-auth-msg");
			String messageVal = null;
			if (AuthenicateList != null && AuthenicateList.size() > 0) {
				messageVal = AuthenicateList.get(0);
			}
			if (messageVal != null) {
				// The response message header indicates the user wasn't authenticated 
				if (messageVal.equals("authrequired")) 
				{
					storeCookie(tempResponse);
					// The login response, after its own redirects, replaces this response as the
					// result.
					return login(accept);
				} 
				else if (messageVal.equals("authfailed")) 
				{
					String msgTemplate = Messages.getString("FriendUtil.AuthorizationFailed"); //$NON-NLS-1$
					throw new ClientRuntimeException(MessageFormat.format(msgTemplate, this.rootServicesURI, this.username));
				}
			}
			finalResponse = tempResponse;

		} else {
			// We might need to continue the redirect. And go for round two.
			if (tempResponse.getStatusCode() == 302)
			{
				storeCookie(tempResponse);
				// Recurses with the shared depth counter, so a chain of 302s stops after
				// MAX_REDIRECT_DEPTH hops.
				finalResponse = followRedirect(tempResponse, accept);
			}

			else
			{
				// Any status that is neither 2xx nor 302 ends the chain, e.g. 401 or 500.
				throw new ClientWebException(null, tempResponse);
			}

		}
		return finalResponse;
	}

	/**
	 * Sends a request to login (j_security_check). POSTs a login request with the instance username and password and
	 * the content type application/x-www-form-urlencoded
	 * 
	 * @param accept
	 *            accept type used when following a redirect after login
	 * @return The successful client response from the new request
	 */
	private ClientResponse login(String accept) {
		ClientResponse finalResponse  = null;
		ClientResponse response  = null;
		
		RestClient client = getClient();
		
		UriBuilder uriBuilder = UriBuilder.fromUri(remoteContextURL)
					.path(loginUriPath)
					.queryParam("j_username", username)
					.queryParam("j_password", password);
		Resource resource = client.resource(uriBuilder.build());
		setHeaderInformation(resource);
		
		response = resource.accept(new String[]{ "application/json" }).contentType("application/x-www-form-urlencoded").post("");
		
		// An accepted form login answers with 302 back to the protected resource. A 2xx therefore
		// always throws, with the authfailed message when the header says so, else with
		// ClientWebException.
		if(response.getStatusCode() == 302) {
			// We now store the cookies
			storeCookie(response);
			// Now we follow the redirect
			finalResponse = followRedirect(response, accept);
		}
		else if (response.getStatusType().getFamily() == Response.Status.Family.SUCCESSFUL)
		{
			// Checking X-com-ibm-team-repository-web-auth-msg for authfailed
			List<String> AuthenicateList = response.getHeaders().get("X-com-ibm-team-repository-web-auth-msg");
			String messageVal = null;
			if (AuthenicateList != null && AuthenicateList.size() > 0) {
				messageVal = AuthenicateList.get(0);
			}
			if (messageVal != null) {
				if (messageVal.equals("authfailed")) {
					String msgTemplate = Messages.getString("FriendUtil.AuthorizationFailed"); //$NON-NLS-1$
					throw new ClientRuntimeException(MessageFormat.format(msgTemplate, this.rootServicesURI, this.username));
				}
			}
			throw new ClientWebException(null, response);
		}
		else {
			throw new ClientWebException(null, response);
		}

		return finalResponse;

	}

	/**
	 * Sets the HP request header information
	 * 
	 * @param resource
	 *            The resource to set headers on
	 */
	private void setHeaderInformation(Resource resource) {

		// We have to set the headers in case of receiving cookies from server
		// hashCookies key is the cookie name
		// hashCookies value is the cookie value
		// Adding the cookies to the request
		if (this.hashCookies.keySet().size() > 0) {
			String cookieString = "";
			for (String cookieName : this.hashCookies.keySet()) {
				String cookieVal = this.hashCookies.get(cookieName);
				cookieString += cookieName;
				if (cookieVal != null) {
					cookieString += "=" + cookieVal;
				}
				cookieString += ";";
			}
			resource.cookie(cookieString);

			// The JSESSIONID value doubles as the X-Jazz-CSRF-Prevent token. Without it, only the
			// generic CSRF flag is sent.
			String csrfToken = this.hashCookies.get("JSESSIONID");
			if (csrfToken != null) {
				resource.header("X-Jazz-CSRF-Prevent", new String[] { csrfToken });
			}
			else{
				resource.header("X-com-ibm-team-csrf-prevent", new String[] { "true" });
			}
		}
	}

	/**
	 * Saves any cookies sent in the header to be used in further requests (also saves the JSESSIONID to be set as the
	 * X-Jazz-CSRF-Prevent value)
	 * 
	 * @param response
	 *            The client response to retrieve the cookie data from
	 */
	// Storing the last received cookies from the server
	private void storeCookie(ClientResponse response) {
		
		// grab any cookies from the header
		List<String> cookieList = response.getHeaders().get("Set-Cookie");
		// Entries are never removed for the life of the object, and a later Set-Cookie with the
		// same name overwrites the stored value.
		int cookieCount = (cookieList != null ? cookieList.size() : 0);
		if (cookieCount > 0) {
			for (String cookie : cookieList) {
				// A cookie might have a name=value pair, path etc separated by a ';'.
				String[] split = cookie.split(";");
				for (int i = 0; i < split.length; i++) {
					String cookieItem = split[i];
					int indexOfEqual = cookieItem.indexOf("=");
					if (indexOfEqual != -1) {
						String cookieName = cookieItem.substring(0, indexOfEqual);
						String cookieVal = "";
						if (indexOfEqual + 1 > cookieItem.length()) {
							cookieVal = "";
						} else {
							cookieVal = cookieItem.substring(indexOfEqual + 1);
						}
						this.hashCookies.put(cookieName, cookieVal);
					} else {
						// A part without '=' is stored with a null value, and setHeaderInformation
						// then writes only the name.
						this.hashCookies.put(cookieItem, null);
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param jsonResponse
	 * @return return value
	 * @throws JSONException
	 */
	private String getValueFromJsonResponse(JSONObject jsonResponse) throws JSONException {
		// Expects {"Envelope":{"Body":{"response":{"returnValue":{"value":...}}}}}. A missing
		// level throws JSONException.
		JSONObject envelope = jsonResponse.getJSONObject("Envelope");
		JSONObject body = envelope.getJSONObject("Body");
		JSONObject response = body.getJSONObject("response");
		JSONObject returnValue = response.getJSONObject("returnValue");
		return returnValue.getString("value");
	}

	/**
	 * Automatic redirects are off so that every 302 passes through storeCookie before the next
	 * hop. Set-Cookie headers on intermediate responses would otherwise never reach hashCookies.
	 */
	private ClientConfig createClientConfig() {
		final ClientConfig clientConfig = new ClientConfig().handlers(new ClientHandler[] { generateBasicAuthHandler() });
		clientConfig.setBypassHostnameVerification(true);
		clientConfig.followRedirects(false);
		return clientConfig;
	}

	/**
	 * 
	 * @return Generate the basic authentication handler for requests
	 */
	private BasicAuthSecurityHandler generateBasicAuthHandler() {

		// Generate our BasicAuthSecurityHandler, an implementation of the
		// ClientHandler class we were given, and set it up with the correct authentication information.
		final BasicAuthSecurityHandler basicAuthHandler = new BasicAuthSecurityHandler();
		basicAuthHandler.setUserName(this.username);
		basicAuthHandler.setPassword(this.password);
		return basicAuthHandler;
	}

	
	
	/**
	 * @return
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * @return
	 */
	public String getConsumerSecret() {
		return consumerSecret;
	}

}
