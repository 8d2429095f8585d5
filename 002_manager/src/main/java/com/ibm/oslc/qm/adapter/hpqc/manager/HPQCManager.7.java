package com.ibm.oslc.qm.adapter.hpqc.manager;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudits;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorite;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorites;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLists;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypes;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions.HPPermissions;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientRuntimeException;

public class HPQCManager implements IHPConstants {

	public enum Type {
		REQUIREMENTS("requirements"), TEST_PLANS("test-folders"), TEST_CASES(
				"tests"), TEST_SETS("test-sets"), TEST_INSTANCES(
				"test-instances"), TEST_RUNS("runs"), DEFECTS("defects");

		public final String type;
		public final String types;

		Type(String types) {
			this.types = types;
			this.type = types.replaceAll("s$", "");
		}
	}

	private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

	private HPQCSession session;

	/** the client used to access HP QC */
	private HPQCClient userClient;

	private boolean useCachedFieldCollections = true;

	private HPCustomization requirementFieldsCollection;
	private HPLists requirementLists;
	private HPCustomization testFieldsCollection;
	private HPLists testLists;

	public HPAudits getAuditsByIds(ProjectContext projectContext, String type,
			List<String> ids) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAuditsById(" + projectContext + "," + ids
						+ ")");
			}
			HPAudits audits = new HPAudits();
			if (ids.size() == 0) {
				return audits;
			}
			int batchSize = 100;
			for (int index = 0; index < ids.size();) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < batchSize && index < ids.size(); i++) {
					sb.append(ids.get(index));
					index++;
					if (i + 1 == batchSize || index == ids.size()) {
						break;
					}
					sb.append(" or ");
				}
				String queryURL = URLEncoder.encode("{" + "parent-type" + "["
						+ type + "]" + ";" + "parent-id" + "["
						+ sb.toString() + "]" + "}", "UTF-8");
				queryURL += "&" + URLEncoder.encode("order-by={time[asc]}", "UTF-8");
				String auditURL = getProjectURL(projectContext)
						+ "/"
						+ "audits"
						+ "?"
						+ "query="
						+ queryURL.replace("+", "%20");
				HPQCRequest request = this.userClient.newGetRequest(auditURL);
				HPQCResponse response = this.userClient.doResourceRequest(request);
				// handle non-expected HTTP return status
				if (response.getStatusCode() != 200) {
					handleClientResponseException(response);
				}
				HPAudits batchAudits = response.getEntity(HPAudits.class);
				audits.addAudits(batchAudits);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("audits = " + audits);
			}
			return audits;
		} catch (Exception e) {
			throw new RESTException(MessageFormat.format(
					"Failed to get audits by ids for type {0}", projectContext,
					type)
					+ " " + e.getMessage(), e);
		}
	}

	public HPAudits getAuditsByEntity(ProjectContext projectContext,
			String type, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAuditsByEntity(" + projectContext + "," + ")");
			}
			String auditURL = getProjectURL(projectContext) + "/" + type + "/"
					+ id + "/" + "audits";
			HPQCRequest request = this.userClient.newGetRequest(auditURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			HPAudits audits = response.getEntity(HPAudits.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("audits = " + audits);
			}
			return audits;
		} catch (Exception e) {
			throw new RESTException(MessageFormat.format(
					"Failed to get audits by entity for type {0}",
					projectContext, type)
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * return a Test Set title from its id
	 * 
	 * @param pc
	 *            the project context.
	 * @param id
	 *            the Test Set id.
	 * @return the Test Set title.
	 * @throws RESTException
	 */
	public String getTestSetTitle(ProjectContext pc, String id)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestSetTitle(" + pc + "," + id + ")");
			}
			String testSetURL = getProjectURL(pc) + "/" + "test-sets" + "/"
					+ id + "?" + "fields" + "=" + "name";
			HPEntity testSet = getHPEntity(testSetURL);
			return testSet.getField("name").getValue();
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorReadingEntityWithID"),
					pc, id, "Test Set") + " " + e.getMessage(), e);
		}
	}

	public HPCustomization getTestFields(ProjectContext pc)
			throws RESTException {

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestFields(" + pc + ")");
			}
			if (this.useCachedFieldCollections && testFieldsCollection != null) {
				LOGGER.trace("Using cached test fields collection");
				return testFieldsCollection;
			}

			String testFieldsCollectionURL = getProjectURL(pc) + "/"
					+ "customization" + "/" + "entities" + "/" + "test"
					+ "/" + "fields";
			HPQCRequest request = this.userClient
					.newGetRequest(testFieldsCollectionURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			testFieldsCollection = response.getEntity(HPCustomization.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test fields collection = "
						+ testFieldsCollection);
			}
			return testFieldsCollection;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityFields"),
					pc, "Test Case") + " " + e.getMessage(), e);
		}

	}

	public HPLists getRequirementLists(ProjectContext pc) throws RESTException {

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementLists(" + pc + ")");
			}
			if (this.useCachedFieldCollections && requirementLists != null) {
				LOGGER.trace("Using cached requirement lists");
				return requirementLists;
			}

			String url = getProjectURL(pc) + "/" + "customization" + "/"
					+ "entities" + "/" + "requirement" + "/" + "lists";
			HPQCRequest request = this.userClient.newGetRequest(url);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			requirementLists = response.getEntity(HPLists.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement lists = " + requirementLists);
			}
			return requirementLists;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityLists"),
					pc, "Test Case") + " " + e.getMessage(), e);
		}

	}

	public HPLists getTestLists(ProjectContext pc) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestLists(" + pc + ")");
			}
			if (this.useCachedFieldCollections && testLists != null) {
				LOGGER.debug("Using cached test lists");
				return testLists;
			}
			String url = getProjectURL(pc) + "/" + "customization" + "/"
					+ "entities" + "/" + "test" + "/" + "lists";
			HPQCRequest request = this.userClient.newGetRequest(url);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			testLists = response.getEntity(HPLists.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test fields lists = " + testLists);
			}
			return testLists;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityLists"),
					pc, "Test Case") + " " + e.getMessage(), e);
		}
	}

	/**
	 * get fields for a Requirement. It can return a cached collection if
	 * parameter useCachedFieldCollections is set to true
	 * 
	 * @param pc
	 *            the project context.
	 * @return the Requirement fields.
	 * @throws RESTException
	 */
	public HPCustomization getRequirementFields(ProjectContext pc)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementFields(" + pc + ")");
			}
			if (this.useCachedFieldCollections
					&& requirementFieldsCollection != null) {
				LOGGER.debug("Using cached requirement fields collection");
				return requirementFieldsCollection;
			}
			String requirementFieldsCollectionURL = getProjectURL(pc) + "/"
					+ "customization" + "/" + "entities" + "/"
					+ "requirement" + "/" + "fields";
			HPQCRequest request = this.userClient
					.newGetRequest(requirementFieldsCollectionURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			requirementFieldsCollection = response
					.getEntity(HPCustomization.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement fields collection = "
						+ requirementFieldsCollection);
			}
			return requirementFieldsCollection;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityFields"),
					pc, "Requirement") + " " + e.getMessage(), e);
		}
	}

	public HPTypes getRequirementTypes(ProjectContext pc) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementTypes(" + pc + ")");
			}
			String requirementFieldsCollectionURL = getProjectURL(pc) + "/"
					+ "customization" + "/" + "entities" + "/"
					+ "requirement" + "/" + "types";
			HPQCRequest request = this.userClient
					.newGetRequest(requirementFieldsCollectionURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			HPTypes types = response.getEntity(HPTypes.class);
			return types;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityFields"),
					pc, "Requirement") + " " + e.getMessage(), e);
		}
	}

	/**
	 * returns the permissions for entities of a given type.
	 */
	public HPPermissions getPermissions(ProjectContext pc, Type type)
			throws JAXBException {
		String projectURL = getProjectURL(pc);
		String entityName;

		switch (type) {
		case REQUIREMENTS:
			entityName = "requirement";
			break;
		case TEST_INSTANCES:
			entityName = "test-instance";
			break;
		case TEST_PLANS:
			entityName = "test-folder";
			break;
		case TEST_CASES:
			entityName = "test";
			break;
		case TEST_SETS:
			entityName = "test-set";
			break;
		case TEST_RUNS:
			entityName = "run";
			break;
		case DEFECTS:
			entityName = "defect";
			break;
		default:
			return null;
		}

		URI uri = UriBuilder.fromUri(projectURL).path("customization")
				.path("entities").path(entityName).path("permissions")
				.build();

		JAXBContext jaxbContext = JAXBContext
				.newInstance("com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions");

		HPQCRequest request = this.userClient.newGetRequest(uri.toString());
		request.accept("application/xml; charset=utf-8");

		HPQCResponse response = this.userClient.doResourceRequest(request);

		// handle non-expected HTTP return status
		if (response.getStatusCode() != 200) {
			handleClientResponseException(response);
		}

		InputStream stream = response.getEntity(InputStream.class);
		// parse without DTDs and external entities
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
			HPPermissions permissions = (HPPermissions) jaxbContext
					.createUnmarshaller().unmarshal(reader);
			return permissions;
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	/**
	 * get the user favorites.
	 * 
	 * @param pc
	 *            the project context.
	 * @return the list of favorites
	 * @throws RESTException
	 */
	public HPFavorites getAllFavorites(ProjectContext pc) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getFavorites(" + pc + ")");
			}
			String favoritesURL = getProjectURL(pc) + "/" + "favorites";
			HPFavorites favorites = getHPFavorites(favoritesURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("favorites = " + favorites);
			}
			return favorites;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages
					.getString("HPQCManager.FailedToGetFavorites"), pc)
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * get a user favorite.
	 * 
	 * @param pc
	 *            the project context.
	 * @param favoriteID
	 *            the favorite id.
	 * @return the favorite.
	 * @throws RESTException
	 */
	public HPFavorite getFavorite(ProjectContext pc, int favoriteID)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getFavorites(" + pc + ")");
			}
			String favoriteURL = getProjectURL(pc) + "/"
					+ "favorites" + "/" + favoriteID;
			HPFavorite favorite = getHPFavorite(favoriteURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("favorite = " + favorite);
			}
			return favorite;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToGetFavoriteForID"),
					pc, favoriteID)
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * get a user favorite for the specified name.
	 * 
	 * @param pc
	 *            the project context.
	 * @return the favorite.
	 * @throws RESTException
	 */
	public HPFavorite findFavorite(ProjectContext pc, String favoriteName)
			throws RESTException {
		HPFavorites favorites = getAllFavorites(pc);
		List<HPFavorite> favoritesList = favorites.getFavorites();
		for (Iterator<HPFavorite> it = favoritesList.iterator(); it.hasNext();) {
			HPFavorite currentFavorite = it.next();
			if (favoriteName.equals(currentFavorite.getName())) {
				return currentFavorite;
			}
		}
		throw new RESTException(MessageFormat.format(Messages
				.getString("HPQCManager.FailedToFindFavoriteForName"), pc,
				favoriteName));
	}

	public HPEntities query(ProjectContext pc, String queryString,
			Type entityType, int pageSize) throws RESTException,
			UnsupportedEncodingException {
		QueryParameters queryParameters = new QueryParameters();
		queryParameters.setPageSize(pageSize);
		queryParameters.setFilter(queryString);
		return query(pc, entityType, queryParameters);
	}

	public HPEntities query(ProjectContext pc, Type entityType,
			QueryParameters queryParameters) throws RESTException,
			UnsupportedEncodingException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("query(" + pc + ", " + entityType + ", " + queryParameters + ")");
		}
		String entityContext = getEntityContext(entityType);
		String searchURL = getQueryBase(pc, entityContext, queryParameters.getOrderBy(), queryParameters.getPageSize());

		// add the start-index parameter
		searchURL += "&" + "start-index" + "=" + queryParameters.getStartIndex();

		// add the query parameter
		String query = queryParameters.getFilter();
		if (query != null) {
			if (!query.startsWith("{")) {
				query = "{" + query + "}";
			}
			String encodedQuery = HP_URLEncoder.encode(query, "UTF-8");
			encodedQuery = encodedQuery.replaceAll("\\+", "%20");
			searchURL += "&" + "query" + "=" + encodedQuery;
		}
		return getHPEntities(searchURL);
	}
	
	/**
	 * query HPEntities.
	 */
	public HPEntities query(ProjectContext pc, String queryString,
			String orderBy, Type entityType, int pageSize)
			throws RESTException, UnsupportedEncodingException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("query(" + pc + ", " + queryString + ",  "
					+ entityType + ")");
		}
		String entityContext = getEntityContext(entityType);
		String searchURL = getQueryBase(pc, entityContext, orderBy, pageSize);

		// if a query condition is specified add it at the end URL
		if (queryString != null) {
			// if there is no "{" prefix, add it
			if (!queryString.startsWith("{")) {
				queryString = "{" + queryString + "}";
			}
			// encode special characters
			String encodedQuery = HP_URLEncoder.encode(queryString, "UTF-8");
			encodedQuery = encodedQuery.replaceAll("\\+", "%20");
			searchURL += "&" + "query" + "=" + encodedQuery;
		}
		return getHPEntities(searchURL);
	}

	/**
	 * search HP QC entities by id or by name terms, optionally restricted to
	 * the entities owned by the current user.
	 * 
	 * @param pc
	 *            the project context.
	 * @param terms
	 *            the search terms
	 * @param entityType
	 *            the type of the searched entities.
	 * @param myAssignmentsOnly
	 *            whether only the entities owned by the current user match.
	 * @return the matching entities.
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities search(ProjectContext pc, String terms,
			Type entityType, boolean myAssignmentsOnly) throws RESTException,
			UnsupportedEncodingException {
		String entityContext = getEntityContext(entityType);
		String searchURL = getQueryBase(pc, entityContext);

		String query = "";
		if (terms != null) {
			if (terms.matches("^\\d+$")) {
					query = "id" + "[" + terms + "]";
			} else {
				if (!terms.isEmpty()) {
					// Remove characters that are illegal in the
					// filter field value.
					terms = HP_URLEncoder
							.removeIllegalCharactersFromFilterValue(terms);

					switch (entityType) {
					case TEST_INSTANCES:
						query = "test" + "." + "name"
								+ "[*" + terms.replaceAll("\\s+", "*") + "*]";
						break;
					case REQUIREMENTS:
						query = "name" + "[*"
								+ terms.replaceAll("\\s+|\"|'", "*") + "*]"
								+ "; " + "type-id" + "[NOT = "
								+ "1" + "]";
						break;
					default:
						query = "name" + "[*"
								+ terms.replaceAll("\\s+|\"|'", "*") + "*]";
						break;
					}
				}
			}
		}
		String encodedOwner = "";
		if (myAssignmentsOnly) {
			if (!query.isEmpty()) {
				encodedOwner += HP_URLEncoder.encode("; ");
			}
			encodedOwner += URLEncoder.encode(
					"owner" + "[" + this.session.getUser() + "]", "UTF-8");
		}
		if (!query.isEmpty()) {
			String encodedLeftCurly = HP_URLEncoder.encode("{");
			String encodedRightCurly = HP_URLEncoder.encode("}");
			String encodedQuery = HP_URLEncoder.encode(query);
			searchURL += "&" + "query" + "=" + encodedLeftCurly + encodedQuery
					+ encodedOwner + encodedRightCurly;
		}

		return getHPEntities(searchURL);
	}

	private final int MAX_PAGE_SIZE=100;

	private int validatePageSize(int pageSize) {
		if (pageSize == -1 || pageSize > MAX_PAGE_SIZE) {
			return(MAX_PAGE_SIZE);
		}
		if (pageSize < -1) {
			return(MAX_PAGE_SIZE);
		}
		return(pageSize);
	}

	private int pageSize2HPQCPageSize(int pageSize) {
		return(validatePageSize(pageSize));
	}

	private String getQueryBase(ProjectContext pc, String entityContext) throws UnsupportedEncodingException {
		return(getQueryBase(pc, entityContext, null, -1));
	}

	/**
	 * get the beginning of the query URL
	 * 
	 * @param pc
	 *            the project context.
	 * @param entityContext
	 *            the entity collection name.
	 * @param orderBy
	 *            the order-by value, or null to order by last modification.
	 * @param pageSize
	 *            the requested page size.
	 * @return the query URL base.
	 * @throws UnsupportedEncodingException 
	 */
	private String getQueryBase(ProjectContext pc, String entityContext, String orderBy, int pageSize) throws UnsupportedEncodingException {
		String searchURL = getProjectURL(pc) + "/" + entityContext
				+ "?" + "fields" + "=" + "id" + "," + "name"
				+ "&" + "page-size" + "=" + pageSize2HPQCPageSize(pageSize);
		// order results by modification time, in desc order.
		// it is important to leave the encoded orderBy attribute value
		// embedded in braces.
		if (orderBy == null) {
			searchURL += "&" + "order-by" + "=" + "%7Blast-modified[DESC]%7D";
		} else {
			if (!orderBy.startsWith("{")) {
				orderBy = "{" + orderBy + "}";
			}
			String encodedOrderBy = HP_URLEncoder.encode(orderBy, "UTF-8");
			encodedOrderBy = encodedOrderBy.replaceAll("\\+", "%20");
			searchURL += "&" + "order-by" + "=" + encodedOrderBy;
		}
		return(searchURL);
	}

	private String getEntityContext(Type entityType) {
		String entityContext;
		switch (entityType) {
		case REQUIREMENTS:
			entityContext = "requirements";
			break;
		case TEST_INSTANCES:
			entityContext = "test-instances";
			break;
		case TEST_PLANS:
			entityContext = "test-folders";
			break;
		case TEST_CASES:
			entityContext = "tests";
			break;
		case TEST_SETS:
			entityContext = "test-sets";
			break;
		case TEST_RUNS:
			entityContext = "runs";
			break;
		case DEFECTS:
			entityContext = "defects";
			break;
		default:
			return null;
		}
		return(entityContext);
	}
}
