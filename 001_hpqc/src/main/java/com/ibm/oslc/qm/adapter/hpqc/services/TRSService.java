/*
 * Serves a tracked resource set over JAX-RS under /trs: the root resource, paged base listings
 * reached through a redirect from /trs/base, and paged change logs. Each data endpoint gets the
 * TRSManager through getTRSManager, asks it for the matching Lyo object (TrackedResourceSet, Page
 * or ChangeLog) and hands that to the JAX-RS providers to write as Turtle, RDF/XML or XML. The
 * data endpoints map storage failures the same way: ModelNotFoundException becomes 409 with the
 * "not initialized" text, ModelPersistenceException becomes 409 with the "cannot be accessed"
 * text. Page numbers start at 1, and the paged endpoints reject lower values with 400 before the
 * manager is touched.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelNotFoundException;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.trs.TRSConsts;
import com.ibm.oslc.qm.adapter.hpqc.trs.TRSManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.eclipse.lyo.core.trs.ChangeLog;
import org.eclipse.lyo.core.trs.Page;
import org.eclipse.lyo.core.trs.TrackedResourceSet;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;

@Path("/trs")
public class TRSService extends ServiceBase
{
    private static Logger LOG = Logger.getLogger(TRSService.class);
    /**
     * Body of the 409 sent when the manager throws ModelNotFoundException; it asks the client to
     * retry later.
     */
    private static final String DATABASE_NOT_INITIALIZED  =
        "The TRS databases have not been initialized.  Please try again later.";
    /**
     * Body of the 409 sent when the manager throws ModelPersistenceException; it points the client
     * to an administrator.
     */
    private static final String DATABASE_NOT_AVAILABLE  =
            "The TRS databases cannot be accessed.  Please notify your administrator.";

    /**
     * Filled on first use by getTRSManager and reused afterwards; null until then.
     */
    private TRSManager trsManager;

    /**
     * Returns the root TrackedResourceSet; any other checked exception from the manager propagates
     * to the JAX-RS runtime.
     */
    @GET
    @Produces({ "text/turtle", "application/rdf+xml", "application/xml" })
    public Response getTRS() throws RESTException, ServiceException,
                                    ServerException, URISyntaxException, IOException, IllegalArgumentException,
                                    SecurityException, DatatypeConfigurationException, IllegalAccessException,
                                    InstantiationException, InvocationTargetException, OslcCoreApplicationException,
                                    NoSuchMethodException
    {

        TRSManager trsm = getTRSManager();
        try
        {
            TrackedResourceSet trs = trsm.getTRS();
            return Response.ok(trs).build();
        }
        catch (ModelNotFoundException e)
        {
            LOG.error(e);
            // A 409 Conflict with a plain message, rather than a server error, tells the client
            // the stores exist but are not ready yet.
            return Response.status(409).entity(DATABASE_NOT_INITIALIZED).build();
        }
        catch (ModelPersistenceException e)
        {
            LOG.error(e);
            return Response.status(409).entity(DATABASE_NOT_AVAILABLE).build();
        }
    }

    /**
     * Answers with 303 See Other to page 1 of the base, so a client asking for the whole base
     * always starts at the first page and then follows the paging.
     */
    @GET
    @Path("base")
    @Produces({ "text/turtle", "application/rdf+xml", "application/xml" })
    public Response getTRSBase() throws RESTException, ServiceException,
                                        ServerException, URISyntaxException, IOException, ModelPersistenceException,
                                        IllegalArgumentException, SecurityException, DatatypeConfigurationException,
                                        IllegalAccessException, InstantiationException, InvocationTargetException,
                                        OslcCoreApplicationException, NoSuchMethodException
    {
        // The target comes from TRSConsts.TRS_BASE_URI, not from the incoming request; with that
        // constant as B the Location is B + "/1".
        URI firstPage = new URI(TRSConsts.TRS_BASE_URI + "/" + 1);
        return Response.seeOther(firstPage).build();
    }

    @GET
    @Path("base/{page}")
    @Produces({ "text/turtle", "application/rdf+xml", "application/xml" })
    public Response getTRSBase(@PathParam("page") int page)
                                            throws RESTException, ServiceException, ServerException,
                                                   URISyntaxException, IOException, IllegalArgumentException,
                                                   SecurityException, DatatypeConfigurationException,
                                                   IllegalAccessException, InstantiationException,
                                                   InvocationTargetException, OslcCoreApplicationException,
                                                         NoSuchMethodException
    {
        // Pages are 1-based; for page 0 or -3 the method returns 400 at once and never calls the
        // manager.
        if (page < 1) return Response.status(Response.Status.BAD_REQUEST).build();
        TRSManager trsm = getTRSManager();
        try
        {
            // The manager resolves the page number to the base entries of that page; the JAX-RS
            // providers serialize the returned Page.
            Page basePage = trsm.getTRSBase(page);
            return Response.ok(basePage).build();
        }
        catch (ModelNotFoundException e)
        {
            LOG.error(e);
            return Response.status(409).entity(DATABASE_NOT_INITIALIZED).build();
        }
        catch (ModelPersistenceException e)
        {
            LOG.error(e);
            return Response.status(409).entity(DATABASE_NOT_AVAILABLE).build();
        }
    }

    @GET
    @Path("changes/{page}")
    @Produces({ "text/turtle", "application/rdf+xml", "application/xml" })
    public Response getTRSChangeLog(@PathParam("page") int page)
                                        throws RESTException, ServiceException, ServerException,
                                               URISyntaxException, IOException, IllegalArgumentException,
                                               SecurityException, DatatypeConfigurationException,
                                               IllegalAccessException, InstantiationException,
                                               InvocationTargetException, OslcCoreApplicationException,
                                                     NoSuchMethodException
    {
        // Same 1-based rule as the base pages: any value below 1 gets 400 without reaching the
        // manager.
        if (page < 1) return Response.status(Response.Status.BAD_REQUEST).build();
        TRSManager trsm = getTRSManager();
        try
        {
            // The manager looks up the change log page; the returned ChangeLog is written by the
            // JAX-RS providers in the negotiated format.
            ChangeLog log = trsm.getTRSChangeLog(page);
            return Response.ok(log).build();
        }
        catch (ModelNotFoundException e)
        {
            LOG.error(e);
            return Response.status(409).entity(DATABASE_NOT_INITIALIZED).build();
        }
        catch (ModelPersistenceException e)
        {
            LOG.error(e);
            return Response.status(409).entity(DATABASE_NOT_AVAILABLE).build();
        }
    }

    /**
     * Lazy lookup with no locking: two first calls at once may both call TRSManager.getInstance()
     * and assign the field; later calls reuse the stored reference.
     */
    private TRSManager getTRSManager()
    {
        if(trsManager == null)trsManager = TRSManager.getInstance();
        return trsManager;
    }


}
