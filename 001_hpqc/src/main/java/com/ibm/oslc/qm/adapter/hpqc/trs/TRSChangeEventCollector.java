/*
 * Runs the endless change event cycle for the projects it is given. On start it creates the
 * persisted change event model unless one exists. Each minute after that it asks every project for
 * new change events and then looks for deletions. ALM is not asked for deleted items directly;
 * instead each known, undeleted base resource has its audit list fetched, and every DELETE audit
 * becomes a Deletion change event while the resource is marked deleted. The base resource list and
 * model are loaded once, on the first deletion pass, and then kept and changed in memory across
 * passes.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCClient;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCRequest;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCResponse;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudit;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudits;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceManager;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.eclipse.lyo.core.trs.ChangeEvent;
import org.eclipse.lyo.core.trs.Deletion;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

public class TRSChangeEventCollector implements Runnable, TRSConsts {

    /*
     * Members
     */

    private static final long SLEEP_INTERVAL = 60000L; // sleep interval in msecs

    /**
     * Static and shared with the base resource collector, which gets its persistence object from
     * the same manager call.
     */
    private static Logger LOGGER = Logger.getLogger(TRSChangeEventCollector.class);
    private static ModelPersistence persistence = PersistenceManager.getInstance().getTRSPersistence(); // persistence object

    /**
     * The list handed in by the constructor; the base resource collector gives its own project
     * list to this class.
     */
    private List<TRSProject> trsProjects; // list of projects for change event collection
    /**
     * Filled on the first deletion pass from the stored base resources and grown with resources
     * seen only in change events. Entries stay between passes, so their deleted flags persist.
     */
    private List<TRSBaseResource> resources;
    /**
     * Read once and then updated in memory; each recorded deletion writes this whole copy back to
     * the base resources model.
     */
    private Model baseResourcesModel;

    /**
     * Source of the ALM client used to fetch audit lists.
     */
    private HPQCOSLCManager manager;

    /*
     * Constructor
     */

    public TRSChangeEventCollector(final List<TRSProject> projects) {
        trsProjects = projects;
        this.manager = TRSManager.getInstance().getManager();
    }


    /*
     * Methods
     */

    /**
     * Called when the base resource collection process completes.  Starts collecting change events.
     * 
     * Upon startup, ensures that a TRS change event model exists.
     * 
     */

    @Override
    public void run() {
        // Enter main process
        LOGGER.info("Started change event collection process");

        // Create the change event model
        try {
            // Creating the model only when it is missing lets a restart add to the existing change
            // log rather than replace it.
            boolean changeEventsModelExists = persistence.modelExists(TRS_MODEL_CHANGE_EVENTS);
            if (!changeEventsModelExists) {
                LOGGER.info("Existing change event model " + TRS_MODEL_CHANGE_EVENTS + " not found, creating new model");

                // Create the change events model
                Model model = JenaUtils.createModel();
                // The change log URI becomes the subject of a description statement, so the new
                // model is not empty.
                Resource changes = model.createResource(TRS_CHANGELOG_URI.toString());
                Property prop = model.createProperty("http://purl.org/dc/terms/description");
                Statement descStmt = model.createStatement(changes, prop, "TRS Change Event Collection");
                model.add(descStmt);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.debug("Creating new change event model: " + JenaUtils.modelToRDF(model));
                }

                persistence.createModel(TRS_MODEL_CHANGE_EVENTS, model);
            } else {
                LOGGER.info("Existing change event model found, adding to model");
            }
        } catch (Exception e) {
            // Without the change event model the loop is never entered and the thread ends here.
            LOGGER.fatal(e);
            LOGGER.fatal("Exiting change event collection process");
            return;
        }

        // Enter main change event collection loop
        while (true) {
            // Create new change events
            try {
                // Each step has its own try block, so a failure in new event collection still lets
                // the deletion check and the sleep run, and the loop goes on.
                collectChangeEvents();
            } catch (Exception e) {
                LOGGER.error(e);
                LOGGER.error("Error encountered during change event collection");

            }

            // Create delete change events for resources that have been deleted
            try {
                collectDeletionChangeEvents();
            } catch (Exception e) {
                LOGGER.error(e);
                LOGGER.error("Error encountered during deletion change event collection");
            }

            // Sleep
            LOGGER.info("Sleeping for 60 seconds");
            try {
                // 60000 ms is 60 seconds, matching the log message above.
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt during the sleep is the one path out of the loop.
                LOGGER.fatal(e);
                LOGGER.info("Exiting change event collection process");
                return;
            }
        }
    }

    /**
     * Collects new change events for each HP entity type.
     * 
     * @throws DatatypeConfigurationException 
     * @throws InstantiationException 
     * @throws InvocationTargetException 
     * @throws IllegalAccessException 
     * @throws RESTException 
     * @throws IllegalArgumentException 
     */

    private void collectChangeEvents()
            throws IllegalArgumentException, ModelPersistenceException, SecurityException, RESTException, ParseException, URISyntaxException, IOException, DatatypeConfigurationException, IllegalAccessException, InvocationTargetException, OslcCoreApplicationException, InstantiationException, NoSuchMethodException {

        LOGGER.debug("Starting change event collection process for HP entity types");

        // Projects are handled in list order; each one stores its own events.
        for (TRSProject project : trsProjects) {
            LOGGER.debug("Collecting new change events for " + project.toString());
            project.getChangeEvents();
            LOGGER.debug("Finished collecting new change events for " + project.toString());
        }

    }

    /**
     * HP doesn't keep track of deleted resources so we have to determine it using other methods.
     *
     * The way deleted change events are collected is by looking at the list of base resources already
     * collected and checking their audit entries in ALM.  If a deletion audit entry is found, then
     * create a deletion change event and mark the base resource as deleted.
     *
     * @throws InstantiationException
     * @throws NoSuchMethodException
     * @throws OslcCoreApplicationException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws DatatypeConfigurationException
     * @throws ModelPersistenceException
     * @throws IOException
     * @throws URISyntaxException
     * @throws RESTException
     */

    private void collectDeletionChangeEvents() throws RESTException, URISyntaxException, IOException, ModelPersistenceException, IllegalArgumentException, SecurityException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException {
        LOGGER.debug("Getting deletion events");

        // Load resources
        if ((baseResourcesModel == null) || (resources == null)) {
            // Runs only while one of the cached fields is still null, normally on the first pass.
            baseResourcesModel = persistence.readModel(TRS_MODEL_BASE_RESOURCES);
            resources = new ArrayList<TRSBaseResource>();
            resources.addAll((List<TRSBaseResource>) TRSQuery.queryAllBaseResources(-1).getResults());
        }

        // Get all change events
        TRSQueryResult result = TRSQuery.queryAllChangeEvents(-1);

        // All change events are re-queried on every pass, so deletion events written in earlier
        // passes are seen by the checks below.
        @SuppressWarnings("unchecked")
        ArrayList<ChangeEvent> events = (ArrayList<ChangeEvent>) result.getResults();

        // Check for existing resources that are not part of the list already
        for (ChangeEvent event : events) {
            Collection<URI> eventTypes = event.getTypes();
            URI changedResource = event.getChanged();

            // Adds a resource named by a change event only when no base resource with the same URI
            // string is listed and no Deletion event exists for it.
            if (!eventTypes.contains("http://open-services.net/ns/core/trs#Deletion") &&
                    !isAlreadyInList(changedResource, resources) &&
                    !isAlreadyDeleted(changedResource, events)) {

                // Create the base resource
                TRSBaseResource baseResource = new TRSBaseResource(changedResource);
                // Derives the ALM location from the adapter URI; the audit lookup below depends on
                // it.
                baseResource.setALMLocation(UriUtils.fromAdapterToHP(baseResource.getAbout()));

                // Determine the type
                String[] typeUris = null;

                // The path is tested against each entity context in a fixed order, defects first
                // and test sets last, and the first match picks the type URIs.
                if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.DEFECTS)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.DEFECTS);
                } else if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.REQUIREMENTS)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.REQUIREMENTS);
                } else if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.TEST_CASES)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.TEST_CASES);
                } else if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.TEST_INSTANCES)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.TEST_INSTANCES);
                } else if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.TEST_PLANS)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.TEST_PLANS);
                } else if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.TEST_RUNS)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.TEST_RUNS);
                } else if (changedResource.getPath().indexOf(TRSProject.getEntityContext(HPQCManager.Type.TEST_SETS)) != -1) {
                    typeUris = TRSProject.getTypes(HPQCManager.Type.TEST_SETS);
                }

                for (String typeUri : typeUris) {
                    // Gives the resource its types; an untyped resource is skipped by the audit
                    // check below.
                    baseResource.addType(new URI(typeUri));
                }

                // Add the resource
                resources.add(baseResource);
            }
        }

        // Check each base resource to see if the item has been deleted.
        for (TRSBaseResource resource : resources) {
            Collection<URI> types = resource.getTypes();

            // Fetches audits only for resources not yet flagged, without a Deletion event, with at
            // least one type, and not of the hpqm user type.
            if (!resource.isDeleted() &&
                    !isAlreadyDeleted(resource.getAbout(), events) &&
                    types.size() != 0 &&
                    !types.contains(new URI("https://jazz.net/ns/hpqm#user"))) {

                // The audit list lives under the item's ALM location: for an ALM location ending
                // in /defects/42 this requests /defects/42/audits.
                String auditURL = resource.getALMLocation() + "/audits";
                HPQCClient client = manager.getHPQCManager().getClient();
                HPQCRequest request = client.newGetRequest(auditURL);
                HPQCResponse response = client.doResourceRequest(request);
                HPAudits audits = response.getEntity(HPAudits.class);
                List<HPAudit> auditList = audits.getAudits();

                // Iterate through the audits looking for a deletion event
                for (HPAudit audit : auditList) {
                    // The loop goes on after a match, so each DELETE audit of the resource yields
                    // its own deletion event.
                    if (audit.getAction().equals(HPAudit.Action.DELETE)) {
                        LOGGER.debug("Found a deletion for " + resource.getAbout());

                        // Create a deletion change event for the resource
                        URI about = new URI(resource.getAbout() + "/audits/" + audit.getId());
                        // The identifier joins audit time and id with "#".
                        String identifier = audit.getTime() + "#" + audit.getId();
                        // The order number comes from the counter that TRSProject keeps for all
                        // change events.
                        int order = TRSProject.getNextOrder();
                        ChangeEvent event = new Deletion(about, resource.getAbout(), order);
                        Map<QName, Object> properties = new HashMap<QName, Object>();
                        properties.put(new QName("http://purl.org/dc/terms/", "identifier"), identifier);
                        event.setExtendedProperties(properties);
                        // The event is turned into a Jena model and appended to the stored change
                        // events rather than replacing them.
                        Model eventModel = JenaModelHelper.createJenaModel(new ChangeEvent[] { event });

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Adding delete change event model: " + JenaUtils.modelToRDF(eventModel));
                        }

                        persistence.addModel(TRS_MODEL_CHANGE_EVENTS, eventModel);
                        LOGGER.debug("Marking base resource deleted");
                        // The in-memory flag makes later passes skip this resource even when
                        // nothing is written to the stored base resources model.
                        resource.setDeleted(true);

                        // Update the deleted flag in the base resources model
                        if (resource.getLastModified() > 0) {
                            Resource res = baseResourcesModel.createResource(resource.getAbout().toString());
                            Property isDeleted = baseResourcesModel.createProperty("https://jazz.net/ns/hpqm#isDeleted");
                            // Replaces the false literal with true, so the resource is not left
                            // holding both values.
                            baseResourcesModel.remove(res, isDeleted, baseResourcesModel.createTypedLiteral(false));
                            baseResourcesModel.add(res, isDeleted, baseResourcesModel.createTypedLiteral(true));
                            persistence.updateModel(TRS_MODEL_BASE_RESOURCES, baseResourcesModel);
                        }
                    }
                }
            }
        }

        LOGGER.debug("Finished getting deletion events");
    }

    /**
     * Returns true when any event's changed URI matches by string and the event's types contain
     * the TRS Deletion type.
     */
    private boolean isAlreadyDeleted(final URI resource, final List<ChangeEvent> events) throws URISyntaxException {
        for (ChangeEvent evt : events) {
            URI changed = evt.getChanged();
            Collection<URI> eventTypes = evt.getTypes();

            if (changed.toString().equals(resource.toString()) &&
                    eventTypes.contains(new URI("http://open-services.net/ns/core/trs#Deletion"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan that matches on the string form of the about URI, as equals does in the base
     * resource class.
     */
    private boolean isAlreadyInList(final URI resource, final List<TRSBaseResource> resources) {
        for (TRSBaseResource res : resources) {
            if (res.getAbout().toString().equals(resource.toString())) {
                return true;
            }
        }
        return false;
    }

}
