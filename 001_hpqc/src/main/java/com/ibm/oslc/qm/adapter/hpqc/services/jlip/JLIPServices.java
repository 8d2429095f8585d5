/*
 * Serves GET /jlip/widget-catalog by wrapping WidgetCatalog.getWidgetCatalog() in a 200 OK
 * response. The body is written as XML or RDF/XML, whichever the client's Accept header chooses.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.jlip;

import com.ibm.oslc.qm.adapter.hpqc.data.jlip.IJLIPConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.jlip.WidgetCatalog;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;

import java.net.URISyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/jlip")
public class JLIPServices extends ServiceBase implements IJLIPConstants {
    @GET
    @Path("widget-catalog")
    @Produces({"application/xml", "application/rdf+xml" })
    public Response getWidgetCatalog() throws URISyntaxException {
        return Response.ok(WidgetCatalog.getWidgetCatalog()).build();
    }
}
