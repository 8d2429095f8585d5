package com.ibm.oslc.qm.adapter.hpqc.trs;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceManager;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;

public class TRSBaseResourceCollector implements Runnable, TRSConsts {

    /*
     * Members
     */

    private List<TRSProject> projects; // list of projects to get base resources for
    private TRSChangeEventCollector eventCollector; // change event collector

    private static Logger LOGGER = Logger.getLogger(TRSBaseResourceCollector.class);
    private static ModelPersistence persistence = PersistenceManager.getInstance().getTRSPersistence(); // persistence object


    /*
     * Constructors
     */

    public TRSBaseResourceCollector(final List<TRSProject> projects) {
        this.projects = projects;
        eventCollector = new TRSChangeEventCollector(projects);
    }


    /*
     * Methods
     */

    /**
     * Collects the base resources, then starts the change event collector.
     * 
     * If base resource collection has already been run and the model exists in the database, this
     * method will not collect base resources again.
     */

    @Override
    public void run() {
        // Enter main process
        LOGGER.info("Started base resource collection process");

        // Create the base resources
        try {
            // Check for existing base resources model
            boolean baseResourcesModelExists = persistence.modelExists(TRS_MODEL_BASE_RESOURCES);
            if (!baseResourcesModelExists) {
                LOGGER.info("Existing base resource model " + TRS_MODEL_BASE_RESOURCES + " not found, creating new model");

                // Create the base resources model
                Model model = JenaUtils.createModel();
                Resource base = model.createResource(TRS_BASE_URI.toString());
                Statement descStmt = model.createStatement(base, model.createProperty("http://purl.org/dc/terms/description"), "TRS Base Resource Collection");
                model.add(descStmt);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Creating new base resource model: " + JenaUtils.modelToRDF(model));
                }

                persistence.createModel(TRS_MODEL_BASE_RESOURCES, model);

                // Create the TRS metadata model
                Model data = JenaUtils.createModel("TRS Metadata");
                LOGGER.debug("Creating new TRS metadata model: " + JenaUtils.modelToRDF(data));
                persistence.createModel(TRS_MODEL_COLLECT_DATA, data);

                // Collect the base resources; a partial base is removed, so that the next start collects it again
                try {
                    collectResources();
                } catch (Exception e) {
                    persistence.deleteModel(TRS_MODEL_BASE_RESOURCES);
                    throw e;
                }
            } else {
                LOGGER.info("Existing base resource model found, will not collect base resources");
            }
        } catch (Exception e) {
            LOGGER.fatal(e);
        }

        // Done
        LOGGER.info("Exiting base resource collection process");

        // Queue up a change event collector
        Thread t = new Thread(eventCollector);
        t.start();
    }

    /**
     * The URI of the change event that marks the cutoff for initial base resource collection is saved as property data on the
     * TRS base resources model.  This method retrieves the URI.
     * 
     * @return The URI of the change event that marks the end of the base resource collection event range, or null if none is set.
     * @throws ModelPersistenceException
     * @throws URISyntaxException
     */

    protected static URI getCutoffEvent() throws ModelPersistenceException, URISyntaxException {
        Model model = persistence.readModel(TRS_MODEL_BASE_RESOURCES);
        Resource res = model.createResource(TRS_BASE_URI.toString());
        Property prop = model.createProperty(TRS_PROP_CUTOFF_EVENT);
        Statement stmt = model.getProperty(res, prop);
        if (stmt != null) {
            String s = stmt.getObject().toString();
            if (s != null) {
                return new URI(s);
            }
        }
        return null;
    }

    /**
     * Saves the URI of the change event that marks the cutoff for initial base resource collection as property data on the
     * TRS base resources model.
     * 
     * @param cutoff The URI of the change event that marks the end of the base resource collection event range.
     * @throws ModelPersistenceException
     * @throws URISyntaxException
     */

    protected static void setCutoffEvent(final URI cutoff) throws ModelPersistenceException, URISyntaxException {
        Model model = persistence.readModel(TRS_MODEL_BASE_RESOURCES);
        Resource res = model.createResource(TRS_BASE_URI.toString());
        Property prop = model.createProperty(TRS_PROP_CUTOFF_EVENT);
        Statement stmt = model.createStatement(res, prop, cutoff.toString());
        model.add(stmt);
        persistence.updateModel(TRS_MODEL_BASE_RESOURCES, model);
    }

    /**
     * Collects the base resources for each project.
     * 
     * @throws RESTException
     * @throws URISyntaxException 
     * @throws IOException 
     * @throws IllegalArgumentException 
     * @throws ModelPersistenceException 
     * @throws DatatypeConfigurationException 
     * @throws InvocationTargetException 
     * @throws IllegalAccessException 
     * @throws OslcCoreApplicationException 
     * @throws ParseException 
     */

    private void collectResources() throws RESTException, URISyntaxException, IOException, IllegalArgumentException, ModelPersistenceException, DatatypeConfigurationException, IllegalAccessException, InvocationTargetException, OslcCoreApplicationException, ParseException {

        for (TRSProject project : projects) {
            LOGGER.debug("Collecting base resources for " + project.toString());
            project.getBaseResources();
        }

    }

}
