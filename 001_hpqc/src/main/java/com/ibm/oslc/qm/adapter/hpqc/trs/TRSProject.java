package com.ibm.oslc.qm.adapter.hpqc.trs;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager.Type;
import com.ibm.oslc.qm.adapter.hpqc.manager.HP_URLEncoder;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudit;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudits;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityResourceDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.utils.DateUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.eclipse.lyo.core.trs.ChangeEvent;
import org.eclipse.lyo.core.trs.Creation;
import org.eclipse.lyo.core.trs.Deletion;
import org.eclipse.lyo.core.trs.Modification;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

/**
 * Utility class for representing HP Quality Center projects and handling the collection of 
 * base resources and change events for the HP Quality Center server used in OSLC TRS.
 * 
 * Base resource collection, via getBaseResources(), is done by collecting each requested
 * entity type (currently configured for: test, test-instance, test-folder, test-set, run,
 * requirement and defect).  A TRSBaseResource object is created for each entity collected, 
 * and added to a JENA model along with the dcterm:modified value for the entity, if available.
 * 
 * Change event collection is done by first checking when the last change event collection 
 * was started by looking in the TRS persistence CollectionData object.  Change events are 
 * collected for each entity type using HTTP GET parameters passed to QC REST API to return a 
 * list of entities that have changed (last-modified >= previous collection time).  Next
 * QC REST getAuditsByEntity is called on each entity that has changed to get its audit 
 * records.  Audit records are converted into ChangeEvent objects and stored in the TRS persistence
 * ChangeEvents object.  Note, the ChangeEvents object (changeOrder property) keeps track of
 * how many change events have been assigned, so each new change event can be given the next
 * available order.
 */
public class TRSProject implements TRSConsts 
{	
	private HPQCOSLCManager manager;
	private ProjectContext context;
	private List<Type> trsEntityTypes;
	private static ModelPersistence persistence;
	private static Map<Type,String> typeToContext = HPQCOSLCManager.TYPE_TO_OSLC_CONTEXT;
	private static Map<String,Type> contextToType = HPQCOSLCManager.OSLC_CONTEXT_TO_TYPE;
	
	private static Logger LOGGER = Logger.getLogger(TRSProject.class);
	
	protected TRSProject(HPQCOSLCManager manager, ProjectContext context)
	{
		this.manager = manager;
		this.context = context;
		// The store is static and shared by all projects; each new project reassigns it.
		persistence = PersistenceManager.getInstance().getTRSPersistence();
		trsEntityTypes = new ArrayList<Type>();
		
		// Any failure is only logged, so the project may be left with some or none of its entity
		// types and will collect nothing for the missing ones.
		try 
		{
			initializeTypes();
		} 
		catch (Exception e) 
		{
			LOGGER.error(e);
		}
	}
	
	public void getBaseResources() throws RESTException, URISyntaxException, IOException, 
		IllegalArgumentException, DatatypeConfigurationException, IllegalAccessException, 
		InvocationTargetException, OslcCoreApplicationException, ModelPersistenceException, 
		ParseException
	{
		LOGGER.debug("Fetching base resources for " + context);
		
		// Types with no branch in addResources(Type) add no resources; only their base start time
		// is written.
		for (Type type : trsEntityTypes)
		{
			LOGGER.debug("Fetching " + context + " " + type.type + " resources");
			addResources(type);
		}
		
		List<TRSBaseResource> resources = new ArrayList<TRSBaseResource>();
		
		// Just add all of the users
		LOGGER.debug("Fetching " + context + " users");
		List<Person> persons = manager.getAllUsers(context);

		for (Person person : persons)
		{
			TRSBaseResource resource = new TRSBaseResource(person.getAbout());
			resource.addType(new URI("http://xmlns.com/foaf/0.1/Person"));
			resource.addType(new URI("https://jazz.net/ns/hpqm#user"));
			resource.setALMLocation(UriUtils.hpBuilder(context, "users", person.getIdentifier()).build());
			resources.add(resource);
		}
		
		addResources(resources);
		// Cleared so the users are not written a second time with the containers.
		resources.clear();
		
		LOGGER.debug("Fetching " + context + " resource containers");
		// Add project and service providers
		TRSBaseResource project = new TRSBaseResource(new URI(manager.getProjectURL(context)));
		project.setALMLocation(UriUtils.hpURI(context, ""));
		TRSBaseResource qmService = new TRSBaseResource(new URI(manager.getQMServiceProviderURL(context)));
		qmService.setALMLocation(UriUtils.hpURI(context, ""));
		TRSBaseResource cmService = new TRSBaseResource(new URI(manager.getCMServiceProviderURL(context)));
		cmService.setALMLocation(UriUtils.hpURI(context, ""));
		TRSBaseResource rmService = new TRSBaseResource(new URI(manager.getRMServiceProviderURL(context)));
		rmService.setALMLocation(UriUtils.hpURI(context, ""));
		
		resources.add(project);
		resources.add(qmService);
		resources.add(cmService);
		resources.add(rmService);
		
		addResources(resources);
		LOGGER.debug("Finished fetching base resources for " + context);
	}
	
