/*
 * Answers the application-about GET with a publisher description in any of six XML, RDF or JSON
 * formats. It takes the same publisher that CatalogService builds from the web base URL and copies
 * its about, icon, label and title into an OSLC4J Publisher, whose serialization is left to the
 * JAX-RS providers.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.discovery;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.IConstants;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Publisher;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.wink.common.annotations.Workspace;

@Path("/application-about")
@Workspace(workspaceTitle = "OSLC Discovery", collectionTitle = "Publisher")
public class ApplicationAboutServices extends ServiceBase implements IConstants, IHPConstants {

	public ApplicationAboutServices() {
		super();
	}

	@GET
	@Produces(value = { "application/xml", "application/rdf+xml", "application/json", "text/turtle", "application/n-triples", "application/n3" })
	public Response getApplicationAbout() throws URISyntaxException, ServiceException {

		String baseWebURL = getWebBaseUrl();
		Publisher publisher = CatalogService.getPublisher(baseWebURL);

		org.eclipse.lyo.oslc4j.core.model.Publisher aboutMe = new org.eclipse.lyo.oslc4j.core.model.Publisher();
		// new URI throws URISyntaxException for a malformed about or icon string, and that
		// exception leaves this method; getIcon must return a non-null value here.
		aboutMe.setAbout(new URI(publisher.getAbout()));
		aboutMe.setIcon(new URI(publisher.getIcon().getResource()));
		aboutMe.setLabel(publisher.getLabel());
		aboutMe.setTitle(publisher.getTitle());
		// The identifier is a fixed namespace string and does not change with the base URL.
		aboutMe.setIdentifier("https://jazz.net/ns/hpqm#");
		return Response.ok(aboutMe).build();
	}
}
