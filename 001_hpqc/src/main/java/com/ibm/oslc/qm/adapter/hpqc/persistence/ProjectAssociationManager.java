package com.ibm.oslc.qm.adapter.hpqc.persistence;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResIterator;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

public class ProjectAssociationManager implements PersistenceConstants {

	private static Logger LOGGER = Logger.getLogger( ProjectAssociationManager.class );

	private static ProjectAssociationManager instance = new ProjectAssociationManager();

	/**
	 * Binding domain and project but leaving linkType unbound matches associations of every link
	 * type for that project; binding linkType as well narrows the result to one type.
	 */
	private static final String ASSOCIATIONS_FOR_PROJECT_SPARQL = "PREFIX hp:<https://jazz.net/ns/hpqm#>\nPREFIX jp:<http://jazz.net/xmlns/prod/jazz/process/1.0/>\nSELECT ?association\nWHERE {\n  ?association hp:domainName ?domain .\n  ?association hp:projectName ?project .\n  ?association jp:link-type ?linkType .\n}\n";
	private static final String ASSOCIATIONS_FOR_PROJECT_BY_TYPE_SPARQL = "PREFIX hp:<https://jazz.net/ns/hpqm#>\nPREFIX jp:<http://jazz.net/xmlns/prod/jazz/process/1.0/>\nSELECT ?association\nWHERE {\n  ?association hp:domainName ?domain .\n  ?association hp:projectName ?project .\n  ?association jp:link-type ?linkType .\n}\n";
	/**
	 * Extends the project match by following oslc:serviceProvider to the provider's oslc:details.
	 * Only associations that have a service provider with details can match.
	 */
	private static final String FIND_ASSOCIATION_SPARQL = "PREFIX hp:<https://jazz.net/ns/hpqm#>\nPREFIX jp:<http://jazz.net/xmlns/prod/jazz/process/1.0/>\nPREFIX oslc:<http://open-services.net/ns/core#>\nSELECT ?association\nWHERE {\n  ?association hp:domainName ?domain .\n  ?association hp:projectName ?project .\n  ?association jp:link-type ?linkType .\n  ?association oslc:serviceProvider ?serviceProvider .\n  ?serviceProvider oslc:details ?details .\n}\n";

	/**
	 * The instance is already built when the class loads, so the null branch only runs if the
	 * static field has been cleared.
	 */
	public static ProjectAssociationManager getInstance() {
		if ( instance == null ) {
			instance = new ProjectAssociationManager();
		}

		return instance;
	}

	/**
	 * Supplied by PersistenceManager when the instance is built and used by every read and write
	 * in this class.
	 */
	private ModelPersistence persistence;

	protected ProjectAssociationManager() {
		persistence = PersistenceManager.getInstance().getPersistence();
		
		try {
			// The model is created empty the first time, so later readModel calls find it. A
			// ModelPersistenceException is only logged, so the instance still exists even when
			// this setup fails.
			if ( ! persistence.modelExists( "https://jazz.net/ns/hpqm#projectAssociations" ) ) {
				LOGGER.info( "Assocations not found in persistence, creating new associations model" );

				Model model = JenaUtils.createModel( "Project Associations" );
				persistence.createModel( "https://jazz.net/ns/hpqm#projectAssociations", model );
			}
		} catch ( ModelPersistenceException e ) {
			LOGGER.error( e.getMessage(), e );
		}
	}

	public List<ProjectAssociation> getAllAssociations() throws PersistenceException {
		LOGGER.debug( "Retrieving project assocations" );
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#projectAssociations" );

		try {
			// JenaModelHelper turns every ProjectAssociation resource in the model into a bean.
			// Arrays.asList gives a fixed-size list, so callers adding to or removing from it get
			// UnsupportedOperationException. Any conversion error is rethrown as
			// PersistenceException.
			List<ProjectAssociation> associationsList = Arrays.asList((ProjectAssociation[])JenaModelHelper.fromJenaModel( model, ProjectAssociation.class ));
			
			return associationsList;
		} catch ( Exception e ) {
			throw new PersistenceException( e.getMessage(), e );
		}
	}