	public void getChangeEvents() throws RESTException, ParseException, URISyntaxException, IOException, 
		IllegalArgumentException, DatatypeConfigurationException, IllegalAccessException, 
		InvocationTargetException, OslcCoreApplicationException, ModelPersistenceException, 
		SecurityException, InstantiationException, NoSuchMethodException
	{
		// For each QC entity type, find when we last collected change events, then
		// gather all entities that were modified since the last collection time.
		// For each modified entity, we query its audit records and convert the audit
		// records into TRS change events.
		for (Type type : trsEntityTypes)
		{
			// Skip users...
			if (type.type.equals("user"))
			{
				continue;
			}
			
			// Returns -1 when no change collection has been recorded for this type; the base
			// collection start time is then used instead, so the first change pass covers
			// everything modified since the base resources were fetched.
			long lastCollected = getChangeStarted(type);
			
			if (lastCollected == -1)
			{
				// This is a new project...
				lastCollected = getBaseStarted(type);
				
				if (lastCollected == -1)
				{
					// Throwing here aborts change collection for this and all remaining types in
					// trsEntityTypes.
					throw new ModelPersistenceException("No last collection time");
				}
			}
			
			// Build date to fetch all entities changed since lastCollected
			Date lastCollectedDate = new Date(lastCollected);
			// Store next collection date
			Date nextCollectDate = new Date();
			
			/*
			 * Switch collection date before we start fetching change events.
			 * If new entities are added or this entity changes while we're collecting events, we probably 
			 * won't pick up the new change event, but we'll see the updates to the entity when we collect
			 * change events again.  If we wait to set lastCollectDate until after we're done collecting,
			 * we may not see the new or changed entity again when we ask for change events.  Better to err
			 * on the side of missing events once, then think some entities have changed twice (we eliminate 
			 * the duplicate change events by checking if a change event exists so we detect the second change).
			 */
			setChangeStarted(type,nextCollectDate);
			
			LOGGER.debug("Getting change events for " + context + " " + type.types + " since " + lastCollectedDate);
			
			// Get entities changed since lastCollectedDate. We only want to see id and last-modified because we'll
			// query its audits to generate the change events for the entity.
			String entitiesURL = manager.getHPQCManager().getProjectURL(context) + "/" + type.types + 
				"?fields=id,last-modified" + "&order-by=" + HP_URLEncoder.encode("{last-modified[DESC]}") + 
				"&query=" + HP_URLEncoder.encode("{last-modified[>= \"" + DateUtils.getFormattedDate(lastCollectedDate) + "\"]}");

			LOGGER.debug("Getting recently changed " + context + " " + type.types + " using " + entitiesURL);
			
			HPEntities entities = manager.getHPQCManager().getHPEntities(entitiesURL);
			List<HPEntity> entitiesList = entities.getEntities();
			
			LOGGER.debug("Returned " + entitiesList.size() + " changed " + type);
			
			// For each entity returned, we get its audit records and generate change events
			for (HPEntity entity : entitiesList)
			{
				String entityId = entity.getField("id").getValue();
				
				LOGGER.debug("Getting audits for changed " + type + " " + entityId);
				// One REST call per changed entity, so the cost grows with the number of entities
				// modified since the last pass.
				HPAudits audits = manager.getHPQCManager().getAuditsByEntity(context, type.types, entityId);

				List<HPAudit> auditsList = audits.getAudits();
		
				// For each audit record we get, check if this change event already exists.  
				for (HPAudit audit : auditsList)
				{
					Date auditDate = DateUtils.getDate(audit.getTime());
					
					// Strictly later only: an audit stamped exactly at lastCollectedDate is
					// skipped, although the entity query below uses >= and still returns that
					// entity.
					if (auditDate.compareTo(lastCollectedDate) > 0)
					{
						LOGGER.debug("Found a new change event for " + type + " " + entityId + " with time " + 
								DateUtils.getFormattedDate(auditDate) + " > " + DateUtils.getFormattedDate(lastCollectedDate));
						// Built the same way as the dcterms:identifier that getChangeEvent stores,
						// so an audit already turned into an event is recognised on a later pass.
						String identifier = audit.getTime() + "#" + audit.getId(); 
						// If this audit record is newer than when we last collected change events, 
						// generate a TRS change event from it.
						if (TRSQuery.changeEventExists(identifier))
						{
							URI eventUri = UriUtils.restURI(context, getEntityContext(type), audit.getParentId(), "audits", audit.getId());
							LOGGER.warn("Change event " + eventUri + " (" + identifier + ") already exists in change log");
							continue;
						}

						ChangeEvent change = getChangeEvent(type, audit);

						// Create a JENA model with the ChangeEvent and add to TRS persistence model
						Model changeEventModel = JenaModelHelper.createJenaModel(new Object[] {change});
						
						if (LOGGER.isTraceEnabled())
						{
							LOGGER.trace("Adding new change event model: " + JenaUtils.modelToRDF(changeEventModel));
						}
						persistence.addModel("https://jazz.net/ns/hpqm/trs#ChangeEvents", changeEventModel);
					}
				}
			}
		}
		LOGGER.debug("Finished getting new change events");
	}
	
