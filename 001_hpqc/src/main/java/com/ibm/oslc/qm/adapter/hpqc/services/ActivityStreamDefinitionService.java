/*
 * Returns a fixed JSON definition, read from a classpath resource on the first request and then
 * served from a static field on every later call.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/activityStreamDefinition")
public class ActivityStreamDefinitionService
{
	private final static String DEFINITION_FILE = "/ActivityStreamDefinition.txt";
	
	private static String definition;
	
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getActivityStreamDefinition() throws IOException
	{
		if (definition == null)
			initActivityStreamDefinition();
		
		return Response.ok(definition).build();
	}
	
	private void initActivityStreamDefinition() throws IOException
	{
		InputStream fileStream = getClass().getResourceAsStream(DEFINITION_FILE);
		Scanner fileScanner = new Scanner(fileStream, "UTF-8");
		// The \A delimiter matches only at the start of input, so the first token is the whole
		// file. An empty file yields an empty string.
		fileScanner.useDelimiter("\\A");
		definition = fileScanner.hasNext() ? fileScanner.next() : ""; 
	}
}
