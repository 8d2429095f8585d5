/*
 * Answers lookups over two persisted RDF models, one of TRS base resources and one of change
 * events, by running SPARQL SELECT queries with Jena and mapping each matched resource to a
 * TRSBaseResource or a Lyo ChangeEvent. Each lookup reads its model afresh from the shared
 * persistence store. It builds a query from the prefix header plus a body and runs it either with
 * LIMIT/OFFSET paging or with preset variable bindings. Paged methods wrap their rows in a
 * TRSQueryResult whose more-results flag comes from probing the next page. Single lookups return
 * the first row or null, and the exists checks build on those lookups.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import org.apache.jena.query.Query;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ResultSet;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.RDF;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceManager;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.eclipse.lyo.core.trs.ChangeEvent;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.provider.jena.JenaModelHelper;

public class TRSQuery implements TRSConsts {

	private static final Logger LOGGER = Logger.getLogger(TRSQuery.class);

	/**
	 * Rows per page for the paged queries; calculateOffset uses it to turn a 1-based page number
	 * into a row offset.
	 */
	private static final int PAGE_SIZE = 100;

	/**
	 * Prefix header prepended to every query below, so the query bodies can use short names such
	 * as trs: and hpqm_trs:.
	 */
	private static final String SPARQL_NAMESPACES = 
			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+ "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
			+ "PREFIX dcterms: <http://purl.org/dc/terms/>\n"
			+ "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"
			+ "PREFIX oslc: <http://open-services.net/ns/core#>\n"
			+ "PREFIX trs: <http://open-services.net/ns/core/trs#>\n"
			+ "PREFIX ldp: <http://www.w3.org/ns/ldp#>\n"
			+ "PREFIX hpqm: <https://jazz.net/ns/hpqm#>\n"
			+ "PREFIX hpqm_trs: <https://jazz.net/ns/hpqm/trs#>\n";

	/**
	 * Selects every subject typed hpqm_trs:BaseResource in the base resources model, giving one
	 * row per matching subject.
	 */
	private static final String SPARQL_ALL_BASE_RESOURCES = SPARQL_NAMESPACES
			+ "SELECT ?resource\n"
			+ "WHERE {\n"
			+ "?resource rdf:type hpqm_trs:BaseResource}\n"
			+ "ORDER BY ASC(hpqm_trs:almLocation)\n";

	/**
	 * Selects change events of any rdf:type that carry a trs:order, highest order first; without
	 * DISTINCT, a subject with several types yields one row per type.
	 */
	private static final String SPARQL_ALL_CHANGE_EVENTS = SPARQL_NAMESPACES
			+ "SELECT ?change\n"
			+ "WHERE {\n"
			+ "?change rdf:type ?type .\n"
			+ "?change trs:order ?order}\n"
			+ "ORDER BY DESC(?order)\n";

	/**
	 * ?uri has no value in the query text; queryBaseResource supplies it as an initial binding, so
	 * the FILTER keeps only that subject.
	 */
	private static final String SPARQL_BASE_RESOURCE_BY_URI = SPARQL_NAMESPACES
			+ "SELECT ?resource\n"
			+ "WHERE {\n"
			+ "?resource rdf:type hpqm_trs:BaseResource .\n"
			+ "FILTER (?resource = ?uri)\n"
			+ "}\n"
			+ "ORDER BY ?resource DESC(hpqm:lastModified)\n";

	/**
	 * ?id is bound by queryChangeEventById to a literal, so only events whose dcterms:identifier
	 * equals that literal match.
	 */
	private static final String SPARQL_CHANGE_EVENT_BY_ID = SPARQL_NAMESPACES
			+ "SELECT ?change\n"
			+ "WHERE {\n"
			+ "?change rdf:type ?type .\n"
			+ "?change dcterms:identifier ?id .\n"
			+ "}\n"
			+ "ORDER BY ?change DESC(trs:order)\n";

	/**
	 * ?uri is bound by queryChangeEventByChanged; descending ?order puts the event with the
	 * highest trs:order for that resource in the first row, which queryChangeEvent returns.
	 */
	private static final String SPARQL_CHANGE_EVENT_BY_CHANGED = SPARQL_NAMESPACES
			+ "SELECT ?change\n"
			+ "WHERE {\n"
			+ "?change rdf:type ?type .\n"
			+ "?change trs:changed ?uri .\n"
			+ "?change trs:order ?order .\n"
			+ "}\n"
			+ "ORDER BY DESC(?order)\n";

	/**
	 * Shared store that both models are read from, fetched once from the PersistenceManager
	 * singleton when the class is loaded.
	 */
	private static ModelPersistence persistence = PersistenceManager.getInstance().getTRSPersistence();

	/**
	 * Returns one page of base resources: page 1 reads rows 0-99 and page 2 reads rows 100-199,
	 * while a negative page removes the limit so every row comes back.
	 */
	protected static TRSQueryResult queryAllBaseResources(int page)
			throws IllegalArgumentException, SecurityException, DatatypeConfigurationException,
			IllegalAccessException, InstantiationException, InvocationTargetException,
			OslcCoreApplicationException, URISyntaxException, NoSuchMethodException,
			ModelPersistenceException {

		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#BaseResources");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Retrieved base resources model: " + JenaUtils.modelToRDF(model));

		ResultSet resultSet = query(model, SPARQL_ALL_BASE_RESOURCES, PAGE_SIZE, calculateOffset(page));

		List<TRSBaseResource> resources = new ArrayList<TRSBaseResource>();
		while (resultSet.hasNext()) {
			QuerySolution sol = resultSet.next();
			Resource res = sol.getResource("resource");
			// Converted through toBaseResource, not mapped directly, so that rdf:type values are
			// handled separately from the other properties.
			TRSBaseResource resource = toBaseResource(res);
				if (LOGGER.isTraceEnabled())
					LOGGER.trace(resource.getAbout() + ", " + resource.getALMLocation() + ", " + resource.getLastModified());
			resources.add(resource);
		}

		// check if we've reached the end of the model
		page++;
		// Probes the following page with the same query, and hasMore is true when it yields at
		// least one row; for example, page 2 probes offset 200. For page -1 the probe is page 0 at
		// offset 0, so hasMore is true whenever any base resource exists.
		ResultSet nextResultSet = query(model, SPARQL_ALL_BASE_RESOURCES, PAGE_SIZE,  calculateOffset(page));
		boolean hasMore =  nextResultSet.hasNext();

		return new TRSQueryResult(resources, hasMore);

	}

	/**
	 * Uses the same paging and next-page probe as queryAllBaseResources, but over the change
	 * events model, mapping each row to a ChangeEvent with JenaModelHelper, highest trs:order
	 * first.
	 */
	protected static TRSQueryResult queryAllChangeEvents(int page)
			throws IllegalArgumentException, SecurityException, DatatypeConfigurationException,
			IllegalAccessException, InstantiationException, InvocationTargetException,
			OslcCoreApplicationException, URISyntaxException, NoSuchMethodException, 
			ModelPersistenceException {

		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#ChangeEvents");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Retrieved change events model: " + JenaUtils.modelToRDF(model));

		ResultSet resultSet = query(model, SPARQL_ALL_CHANGE_EVENTS, PAGE_SIZE, calculateOffset(page));

		List<ChangeEvent> events = new ArrayList<ChangeEvent>();
		while (resultSet.hasNext()) {
			QuerySolution sol = resultSet.next();
			Resource res = sol.getResource("change");
			ChangeEvent event = (ChangeEvent) JenaModelHelper.fromJenaResource(res, ChangeEvent.class);
				if (LOGGER.isTraceEnabled())
					LOGGER.trace(event.getAbout() + ", " + event.getChanged() + ", " + event.getOrder());
			events.add(event);
		}

		// check if we've reached the end of the model
		page++;
		// The probe runs the query a second time over the whole model just to learn whether one
		// more row exists.
		ResultSet nextResultSet = query(model, SPARQL_ALL_CHANGE_EVENTS, PAGE_SIZE,  calculateOffset(page));
		boolean hasMore =  nextResultSet.hasNext();

		return new TRSQueryResult(events, hasMore);

	}

	// queries up to 10 events, ordered by descending TRS order
	protected static TRSQueryResult queryCutoffEvent()
			throws IllegalArgumentException, SecurityException, DatatypeConfigurationException,
			IllegalAccessException, InstantiationException, InvocationTargetException,
			OslcCoreApplicationException, URISyntaxException, NoSuchMethodException, 
			ModelPersistenceException {

		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#ChangeEvents");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Retrieved change events model: " + JenaUtils.modelToRDF(model));

		ResultSet resultSet = query(model, SPARQL_ALL_CHANGE_EVENTS, 10, 0);

		List<ChangeEvent> events = new ArrayList<ChangeEvent>();
		while (resultSet.hasNext()) {
			QuerySolution sol = resultSet.next();
			Resource res = sol.getResource("change");
			ChangeEvent event = (ChangeEvent) JenaModelHelper.fromJenaResource(res, ChangeEvent.class);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(event.getAbout() + ", " + event.getChanged() + ", " + event.getOrder());
			events.add(event);
		}

		// The more-results flag is always false here, however many events exist beyond the first
		// ten.
		return new TRSQueryResult(events, false);
	}

	/**
	 * Returns the base resource whose URI equals uri, or null when none matches; if several rows
	 * match, only the first is used.
	 */
	protected static TRSBaseResource queryBaseResource(URI uri)
			throws ModelPersistenceException, IllegalArgumentException, SecurityException,
			DatatypeConfigurationException, IllegalAccessException, InstantiationException,
			InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
			NoSuchMethodException {

		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#BaseResources");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Retrieved base resources model: " + JenaUtils.modelToRDF(model));

		QuerySolutionMap filters = new QuerySolutionMap();
		// Binds ?uri as a resource node rather than a literal, so the FILTER equality compares
		// IRIs.
		filters.add("uri", model.createResource(uri.toString()));

		ResultSet resultSet = query(model, SPARQL_BASE_RESOURCE_BY_URI, filters);

		if (resultSet.hasNext()) {
			QuerySolution sol = resultSet.next();
			Resource res = sol.getResource("resource");
			TRSBaseResource resource = toBaseResource(res);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(resource.getAbout() + ", " + resource.getALMLocation() + ", " + resource.getLastModified());
			return resource;
		}
		return null;
	}

	/**
	 * Returns the first change event whose dcterms:identifier is the literal id, or null when
	 * there is none.
	 */
	protected static ChangeEvent queryChangeEventById(String id)
			throws ModelPersistenceException, IllegalArgumentException, SecurityException,
			DatatypeConfigurationException, IllegalAccessException, InstantiationException,
			InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
			NoSuchMethodException {

		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#ChangeEvents");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Retrieved change events model: " + JenaUtils.modelToRDF(model));

		QuerySolutionMap filters = new QuerySolutionMap();
		// createLiteral(String) makes a plain string literal, so identifiers stored with another
		// datatype or with a language tag do not match.
		filters.add("id", model.createLiteral(id));

		ResultSet resultSet = query(model, SPARQL_CHANGE_EVENT_BY_ID, filters);

		if (resultSet.hasNext()) {
			QuerySolution sol = resultSet.next();
			Resource res = sol.getResource("change");
			ChangeEvent event = (ChangeEvent) JenaModelHelper.fromJenaResource(res, ChangeEvent.class);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(event.getAbout() + ", " + event.getChanged() + ", " + event.getOrder());
			return event;
		}
		return null;
	}

	// may return more than one change event - we are interested in the most recent
	protected static ChangeEvent queryChangeEventByChanged(URI changed)
			throws ModelPersistenceException, IllegalArgumentException, SecurityException,
			DatatypeConfigurationException, IllegalAccessException, InstantiationException,
			InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
			NoSuchMethodException {

		QuerySolutionMap filters = new QuerySolutionMap();
		// ResourceFactory creates a node that belongs to no model, which is enough because the
		// binding is compared by IRI inside queryChangeEvent.
		filters.add("uri", ResourceFactory.createResource(changed.toString()));

		return queryChangeEvent(SPARQL_CHANGE_EVENT_BY_CHANGED, filters);
	}

	/**
	 * Loads every base resource into memory and compares each getAbout() URI with changedResource
	 * using URI.equals, returning true on the first match.
	 */
	protected static boolean baseResourceExists(URI changedResource)
			throws IllegalArgumentException, SecurityException, ModelPersistenceException, DatatypeConfigurationException,
			IllegalAccessException, InstantiationException, InvocationTargetException,
			OslcCoreApplicationException, URISyntaxException, NoSuchMethodException {

		// a negative page disables paging, so the whole model is searched
		TRSQueryResult result = queryAllBaseResources(-1);
		@SuppressWarnings("unchecked")
		List<TRSBaseResource> resources = (List<TRSBaseResource>) result.getResults();
		for (TRSBaseResource resource : resources) {
			if (resource.getAbout().equals(changedResource)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True exactly when queryChangeEventById finds an event with this identifier.
	 */
	protected static boolean changeEventExists(String id)
			throws ModelPersistenceException, IllegalArgumentException, SecurityException,
			DatatypeConfigurationException, IllegalAccessException, InstantiationException,
			InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
			NoSuchMethodException {

		ChangeEvent event = queryChangeEventById(id);
		if (event == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Shared single-result runner for change event queries: it reads the change events model,
	 * applies the bindings, and maps the first row or returns null.
	 */
	private static ChangeEvent queryChangeEvent(String query, QuerySolutionMap filters)
			throws ModelPersistenceException, IllegalArgumentException, SecurityException, 
			DatatypeConfigurationException, IllegalAccessException, InstantiationException,
			InvocationTargetException, OslcCoreApplicationException, URISyntaxException,
			NoSuchMethodException {

		Model model = persistence.readModel("https://jazz.net/ns/hpqm/trs#ChangeEvents");
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Retrieved change events model: " + JenaUtils.modelToRDF(model));

		ResultSet resultSet = query(model, query, filters);

		// return only the first result - it should have the most recent TRS order
		if (resultSet.hasNext()) {
			QuerySolution sol = resultSet.next();
			Resource res = sol.getResource("change");
			ChangeEvent event = (ChangeEvent) JenaModelHelper.fromJenaResource(res, ChangeEvent.class);
			if (LOGGER.isTraceEnabled())
				LOGGER.trace(event.getAbout() + ", " + event.getChanged() + ", " + event.getOrder());
			return event;
		}
		return null;
	}

	/**
	 * Builds a TRSBaseResource from res. Its statements are copied into a fresh model and the
	 * rdf:type statements are removed before JenaModelHelper maps it. Each type other than
	 * TRS_NAMESPACE plus BaseResource is then added back with addType.
	 */
	private static TRSBaseResource toBaseResource(Resource res) throws DatatypeConfigurationException, IllegalAccessException,
			InstantiationException, InvocationTargetException, OslcCoreApplicationException, URISyntaxException, NoSuchMethodException {
		// Working on a copy keeps the type removal below from touching the persisted model.
		Model copy = ModelFactory.createDefaultModel().add(res.listProperties());
		List<Statement> types = copy.listStatements(null, RDF.type, (RDFNode) null).toList();
		TRSBaseResource resource = (TRSBaseResource) JenaModelHelper.fromJenaResource(copy.remove(types).getResource(res.getURI()), TRSBaseResource.class);
		// The base resource type itself is skipped, so only the additional types end up on the
		// object.
		for (Statement type : types)
			if (!type.getResource().getURI().equals(TRS_NAMESPACE + "BaseResource"))
				resource.addType(new URI(type.getResource().getURI()));
		return resource;
	}

	/**
	 * Runs a SELECT with paging: LIMIT and OFFSET are set only when offset is zero or more, so a
	 * negative offset returns every row.
	 */
	private static ResultSet query(Model model, String queryStr, int pageSize, int offset) {
		Query query = QueryFactory.create(queryStr);
		if (offset >= 0) {
            query.setLimit(pageSize);
            query.setOffset(offset);
        }
		QueryExecution queryExec = QueryExecutionFactory.create(query, model);
		return queryExec.execSelect();
	}

	/**
	 * Runs a SELECT whose variables are preset from filters, as if the query began with those
	 * values already bound.
	 */
	private static ResultSet query(Model model, String queryStr, QuerySolutionMap filters) {
		Query query = QueryFactory.create(queryStr);
		QueryExecution queryExec = QueryExecutionFactory.create(query, model, filters);
		return queryExec.execSelect();
	}

	/**
	 * Converts a 1-based page number to a row offset, so page 3 gives 3*100-100=200. Pages below 1
	 * pass through unchanged: 0 gives offset 0, and -1 gives -1, which query treats as no paging.
	 */
	private static int calculateOffset(int page) {
		if (page < 1) return page;
		return (page * PAGE_SIZE) - PAGE_SIZE;
	}

}