	/**
	 * Returns null when no Type equals the argument, which only happens for null.
	 */
	public static  String getEntityContext(Type type)
	{
		for (Type t : Type.values())
		{
			if (t.equals(type))
			{
				return typeToContext.get(t);
			}
		}
		LOGGER.debug("Cannot get context for entity type " + type);
		return null;
	}
	
	/**
	 * Matches the argument against the singular type name, then looks up the result by the plural
	 * name; returns null when nothing matches.
	 */
	public static Type getEntityType(String context)
	{
		for (Type t : Type.values())
		{
			if (t.type.equals(context))
			{
				return contextToType.get(t.types);
			}
		}
		LOGGER.debug("Cannot get type for OSLC context " + context);
		return null;
	}

	private void addResources(Type type) throws RESTException, URISyntaxException, IOException,
		IllegalArgumentException, DatatypeConfigurationException, IllegalAccessException, 
		InvocationTargetException, OslcCoreApplicationException, ModelPersistenceException, 
		ParseException
	{
		HPEntities entities = null;
		List<TRSBaseResource> resources = new ArrayList<TRSBaseResource>();
		// Recorded before the entities are fetched, so anything changed during the fetch falls
		// after this time and is picked up by the first change collection. This is also recorded
		// for types that are skipped below.
		setBaseStarted(type);
		
		if (type.equals(Type.TEST_CASES))
		{
			entities = manager.getAllTestCaseEntities(context);
		}
		else if (type.equals(Type.TEST_INSTANCES))
		{
			entities = manager.getAllTestInstanceEntities(context);
		}
		else if (type.equals(Type.TEST_PLANS))
		{
			entities = manager.getAllTestPlanEntities(context);
		}
		else if (type.equals(Type.TEST_RUNS))
		{
			entities = manager.getAllTestRunEntities(context);
		}
		else if (type.equals(Type.TEST_SETS))
		{
			entities = manager.getAllTestSetEntities(context);
		}
		else if (type.equals(Type.DEFECTS))
		{
			entities = manager.getAllDefectEntities(context);
		}
		else if (type.equals(Type.REQUIREMENTS))
		{
			entities = manager.getAllRequirementEntities(context);
		}
		else
		{
			LOGGER.debug("Skipping fecthing resources for entity type " + type);
			return;
		}

		for (HPEntity entity : entities.getEntities())
		{
			String id = entity.getField("id").getValue();
			URI uri = UriUtils.restURI(context, getEntityContext(type), id);
			URI almUri = UriUtils.hpURI(context, type.types, id);
			TRSBaseResource resource = new TRSBaseResource(uri);
			resource.setALMLocation(almUri);
			
			String types[] = getTypes(type);
			
			for (String typeUri : types)
			{
				resource.addType(new URI(typeUri));
			}
			
			// Entities without a last-modified value get no modified time on their base resource.
			String lastMod = entity.getField("last-modified").getValue();
							
			if (lastMod != null)
			{
				long lastModified = DateUtils.getTime(lastMod);
				resource.setLastModified(lastModified);
			}
			
			resources.add(resource);
		}
		
		addResources(resources);
	}
	
