package com.ibm.oslc.qm.adapter.hpqc.manager;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorite;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorites;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLockStatus;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPQCRestException;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.LockingException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;

public class HPQCManager implements IHPConstants {
	public static enum Type {
		REQUIREMENTS("requirements"), TEST_PLANS("test-folders"), TEST_CASES(
				"tests"), TEST_SETS("test-sets"), TEST_INSTANCES(
				"test-instances"), TEST_RUNS("runs"), DEFECTS("defects");

		public final String type;

		public final String types;

		private Type(final String types) {
			this.types = types;
			this.type = types.replaceAll("s$", "");
		}

	};

	private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

	private static String REQUIREMENTS_FOLDER_NAME = "Rational Requirements Composer";

	private HPQCClient userClient;

	private static HPServerProperties serverProperties;

	public String createTestFolder(ProjectContext context, HPEntity entity)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createTestFolder(" + context + ", " + entity
						+ ")");
			}
			entity.setType("test-folder");
			String testFoldersURL = getProjectURL(context) + '/'
					+ Type.TEST_PLANS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testFoldersURL);
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity));
				} catch (JAXBException e) {
					// if we can't serialize the entity just print the error
					LOGGER.error(e);
				}
			}

			HPQCRequest request = userClient.newPostRequest(testFoldersURL,
					entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				String location = response.getHeaders().getFirst("location");
				ret = location.substring(location.lastIndexOf("/") + 1);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorCreatingEntity"),
					context, "Test Folder")
					+ " " + e.getMessage(), e);
		}
	}

	public void deleteDefect(ProjectContext context, String defectID)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("deleteDefect(" + context + ", "
						+ defectID + ")");
			}
			String entityURL = getProjectURL(context) + "/"
					+ Type.DEFECTS.types + "/" + defectID;
			HPQCRequest request = userClient.newDeleteRequest(entityURL);

			HPQCResponse response = userClient.doRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorDeletingEntity"),
					context, defectID, "Defect")
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * tries to find the folder which represents RRC Requirement projects at the
	 * domain/project level. If the folder doesn't exist it is created
	 * 
	 * @param pContext
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws RESTException
	 */
	@Deprecated
	public HPEntity getRequirementCollectionsFolder(ProjectContext pContext)
			throws UnsupportedEncodingException, RESTException {
		String query = "name[" + REQUIREMENTS_FOLDER_NAME + "]";

		HPEntities entities = query(pContext, query, Type.REQUIREMENTS, 1);

		List<HPEntity> eList = entities.getEntities();
		if (eList.size() == 0) {// need to create the folder
			String requirementId = createRequirementsFolder(pContext);
			HPEntity requirments = getRequirement(pContext, requirementId);
			eList.add(requirments);
		}
		HPEntity entity = eList.get(0);
		return entity;
	}

	/**
	 * Creates a collections folder for RRC Requirement projects
	 * 
	 * @param pContext
	 *            project context
	 * @return id of the created entity
	 * @throws RESTException
	 */
	@Deprecated
	private String createRequirementsFolder(ProjectContext pContext)
			throws RESTException {
		HPEntity newRequirment = new HPEntity();

		HPFields fields = newRequirment.getFields();

		HPField typeIdField = new HPField();
		typeIdField.setName("type-id");
		typeIdField.setValue("1");
		fields.getFields().add(typeIdField);

		HPField parentField = new HPField();
		parentField.setName("parent-id");
		parentField.setValue("0");
		fields.getFields().add(parentField);

		HPField descriptionField = new HPField();
		descriptionField.setName("req-comment");
		descriptionField
				.setValue("Proxy Requirements from Rational Requirements Composer");
		fields.getFields().add(descriptionField);

		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(REQUIREMENTS_FOLDER_NAME);
		fields.getFields().add(nameField);

		String requirmentURL = createRequirement(pContext, newRequirment);
		return requirmentURL;
	}

	/**
	 * 
	 * @param context
	 * @param parentId
	 * @param folderName
	 * @param description
	 * @return
	 * @throws RESTException
	 */
	public String createRequirementFolder(ProjectContext context,
			String parentId, String folderName, String description)
			throws RESTException {
		HPEntity entity = new HPEntity();
		HPFields fields = new HPFields();
		entity.setFields(fields);

		HPField typeIdField = new HPField();
		typeIdField.setName("type-id");
		typeIdField.setValue("1");
		fields.getFields().add(typeIdField);

		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(folderName);
		fields.getFields().add(nameField);

		HPField parentField = new HPField();
		parentField.setName("parent-id");
		parentField.setValue(parentId);
		fields.getFields().add(parentField);

		HPField descriptionField = new HPField();
		if(serverProperties.getVersion().equals(HPServerProperties.Version.V11_5)) {
			descriptionField.setName("description");
		}
		else {
			descriptionField.setName("req-comment");
		}
		descriptionField.setValue(description);
		fields.getFields().add(descriptionField);

		String folderURL = createRequirement(context, entity);
		return folderURL;
	}

	public HPEntity getHPEntity(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntity(" + URL + ")");
		}

		HPEntity entity = doGetGenericType(URL, HPEntity.class);
		entity.setContext(getProjectContext(URL));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entity = " + entity);
		}
		return entity;

	}

	public HPEntities getHPEntities(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntities(" + URL + ")");
		}

		HPEntities entities = doGetGenericType(URL, HPEntities.class);
		if ((entities.getTotalEntities() < entities.getTotalResults())
				&& (URL.indexOf("page-size") == -1)) {
			// fetch the remaining results page by page
			int remaining = entities.getTotalResults()
					- entities.getTotalEntities();
			int pageSize = entities.getTotalEntities();
			int startIndex = pageSize + 1;
			while (remaining > 0) {
				String pagedParam = "page-size=" + pageSize + "&start-index="
						+ startIndex;
				String pagedURL = null;
				if (URL.indexOf("?") == -1) {
					pagedURL = URL + "?" + pagedParam;
				} else {
					pagedURL = URL + "&" + pagedParam;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("getEntities(" + pagedURL + ")");
				}
				HPEntities pagedEntities = doGetGenericType(pagedURL,
						HPEntities.class);
				entities.addEntities(pagedEntities);
				remaining -= pageSize;
				startIndex += pageSize;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entities = " + entities);
		}
		return entities;

	}

	private HPFavorites getHPFavorites(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntities(" + URL + ")");
		}

		HPFavorites favorites = doGetGenericType(URL, HPFavorites.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entities = " + favorites);
		}
		return favorites;
	}

	private HPFavorite getHPFavorite(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntities(" + URL + ")");
		}

		HPFavorite favorite = doGetGenericType(URL, HPFavorite.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entities = " + favorite);
		}
		return favorite;
	}

	private <ClassType> ClassType doGetGenericType(String URL,
			Class<ClassType> entityClass) {
		HPQCRequest request = userClient.newGetRequest(URL);
		HPQCResponse response = userClient.doResourceRequest(request);

		if (response.getStatusCode() != 200) {
			handleClientResponseException(response);

		}
		ClassType entity = response.getEntity(entityClass);

		return entity;
	}

	public String createRequirement(ProjectContext context, HPEntity entity)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createRequirement(" + context + ", " + entity
						+ ")");
			}

			entity.setType("requirement");
			HPField nameField = entity.getField("name");
			nameField.setValue(truncateFieldValue(nameField.getValue()));

			String requirmentsCollectionURL = getProjectURL(context) + '/'
					+ Type.REQUIREMENTS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement collection URL = "
						+ requirmentsCollectionURL);
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity));
				} catch (JAXBException e) {
					// if we can't serialize the entity just print the error
					LOGGER.error(e);
				}
			}

			HPQCRequest request = userClient.newPostRequest(
					requirmentsCollectionURL, entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				String location = response.getHeaders().getFirst("location");
				ret = location.substring(location.lastIndexOf("/") + 1);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorCreatingEntity"),
					context, "Requirement")
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * Update Title and Rich Content are supported
	 * @throws RESTException 
	 */
	public void updateRequirement(ProjectContext context, String id,
			String title, String richContent) throws RESTException {
		HPEntity entity = new HPEntity();
		entity.setType("requirement");
		List<HPField>fields = entity.getFields().getFields();
		HPField titleField = new HPField();	
		titleField.setName("name");
		titleField.setValue(title);
		fields.add(titleField);
		
		HPField richContentField = new HPField();
		richContentField.setName("req-rich-content");
		richContentField.setValue(richContent);
		fields.add(richContentField);
		
		entity.setUrl(getProjectURL(context)+'/'+Type.REQUIREMENTS.types+'/'+id);
		
		try{
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateRequirement(" + entity.getUrl() + ", " + entity
						+ ")");
			}
			updateEntity(entity);
		}
		catch(ClientRuntimeException e){
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"),
					entity)+ " " + e.getMessage(), e);
		}
	}
	
	/**
	 * Update Title and Description are supported
	 * @throws RESTException 
	 */
	public void updateTestCase(ProjectContext context, String id,
			String title, String description) throws RESTException {
		HPEntity entity = new HPEntity();
		entity.setType("test");
		List<HPField>fields = entity.getFields().getFields();
		HPField titleField = new HPField();	
		titleField.setName("name");
		titleField.setValue(title);
		fields.add(titleField);
		
		HPField descriptionField = new HPField();
		descriptionField.setName("description");
		descriptionField.setValue(description);
		fields.add(descriptionField);
		
		entity.setUrl(getProjectURL(context)+'/'+Type.TEST_CASES.types+'/'+id);
		
		try{
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateTestCase(" + entity.getUrl() + ", " + entity
						+ ")");
			}
			updateEntity(entity);
		}
		catch(ClientRuntimeException e){
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"),
					entity)+ " " + e.getMessage(), e);
		}
	}

	public String createDefect(ProjectContext context, HPEntity entity)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createDefect(" + context + ", " + entity + ")");
			}
			entity.setType("defect");
			String defectCollectionURL = getProjectURL(context) + '/'
					+ Type.DEFECTS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("defect collection url is = " + defectCollectionURL);
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity));
				} catch (JAXBException e) {
					// if we can't serialize the entity just print the error
					LOGGER.error(e);
				}
			}
			HPQCRequest request = userClient.newPostRequest(defectCollectionURL,
					entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				String location = response.getHeaders().getFirst("location");
				ret = location.substring(location.lastIndexOf("/") + 1);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorCreatingEntity"),
					context, "Defect")
					+ " " + e.getMessage(), e);
		}
	}

	public String createDefectLink(ProjectContext context, String defectID,
			HPDefectLink defectLink) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createDefectLink(" + context + ", " + defectID
						+ ", " + defectLink + ")");
			}
			String defectURL = getProjectURL(context) + "/"
					+ Type.DEFECTS.types + "/" + defectID;
			String defectCollectionURL = defectURL + '/'
					+ Type.DEFECTS.type + "-links";
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("defect link collection url is = " + defectCollectionURL);
			}
			HPQCRequest request = userClient.newPostRequest(defectCollectionURL,
					defectLink);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				ret = response.getHeaders().getFirst("location");
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToCreateDefectLink"),
					context, defectID)
					+ " " + e.getMessage(), e);
		}
	}

	private static WebApplicationException createExceptionForClientResponse(
			final ClientResponse response) {

		int code = response.getStatusCode();
		String message = response.getMessage();

		String body = response.getEntity(String.class);

		String responseMessage = code + ": " + message + "\n\n" + body;
		Response res = Response.status(code).entity(responseMessage).build();
		WebApplicationException ret = new WebApplicationException(res);
		return ret;
	}

	private static WebApplicationException toWebApplicationException(
			final HPQCRestException restException) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("HP ALM Exception ID: " + restException.getId());
			LOGGER.debug("Exception Title: " + restException.getTitle());
			LOGGER.debug("Stack: " + restException.getStack());
			LOGGER.debug("Properties: " + restException.getProperties());
		}

		String message = restException.getTitle();
		String stack = restException.getStack();
		if (stack != null) {
			try {
				int beginIndex = stack.indexOf(": ");
				int endIndex = stack.indexOf("\r\n");
				if (endIndex == -1) {
					endIndex = stack.indexOf("\n");
				}
				if ((beginIndex != -1) && (endIndex != -1)) {
					String stackTitle = stack.substring(beginIndex + 2,
							endIndex);
					if (!stackTitle.equals(message)) {
						if (message.endsWith(".")) {
							message = message + " " + stackTitle;
						} else {
							message = message + ": " + stackTitle;
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}

		if ("qccore.entity-not-found".equals(restException.getId())) {
			Response res = Response.status(Response.Status.NOT_FOUND)
					.entity(message).build();
			return new WebApplicationException(res);
		} else if ("qccore.operation-forbidden".equals(restException.getId())) {
			Response res = Response.status(Response.Status.FORBIDDEN)
					.entity(message).build();
			return new WebApplicationException(res);
		}
		// treat as 409 conflict
		Response res = Response.status(Response.Status.CONFLICT)
				.entity(message).build();
		return new WebApplicationException(res);
	}

	public void updateTestFolder(HPEntity entity) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateTestFolder("
						+ entity.getUrl() + ", " + entity + ")");
			}
			entity.setType("test-folder");
			updateEntity(entity);
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"), entity)+ " " + e.getMessage(), e);
		}
	}

	public void updateTest(HPEntity entity) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateTest("
						+ entity.getUrl() + ", " + entity + ")");
			}
			entity.setType("test");
			updateEntity(entity);
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"), entity)+ " " + e.getMessage(), e);
		}
	}

	public void updateEntity(HPEntity entity) throws RESTException {
		LOGGER.debug("Updating entity " + entity.getUrl());
		prepareUpdate(entity.getUrl());
		HPQCRequest request = userClient.newPutRequest(entity.getUrl(), entity);
		HPQCResponse response = userClient.doRequest(request);
		if (response.getStatusCode() != 200) {
			undoUpdate(entity.getUrl());
			handleClientResponseException(response);
		}
		finalizeUpdate(entity.getUrl());
	}

	void lockEntity(URI entityURI) throws LockingException {
		HPLockStatus.Status lockStatus = getLockStatus(entityURI.toString());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Current lock status " + lockStatus);
		}
		LOGGER.debug("Locking entity " + entityURI.toString());
		if (lockStatus.equals(HPLockStatus.Status.LOCKED_BY_OTHER)) {
			throw new LockingException(
					Messages.getString("HPQCManager.VCLockedByOther"),
					lockStatus);
		}
		if (lockStatus.equals(HPLockStatus.Status.LOCKED_BY_ME)) {
			return;
		}
		if (lockStatus.equals(HPLockStatus.Status.UNLOCKED)) {
			URI lockURI = UriBuilder.fromUri(entityURI).segment(
					new String[] { "lock" }).build(new Object[0]);
			HPQCRequest request = userClient.newPostRequestNoCT(lockURI
					.toString(), "");
			HPQCResponse response = userClient.doRequest(request);
			if (LOGGER.isDebugEnabled()) {
				lockStatus = getLockStatus(entityURI.toString());
				LOGGER.debug("Current lock status " + lockStatus);
			}
			if ((response.getStatusCode() != 201)
					&& (response.getStatusCode() != 200)) {
				try {
					handleClientResponseException(response);
				} catch (Exception e) {
					throw new LockingException(e);
				}
			}
			return;
		}
		throw new LockingException(MessageFormat.format(Messages
				.getString("HPQCManager.VCUnknownLockStatus"), new Object[] {
				lockStatus.getValue() }), lockStatus);
	}
}