	/**
	 * The association's provider and that provider's details URI must be non-null, because both
	 * are dereferenced for the log line and for the duplicate check.
	 */
	public synchronized void addAssociation( ProjectAssociation association )
			throws PersistenceException {
		LOGGER.debug( "Adding new project association " + association.getProvider().getTitle() );
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#projectAssociations" );

		try {
				List<ProjectAssociation> modelList = new ArrayList<ProjectAssociation>();
				modelList.add(association);
			// create a new model just containing the association and
			//		add to persistence
			ProjectContext pContext = new ProjectContext( association.getHpDomain(), association.getHpProject() );
			// A duplicate is an existing association with the same domain, project, link type and
			// provider details URI. Because the method is synchronized, this check and the add
			// below cannot interleave with another add or remove on this instance.
			List<Resource> existingAssociations =
					getAssociations( model, pContext, association.getLinkType(), association.getProvider().getDetails().toString() );

			if ( existingAssociations.isEmpty() ) {
				// Only the new association is serialized here, and persistence.addModel receives
				// that small model rather than a rewrite of the whole stored one.
				Model newAssocsModel = JenaModelHelper.createJenaModel(new ProjectAssociation[]{association});

				persistence.addModel( "https://jazz.net/ns/hpqm#projectAssociations", newAssocsModel );
			} else {
				LOGGER.debug( "Skipping new project association, " + existingAssociations.size()
						+ " associations already exists for " + association.getProvider().getDetails().toString()
						+ " and link type " + association.getLinkType() );
			}
		} catch ( Exception e ) {
			throw new PersistenceException( e.getMessage(), e );
		}
	}

	/**
	 * Finds every resource whose oslc:details equals the provider's details URI, which is the
	 * service provider node, and replaces its hpqm:dashboard. A null dashboard leaves the property
	 * removed, so it clears the dashboard.
	 */
	public void updateDashboard( ProjectAssociation association ) throws PersistenceException {
		LOGGER.debug( "Updating project association dashboard " + association.getProvider().getTitle() );
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#projectAssociations" );

		String remoteProjectDetailsUri = association.getProvider().getDetails().toString();
		Property prop = model.createProperty( "http://open-services.net/ns/core#details" );
		Property dashProp = model.createProperty( "https://jazz.net/ns/hpqm#dashboard" );
		Resource res = model.createResource( remoteProjectDetailsUri );
		ResIterator it = model.listResourcesWithProperty( prop, res );
		while ( it.hasNext() ) {
			Resource resource = it.next();
			// first remove current dashboard from resource if it exists
			resource.removeAll( dashProp );
			if ( association.getProvider().getDashboard() != null ) {
				String dashResource = association.getProvider().getDashboard().toString();
				Resource dashRes = model.createResource( dashResource );
				resource.addProperty( dashProp, dashRes );
			}
		}

		// The whole changed model is written back, including when no resource matched.
		persistence.updateModel( "https://jazz.net/ns/hpqm#projectAssociations", model );
	}

	/**
	 * Runs a SELECT whose variables are pre-bound by initialValues and converts each ?association
	 * resource into a bean. The first resource that fails to convert aborts the loop with a
	 * PersistenceException.
	 */
	private List<ProjectAssociation> query( Model model, 
			                                String query, 
			                                QuerySolutionMap initialValues )
			throws PersistenceException {
		LOGGER.debug( "Querying for project associations" );
		List<ProjectAssociation> associations = new ArrayList<ProjectAssociation>();

		QueryExecution execution = QueryExecutionFactory.create( query, model, initialValues );

		ResultSet results = execution.execSelect();
		while ( results.hasNext() ) {
			QuerySolution sol = results.nextSolution();
			Resource next = sol.getResource( "association" );
			try {
				associations.add( (ProjectAssociation)JenaModelHelper.fromJenaResource( next, ProjectAssociation.class ));
			} catch ( Exception e ) {
				throw new PersistenceException( e );
			}
		}

		execution.close();

		return associations;
	}