	/**
	 * Test sets get only the hpqm type; types not listed get an empty array and so no rdf:type.
	 */
	protected static String[] getTypes(Type type) 
	{
		switch (type)
		{
			case DEFECTS:
				return new String[]{"http://open-services.net/ns/cm#ChangeRequest", "https://jazz.net/ns/hpqm#defect"};
			case REQUIREMENTS:
				return new String[]{"http://open-services.net/ns/rm#Requirement", "https://jazz.net/ns/hpqm#requirement"};
			case TEST_CASES:
				return new String[]{"http://open-services.net/ns/qm#TestCase", "https://jazz.net/ns/hpqm#test"};
			case TEST_INSTANCES:
				return new String[]{"http://open-services.net/ns/qm#TestExecutionRecord", "https://jazz.net/ns/hpqm#test-instance"};
			case TEST_PLANS:
				return new String[]{"http://open-services.net/ns/qm#TestPlan", "https://jazz.net/ns/hpqm#test-folder"};
			case TEST_RUNS:
				return new String[]{"http://open-services.net/ns/qm#TestResult", "https://jazz.net/ns/hpqm#run"};
			case TEST_SETS:
				return new String[]{"https://jazz.net/ns/hpqm#test-set"};
			default:
				return new String[]{};
		}
	}

