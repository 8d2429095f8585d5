/*
 * Serves the current user's activity stream as JSON. Query parameters become a filter map, and an
 * ActivityStreamBuilder over the session's HPQCOSLCManager fetches the matching activities. The
 * result is rewrapped as an object with items, totalItems and url. Before each activity is added,
 * removeBadValues strips listed bookkeeping keys and null values from it and from any nested
 * JSONObject, so only data fields reach the reply.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.actstream.ActivityStreamBuilder;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.team.integration.sdk.toolkit.activitystream.datatype.Activity;
import com.ibm.team.integration.sdk.toolkit.activitystream.datatype.ActivityStream;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

@Path("/activities")
public class ActivitiesService extends ServiceBase
{

    /**
     * A missing query parameter arrives as 0 for the numeric ones and null for project, so 0 means
     * "not given" and that filter is left out. For example, ?size=20 alone yields a map with only
     * user and size. The user entry is always set from the session's current user id.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActivityStream(@QueryParam(value="last-modified") long lastModified, @QueryParam(value="project") String projectContext, @QueryParam(value="size") int size)
            throws JSONException, RESTException, URISyntaxException, ParseException, IOException
    {
    	HPQCOSLCManager manager = getHPQCOSLCManager();    
 	   ActivityStreamBuilder asb = new ActivityStreamBuilder(manager);
 	   
 	   Map<String, Object> activityFilters = new HashMap<String, Object>();
 	   activityFilters.put("user", manager.getCurrentUserId());
 	   
 	   if (projectContext != null)
 	   {
 		   activityFilters.put("project", projectContext);
 	   }
 	   
 	   if (lastModified != 0)
 	   {
 		   activityFilters.put("last-modified", lastModified);
 	   }
 	   
 	   if (size != 0)
 	   {
 		   activityFilters.put("size", size);
 	   }
 	
 	   return buildActivityStream(asb.getActivities(activityFilters));
    }
    
    private Response buildActivityStream(ActivityStream actStream) throws JSONException
    {
    	// An empty stream gives 204 No Content rather than a JSON body with an empty items array.
    	if (actStream.getTotalItems() == 0)
    		return Response.noContent().build();
    	
    	JSONArray items = new JSONArray();
    	List<Activity> activities = actStream.getItems();
    	for (Activity activity : activities)
        {
        	// Each Activity is turned into a JSONObject and cleaned before it is appended, so the
        	// items array keeps the stream's order.
        	JSONObject actObject = new JSONObject(activity);
        	removeBadValues(actObject);
        	items.put(actObject);
        }
    	
    	JSONObject objectFinal = new JSONObject();
    	objectFinal.put("items", items);
    	objectFinal.put("totalItems", actStream.getTotalItems());
    	objectFinal.put("url", actStream.getUrl());
    	
    	return Response.ok(objectFinal).build();
    }
    
    private static final String[] badValues = {"_classname", "class", "_type"};
    
    /**
     * Walks the keys with the object's own iterator so entries can be dropped during the walk. A
     * key in badValues is removed at once. For any other key, a nested JSONObject value is cleaned
     * recursively first, then the key is removed if its value is null.
     */
    public static void removeBadValues(JSONObject jsonObject) throws JSONException
    {
        Iterator<?> keys = jsonObject.keys();
        while (keys.hasNext())
        {
            String curKey = (String)keys.next();
            
            if (Arrays.asList(badValues).contains(curKey))
            {
                keys.remove();
            }
            else 
            {
            	try
            	{
	                if (jsonObject.get(curKey) instanceof JSONObject)
	                    removeBadValues((JSONObject)jsonObject.get(curKey));
	                if (jsonObject.isNull(curKey))
	                    keys.remove();
            	} catch (JSONException e) {
            	    throw e;
            	}
            }
        }
    }
    
    
}