	public List<ProjectAssociation> getAssociationsForProject( ProjectContext pContext )
			throws PersistenceException {
		LOGGER.debug( "Querying project associations for " + pContext.toString() );
		
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#projectAssociations" );

		QuerySolutionMap initialValues = new QuerySolutionMap();

		// Plain string literals are bound, so a stored hpqm:domainName or hpqm:projectName matches
		// only when it equals the same literal form.
		initialValues.add( "domain", model.createLiteral( pContext.getDomain() ) );
		initialValues.add( "project", model.createLiteral( pContext.getProject() ) );

		return query( model, ASSOCIATIONS_FOR_PROJECT_SPARQL, initialValues );
	}

	public List<ProjectAssociation> getAssociationsForProject( ProjectContext pContext, String type )
			throws PersistenceException {
		LOGGER.debug( "Querying project associations for " + pContext.toString() + " " + type );
		
		Model model = persistence.readModel( "https://jazz.net/ns/hpqm#projectAssociations" );

		QuerySolutionMap initialValues = new QuerySolutionMap();

		initialValues.add( "domain", model.createLiteral( pContext.getDomain() ) );
		initialValues.add( "project", model.createLiteral( pContext.getProject() ) );
		// The type is bound as a literal, so jp:link-type must be stored as a literal of the same
		// string for a match.
		initialValues.add( "linkType", model.createLiteral( type ) );

		return query( model, ASSOCIATIONS_FOR_PROJECT_SPARQL, initialValues );
	}

	public synchronized void removeAssociation( ProjectContext pContext, String type,
			String remoteProjectDetailsUri )
			throws PersistenceException {
		LOGGER.debug( "Removing project association " +  type + " from " + pContext.toString() );
		Model model = persistence.readModel(  "https://jazz.net/ns/hpqm#projectAssociations" );

		// The find query needs oslc:serviceProvider, so each resource returned here has that
		// statement, and providerStmt below is not null.
		List<Resource> associations = getAssociations( model, pContext, type, remoteProjectDetailsUri );

		// remove associations from model
		for ( Resource association : associations ) {
			Statement providerStmt =
				association.getProperty( model.createProperty( "http://open-services.net/ns/core#serviceProvider" ) );
			
			Resource provider = providerStmt.getResource();

			if ( provider != null ) {
				// Removes every statement whose subject is the provider node, including its
				// details and dashboard. It is not shared across associations here, because each
				// add serializes its own provider.
				provider.removeProperties();
			}

			// Clearing all of the association's own statements takes it out of every query. The
			// model is then written back whole, even when nothing matched.
			association.removeProperties();
		}

		persistence.updateModel(  "https://jazz.net/ns/hpqm#projectAssociations", model );
	}

	/**
	 * Returns the matching resources rather than beans, so callers can check the count or change
	 * them in place in the same model before saving it. For example, removeAssociation clears them
	 * and addAssociation skips adding when the list is not empty.
	 */
	protected synchronized List<Resource> getAssociations( Model model,
			                                               ProjectContext pContext,
			                                               String type,
			                                               String remoteProjectDetailsUri )
			throws PersistenceException {
		List<Resource> associations = new ArrayList<Resource>();

		QuerySolutionMap initialValues = new QuerySolutionMap();

		initialValues.add( "domain", model.createLiteral( pContext.getDomain() ) );
		initialValues.add( "project", model.createLiteral( pContext.getProject() ) );
		initialValues.add( "linkType", model.createLiteral( type ) );
		// The details value is bound as a resource, not a literal, because oslc:details points to
		// a URI node.
		initialValues.add( "details", model.createResource( remoteProjectDetailsUri ) );

		QueryExecution execution =
				QueryExecutionFactory.create( FIND_ASSOCIATION_SPARQL, model, initialValues );

		ResultSet results = execution.execSelect();
		while ( results.hasNext() ) {
			QuerySolution sol = results.nextSolution();
			associations.add( sol.getResource( "association" ) );
		}

		execution.close();

		return associations;
	}


	
}