	/**
	 * Only types whose descriptor reports history support are collected, because change events are
	 * built from audit records. If the server is neither ALM 11 nor 11.5, or a descriptor is null,
	 * no type is added.
	 */
	private void initializeTypes() throws RESTException
	{
		for (Type type : Type.values())
		{
			HPQCManager hpqcManager = manager.getHPQCManager();

			if (hpqcManager.isALMVersion11())
			{
				HPEntityDescriptor desc = hpqcManager.getEntityDescriptor(context, type);

				if (desc != null)
				{
					if (desc.supportsHistory())
					{
						LOGGER.debug("Adding TRS entity type " + context + " " + type.type);
						trsEntityTypes.add(type);
					}
				}
			}
			else if (hpqcManager.isALMVersion115())
			{
				HPEntityResourceDescriptor desc = hpqcManager.getEntityResourceDescriptor(context, type);
				if (desc != null)
				{
					if (desc.supportsHistory())
					{
						LOGGER.debug("Adding TRS entity type " + context + " " + type.type);
						trsEntityTypes.add(type);
					}
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return context.toString();
	}
	
	/**
	 * Two projects are equal when their contexts print the same.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj != null && (obj instanceof TRSProject))
		{
			return obj.toString().equals(this.toString());
		}
		return false;
	}

	public HPQCOSLCManager getManager()
	{
		return manager;
	}

	public ProjectContext getContext()
	{
		return context;
	}
	
	private void addResources(List<TRSBaseResource> resources) throws IllegalArgumentException, 
		DatatypeConfigurationException, IllegalAccessException, InvocationTargetException,
		OslcCoreApplicationException, ModelPersistenceException, URISyntaxException
	{
		// An empty list writes nothing, so no empty model reaches the BaseResources store.
		if (resources.size() > 0)
		{
			Model model = JenaModelHelper.createJenaModel(resources.toArray());
			
			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace("Adding base resource model: " + JenaUtils.modelToRDF(model));
			}
			
			persistence.addModel("https://jazz.net/ns/hpqm/trs#BaseResources", model);
		}
	}
	
	private ChangeEvent getChangeEvent(Type type, HPAudit audit) throws ModelPersistenceException
	{
		ChangeEvent o = null;
		URI resourceUri = UriUtils.restURI(context, getEntityContext(type), audit.getParentId());
		URI eventUri = UriUtils.restURI(context, getEntityContext(type), audit.getParentId(), "audits", audit.getId());
		String identifier = audit.getTime() + "#" + audit.getId();
		// The order is taken before the action is checked, so every call advances the shared
		// counter.
		int order = getNextOrder();
		
		switch (audit.getAction())
		{
			case INSERT:
				o = new Creation(eventUri, resourceUri, order);
				break;
			case UPDATE:
				o = new Modification(eventUri, resourceUri, order);
				break;
			case DELETE:
				o = new Deletion(eventUri, resourceUri, order);
				break;
			default:
				break;
		}
		
		// The dcterms:identifier is the audit time and audit id joined by '#'.
		Map<QName,Object> properties = new HashMap<QName,Object>();
		properties.put(new QName("http://purl.org/dc/terms/", "identifier"), identifier);
		o.setExtendedProperties(properties);
		
		return o;
	}
	
	private void setBaseStarted(Type type) throws ModelPersistenceException
	{
		setCollectionData(type, "https://jazz.net/ns/hpqm/trs#baseCollectionStarted", System.currentTimeMillis());
	}
	
	private long getBaseStarted(Type type) throws ModelPersistenceException
	{
		return getCollectionData(type, "https://jazz.net/ns/hpqm/trs#baseCollectionStarted");
	}
	
	private void setChangeStarted(Type type, Date time) throws ModelPersistenceException
	{
		setCollectionData(type, "https://jazz.net/ns/hpqm/trs#changeCollectionStarted", time.getTime());
	}
	
	private long getChangeStarted(Type type) throws ModelPersistenceException
	{
		return getCollectionData(type, "https://jazz.net/ns/hpqm/trs#changeCollectionStarted");
	}
	
	/**
	 * Reads one long from the CollectionData model, keyed by this project's REST URI for the
	 * type's collection. Returns -1 when the property was never set.
	 */
	private long getCollectionData(Type type, String property) throws ModelPersistenceException
	{
		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#CollectionData");
		Resource res = model.createResource(UriUtils.restURI(context, type.types).toString());
		Property prop = model.createProperty(property);
		Statement stmt = model.getProperty(res, prop);
		long time;
		
		if (stmt != null)
		{
			time = stmt.getLong();
		}
		else
		{
			time = -1;
		}
		
		return time;
	}
	
	private void setCollectionData(Type type, String property, long time) throws ModelPersistenceException
	{
		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#CollectionData");
		Resource res = model.createResource(UriUtils.restURI(context, type.types).toString());
		Property prop = model.createProperty(property);
		// Removing the old value first keeps exactly one timestamp per property; adding alone
		// would leave several literals.
		res.removeAll(prop);

		Statement stmt = model.createLiteralStatement(res, prop, time);
		model.add(stmt);
		
		persistence.updateModel("https://jazz.net/ns/hpqm/trs#CollectionData", model);
	}
	
	/**
	 * Read-increment-write of the changeOrder counter kept on the change log resource. The first
	 * event ever gets 1; if 41 is stored, this stores and returns 42. Uses the static persistence
	 * set by the constructor, so a TRSProject must have been built first.
	 */
	protected static int getNextOrder() throws ModelPersistenceException
	{
		int order = -1;
		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#ChangeEvents");
		Resource res = model.getResource(TRS_CHANGELOG_URI.toString());
		Property prop = model.createProperty("https://jazz.net/ns/hpqm/trs#changeOrder");
		Statement orderStmt = res.getProperty(prop);
		
		if (orderStmt == null)
		{
			// This is a new TRS provider
			order = 0;
		}
		else
		{
			order = orderStmt.getInt();
		}

		int newOrder = order + 1;
		
		res = res.removeAll(prop);
		model.addLiteral(res, prop, newOrder);
		
		persistence.updateModel("https://jazz.net/ns/hpqm/trs#ChangeEvents", model);
		
		return newOrder;
	}
}
