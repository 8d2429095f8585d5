/*
 * Manages friend relationships with a remote Jazz server: listing and deleting stored friends,
 * checking a rootservices URI, and creating friends. Creating a friend fetches the remote
 * rootservices document through JTSClientManager, registers OAuth consumers and saves the keys
 * with FriendManager. Every method that fetches rootservices returns 400 when the fetch gives
 * null. The check and create methods map client and web exceptions to error responses through the
 * ServiceBase helpers, and log anything else before returning it as 500 with the exception
 * message. getWebUI(RootServices) picks the UI link placed in the JSON replies of createFriend and
 * discoverWebUI.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.client.FriendUtil;
import com.ibm.oslc.qm.adapter.hpqc.client.JTSClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.Friend;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.RootServices;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;

import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import net.oauth.OAuthConsumer;

import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.server.oauth.core.OAuthConfiguration;
import org.eclipse.lyo.server.oauth.core.consumer.LyoOAuthConsumer;

@Path("/discovery")
public class DiscoveryServices extends ServiceBase {

    private static Logger LOGGER = Logger.getLogger(DiscoveryServices.class);
    
    @GET
    @Path("/friends")
    @Produces({ "application/rdf+xml", "application/xml", "application/json" })
    public List<Friend> getFriends() throws com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException {
		// The secret is cleared on each returned Friend before serialization, so no consumer
		// secret is written to the listing.
		List<Friend> friends = com.ibm.oslc.qm.adapter.hpqc.persistence.FriendManager.getInstance().getFriends();
		for (Friend friend : friends)
		{
			// remove secret from output
			friend.setConsumerSecret(null);
		}
        return friends;
    }

    @POST
    @Path("/validateRootServicesURI")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response validateRootServicesURI(@FormParam("rootservices") String rootServicesURI) throws Exception
    {
    	// Only reports whether JTSClientManager returned a rootservices document: 200 when it did,
    	// 400 when it gave null. Nothing is stored.
    	try
    	{
    		JTSClientManager jtsClient = new JTSClientManager(httpRequest);
    		RootServices rootServices = jtsClient.getRootServices(rootServicesURI);
    
    		if(rootServices == null)
    		{
    			return Response.status(Response.Status.BAD_REQUEST).build();
    		}
    
    		return Response.status(Response.Status.OK).build();
    	}
    	catch (org.apache.wink.client.ClientWebException e)
    	{
    		String message = Messages.getString("DiscoveryServices.ConfigurationFailed");
    		return handleClientWebException(message, e);
    	}
    	catch (javax.ws.rs.WebApplicationException e)
    	{
    		String message = Messages.getString("DiscoveryServices.ConfigurationFailed");    		
    		return handleWebApplicationException(message, e);
    	}
    	catch (UnauthorizedException e)
    	{
    		// Rethrown here because the generic Exception handler below would otherwise turn it
    		// into a 500, so it propagates out of the resource method unchanged.
    		throw e;
    	}
    	catch (Exception e)
    	{
    		LOGGER.error(Messages.getString("DiscoveryServices.ConfigurationFailed"), e);
    		return Response.status(500).entity(e.getMessage()).build();
    	}
    }
    
    @POST
    @Path("/createFriend")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createFriend(@FormParam("name") String friendName, @FormParam("rootservices") String rootServicesURI) throws Exception
    {

        try
        {
        	JTSClientManager jtsClient = new JTSClientManager(httpRequest);
            RootServices rootServices = jtsClient.getRootServices(rootServicesURI);

            if(rootServices == null)
            {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }

            // Without a consumer-key endpoint in the remote rootservices no consumer can be
            // registered, so the call stops with 403 before anything is stored.
            URI consumerKeyURL = rootServices.getOAuthRequestConsumerKeyURL();
            if(consumerKeyURL == null)
            {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            
            // The consumer is registered remotely under the product short title plus this server's
            // public host name, so a host h1 gives "ShortTitle (h1)". The user-given name becomes
            // only the local Friend title.
            String name = Messages.getString("Product.ShortTitle") + " (" + getPublicHostName() + ")";
            OAuthConsumer consumer = jtsClient.registerConsumer(consumerKeyURL.toString(), name);                        			

            Friend friend = new Friend();
            friend.setTitle(friendName);
            friend.setRootServices(new URI(rootServicesURI));
            friend.setConsumerKey(consumer.consumerKey);
            friend.setConsumerSecret(consumer.consumerSecret);

            // The friend, secret included, is persisted before the reply is built. A later
            // exception while building the JSON still leaves it stored and returns 500.
            com.ibm.oslc.qm.adapter.hpqc.persistence.FriendManager.getInstance().addFriend(friend);

            JSONObject response = new JSONObject();
            response.put("key", consumer.consumerKey);

            URI webUI = getWebUI(rootServices);
            if(webUI != null)
            {
                response.put("webUI", webUI.toString());
            }

            URI approvalURL = rootServices.getOAuthApprovalModelURL();
            if(approvalURL != null)
            {
                // The approval link gets the new consumer key as a query parameter, so .../approve
                // becomes .../approve?key=<consumerKey>.
                approvalURL = UriBuilder.fromUri(approvalURL).
                        queryParam("key", consumer.consumerKey).build();
                response.put("approvalURL", approvalURL.toString());
            }

            return Response.ok(response.write()).build();
        }
        catch (org.apache.wink.client.ClientWebException e)
        {
        	String message = Messages.getString("DiscoveryServices.ConfigurationFailed");
        	return handleClientWebException(message, e);
        }
        catch (javax.ws.rs.WebApplicationException e)
        {
        	String message = Messages.getString("DiscoveryServices.ConfigurationFailed");
        	return handleWebApplicationException(message, e);
        }
        catch (Exception e)
        {
        	LOGGER.error(Messages.getString("DiscoveryServices.ConfigurationFailed"), e);
        	return Response.status(500).entity(e.getMessage()).build();
        }
    }
    
    @POST
    @Path("/createForwardAndReverseFriend")
    @Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createForwardAndReverseFriend(@FormParam("friendname") String friendName, @FormParam("rootservices") String rootServicesURI, @FormParam("username") String userName,
    		@FormParam("password") String password) throws Exception
    {

        try
        {
        	JTSClientManager jtsClient = new JTSClientManager(httpRequest);
            RootServices rootServices = jtsClient.getRootServices(rootServicesURI);

            if(rootServices == null)
            {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            URI friendsUri = rootServices.getFriends();
            String requestRootServices = httpRequest.getRequestURL().toString().replace(httpRequest.getRequestURI(), httpRequest.getContextPath())+"/rootservices";
            URL requestURL = new URL(httpRequest.getRequestURL().toString());
            // The name carries the request URL's explicit port. URL.getPort returns -1 when the
            // URL has none, giving a name that ends in ":-1)".
            String name = Messages.getString("Product.ShortTitle") + " (" + getPublicHostName() + ":" + requestURL.getPort() + ")";
            FriendUtil friendUtil = new FriendUtil(friendsUri.toString(), name, userName, password, requestRootServices);
            
            
            // Runs before any key or secret getter is read below. It works with the remote friends
            // URI and the supplied user name and password.
            friendUtil.createFriendFromCLMtoHP();
    		// The remote pair from FriendUtil goes into this server's Lyo consumer store, marked
    		// trusted and named by the user. The Friend below stores the other pair.
    		LyoOAuthConsumer lyoOAuthConsumer = new LyoOAuthConsumer(friendUtil.getRemoteConsumerKey(),
					friendUtil.getRemoteConsumerSecret());
			lyoOAuthConsumer.setName(friendName);
			lyoOAuthConsumer.setTrusted(true);
			OAuthConfiguration.getInstance().getConsumerStore().addConsumer(lyoOAuthConsumer);
        	Friend friend = new Friend();
            friend.setTitle(friendName);
            friend.setRootServices(new URI(rootServicesURI));
            friend.setConsumerKey(friendUtil.getConsumerKey());
            friend.setConsumerSecret(friendUtil.getConsumerSecret());
            
            com.ibm.oslc.qm.adapter.hpqc.persistence.FriendManager.getInstance().addFriend(friend);
            JSONObject response = new JSONObject();
            // The reply carries both consumer keys but neither secret.
            response.put("key", friendUtil.getConsumerKey());
            response.put("remoteKey", friendUtil.getRemoteConsumerKey());
            return Response.ok(response.write()).build();
        }
        catch (org.apache.wink.client.ClientWebException e)
        {
        	String message = Messages.getString("DiscoveryServices.ConfigurationFailed");
        	return handleClientWebException(message, e);
        }
        catch (javax.ws.rs.WebApplicationException e)
        {
        	String message = Messages.getString("DiscoveryServices.ConfigurationFailed");
        	return handleWebApplicationException(message, e);
        }
        catch (org.apache.wink.client.ClientAuthenticationException e)
        {
        	// Authentication failures become 401 with the exception message instead of the generic
        	// 500.
        	LOGGER.error(Messages.getString("DiscoveryServices.ConfigurationFailed"), e);
        	return Response.status(401).entity(e.getMessage()).build();
        }
        catch (Exception e)
        {
        	LOGGER.error(Messages.getString("DiscoveryServices.ConfigurationFailed"), e);
        	return Response.status(500).entity(e.getMessage()).build();
        }
    }

    @DELETE
    @Path("/friends/{key}")
    public Response deleteFriend(@PathParam("key") String key) {
        try {
            // A persistence failure answers 503, otherwise 204. Whether the key existed is not
            // checked here.
            com.ibm.oslc.qm.adapter.hpqc.persistence.FriendManager.getInstance().removeFriend(key);
        } catch (com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException e) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }

        return Response.noContent().build();
    }

    @GET
    @Path("/discoverWebUI")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getWebUI(@QueryParam("rootservices") String rootServicesURI) throws Exception
    {
    	// Returns 400 when no rootservices document comes back. Otherwise it returns 200 with a
    	// JSON object that holds webUI only when getWebUI finds a link, and is empty when the
    	// document has neither link.
    	JTSClientManager jtsClient = new JTSClientManager(httpRequest);
        RootServices rootServices = jtsClient.getRootServices(rootServicesURI);
        if(rootServices == null)
        {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        JSONObject response = new JSONObject();
        URI webUI = getWebUI(rootServices);
        if(webUI != null)
        {
            response.put("webUI", webUI.toString());
        }
        return Response.ok(response.write()).build();
    }

    /**
     * Returns null when the document has neither link, and callers then leave the webUI key out of
     * their reply.
     */
    protected URI getWebUI(RootServices rootServices)
    {
        // prefer the admin web UI, fall back to the viewlet web UI root
        URI webUI = rootServices.getAdminWebUI();
        if (webUI == null)
        {
            webUI = rootServices.getViewletWebUIRoot();
        }
        return webUI;
    }

}
