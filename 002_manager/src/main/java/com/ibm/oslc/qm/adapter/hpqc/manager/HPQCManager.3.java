package com.ibm.oslc.qm.adapter.hpqc.manager;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashSet;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientRuntimeException;

/**
 * <p>
 * Principal access class for all interactions to the HP QC endpoint via its REST API.
 * </p>
 * 
 */
public class HPQCManager implements IHPConstants
{
	public enum Type {
		REQUIREMENTS("requirements"), //$NON-NLS-1$
		TEST_PLANS("test-folders"), //$NON-NLS-1$
		TEST_CASES("tests"), //$NON-NLS-1$
		TEST_SETS("test-sets"), //$NON-NLS-1$
		TEST_INSTANCES("test-instances"), //$NON-NLS-1$
		TEST_RUNS("runs"), //$NON-NLS-1$
		DEFECTS("defects"); //$NON-NLS-1$

		/** singular entity type name */
		public final String type;
		/** plural collection name */
		public final String types;

		Type(String types) {
			this.types = types;
			type = types.replaceAll("s$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

    private static Logger LOGGER = Logger.getLogger(HPQCManager.class);
    
    /**
     * Session of the current user
     */
    private HPQCSession session;
    
    private HPQCClient userClient;
    
	/**
	 * Gets all attached test run steps for a given run.
	 * 
	 * @param context the project context
	 * @param id the test run id
	 * @return HPEntities containing the run steps or an empty list if none
	 * @throws RESTException
	 */
	public HPEntities getRunStepsForTestRun(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRunStepsForTestRun(" + context + ", " + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String runStepsURL = getProjectURL(context) + "/" + Type.TEST_RUNS.types + "/" + id + "/" + "run-steps"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("run steps URL = " + runStepsURL); //$NON-NLS-1$
			}
			HPEntities runSteps = getHPEntities(runStepsURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("run steps = " + runSteps); //$NON-NLS-1$
			}
			return runSteps;
		} catch (WebApplicationException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRunStepsForTestRun(" + context + ", " + id + ") failed", ex); //$NON-NLS-1$ //$NON-NLS-2$   
			}
			return new HPEntities();
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Gets all of the test sets for a given project.
	 * 
	 * @param context the project context
	 * @return HPEntities containing the test sets or an empty list if none
	 * @throws RESTException
	 */
	public HPEntities getAllTestSets(ProjectContext context) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAllTestSets(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String testSetFoldersURL = getProjectURL(context) + '/' + Type.TEST_SETS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testSetFoldersURL); //$NON-NLS-1$
			}
			HPQCRequest request = userClient.newGetRequest(testSetFoldersURL);
			HPQCResponse response = userClient.doResourceRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			HPEntities testSetFolders = response.getEntity(HPEntities.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test sets = " + testSetFolders); //$NON-NLS-1$
			}
			return testSetFolders;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Get all test runs for the current user in the given context.
	 *
	 * @param context the project context
	 * @return HPEntities a list of test runs criteria by which the returned test runs must match, or an empty list
	 *  if none are owned by the current user
	 * @throws RESTException 
	 * @throws UnsupportedEncodingException if for some reason the user name cannot be URL-encoded/
	 */
	public HPEntities getMyTestRuns(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getMyTestRuns(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String query = "owner[" + session.getEncodedUser() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			HPEntities testRuns = query(context, query, Type.TEST_RUNS, 25);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test runs = " + testRuns); //$NON-NLS-1$
			}
			return testRuns;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Run") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Get all recent test sets.
	 *
	 * @param context the project context
	 * @param pageSize number of entities to return
	 * @return HPEntities a list of recently changed test sets
	 * @throws RESTException 
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getRecentTestSets(ProjectContext context, int pageSize) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRecentTestSets(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			HPEntities testSets = query(context, null, Type.TEST_SETS, pageSize);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test sets = " + testSets); //$NON-NLS-1$
			}
			return testSets;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Gets all test runs for a given project.
	 * 
	 * @param context the project context
	 * @param startIndex zero-based index of first entity to return
	 * @param pageSize maximum number of entities to return
	 * @return HPEntities a list of test runs criteria by which the returned test runs must match, or an empty list
	 *  if none match
	 * @throws RESTException 
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getRecentTestRuns(ProjectContext context, int startIndex, int pageSize) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRecentTestRuns(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			QueryParameters p = new QueryParameters();
			p.setStartIndex(startIndex);
			p.setPageSize(pageSize);
			HPEntities testRuns = query(context, Type.TEST_RUNS, p);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test runs = " + testRuns); //$NON-NLS-1$
			}
			return testRuns;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Run") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPEntity getRequirementFolder(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementFolder(" + context + "," + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String entityURL = getProjectURL(context) + "/" + Type.REQUIREMENTS.types + "/" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HPEntity requirementFolder = getHPEntity(entityURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement folder = " + requirementFolder); //$NON-NLS-1$
			}
			requirementFolder.setUrl(entityURL);
			requirementFolder.setContext(context);
			return requirementFolder;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, id, "Requirement") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPEntity getTestSetByID(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAllTestSets(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String testSetURL = getProjectURL(context) + '/' + Type.TEST_SETS.types + '/' + id;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testSetURL); //$NON-NLS-1$
			}
			HPEntity testSet = getHPEntity(testSetURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test set = " + testSet); //$NON-NLS-1$
			}
			return testSet;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, id, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPEntity getTestFolder(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestFolder(" + context + "," + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String entityURL = getProjectURL(context) + "/" + Type.TEST_PLANS.types + "/" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HPEntity testFolder = getHPEntity(entityURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test folder = " + testFolder); //$NON-NLS-1$
			}
			testFolder.setUrl(entityURL);
			testFolder.setContext(context);
			return testFolder;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format("Failed to get test folder {1} for project {0}", context, id) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
	
	public String createTest(ProjectContext context, HPEntity entity) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createTest(" + context + ", " + entity + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			entity.setType("test"); //$NON-NLS-1$

			// Truncate the name field
			HPField nameField = entity.getField("name"); //$NON-NLS-1$
			nameField.setValue(truncateFieldValue(nameField.getValue()));
			
			String testsURL = getProjectURL(context) + '/' + Type.TEST_CASES.types; 
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testsURL); //$NON-NLS-1$
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity)); //$NON-NLS-1$
				} catch (JAXBException e) {
					LOGGER.error(e);
				}
			}
			HPQCRequest request = userClient.newPostRequest(testsURL, entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode()); //$NON-NLS-1$
			}
			if (response.getStatusCode() == 201) {
				String testURL = (String) response.getHeaders().getFirst("location"); //$NON-NLS-1$
				ret = testURL.substring(testURL.lastIndexOf("/") + 1); //$NON-NLS-1$
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret); //$NON-NLS-1$
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorCreatingEntity"), context, "Test Case") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPLinks getLinksForPlan(ProjectContext context, String planID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.TEST_PLANS.types + "/" + planID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HPLinks getLinksForTest(ProjectContext context, String testID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.TEST_CASES.types + "/" + testID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HPLinks getLinksForTestRun(ProjectContext context, String testRunID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.TEST_RUNS.types + "/" + testRunID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HPLinks getLinksForDefect(ProjectContext context, String defectID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.DEFECTS.types + "/" + defectID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Gets all of the HP links attached to a given entity.
	 * 
	 * @param entity the entity
	 * @return the links
	 * @throws RESTException
	 * @throws JAXBException
	 */
	public HPLinks getOSLCLinks(HPEntity entity) throws RESTException, JAXBException {
		return getOSLCLinks(entity.getUrl());
	}
	
	/**
	 * Gets all of the HP links attached to a given entity.
	 * 
	 * @param entityURL the entity URL
	 * @return the links
	 * @throws RESTException
	 * @throws JAXBException
	 */
	private HPLinks getOSLCLinks(String entityURL) throws RESTException, JAXBException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getOSLCLinks(" + entityURL + ", " + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			String attachmentURL = entityURL + '/' + "attachments" + "/" + "oslclinks.xml"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HPQCRequest request = userClient.newGetRequest(attachmentURL);
			request.accept("application/octet-stream"); //$NON-NLS-1$
			HPQCResponse response = userClient.doResourceRequest(request);
			HPLinks ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode()); //$NON-NLS-1$
			}
			if (response.getStatusCode() == 200) {
				String in = response.getEntity(String.class);
				ret = deserializePojo(in,  HPLinks.class);
				return ret;
			} 

			if (LOGGER.isDebugEnabled()) {
				String resp = response.getEntity(String.class);
				LOGGER.debug(resp);
			}
			return new HPLinks();

		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToLoadAttachment"), entityURL) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public void updateLinksForPlan(ProjectContext context, String planID, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.TEST_PLANS.types + "/" + planID, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLinksForTest(ProjectContext context, String testID, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.TEST_CASES.types + "/" + testID, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLinksForTestRun(ProjectContext context, String testRunID, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.TEST_RUNS.types + "/" + testRunID, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLinksForDefect(ProjectContext context, String defectId, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.DEFECTS.types + "/" + defectId, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Populates the OSLC links attachment of the entity, replacing any previous links.
	 * URL attachments are created for new links and stale ones are deleted. The
	 * description of the links attachment is set to an HTML list of the links.
	 * 
	 * @param entity the entity
	 * @param links the OSLC links to add to the entity 
	 */
	public void updateOSLCLinks(HPEntity entity, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(entity.getUrl(), links);
	}
	
	/**
	 * Populates the OSLC links attachment of the entity, replacing any previous links.
	 * URL attachments are created for new links and stale ones are deleted. The
	 * description of the links attachment is set to an HTML list of the links.
	 * 
	 * @param entityURL the URL of the entity
	 * @param links the OSLC links to add to the entity 
	 */
	private void updateOSLCLinks(String entityURL, HPLinks links)
			throws RESTException, JAXBException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateOSLCLinks(" + entityURL + ", " + links + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// begin critical section
			prepareUpdate(entityURL);
			
	        // save the URL links created, so that old obsolete ones can be deleted after updating the links
			HashSet<String> currentURLAttachments = new HashSet<String>();
			
			// for each link, create a resource URL attachment
			for (HPLink link : links.getLinks()) {
				String urlAttachment = link.getUrlAttachment();
				if (urlAttachment == null) {
					try {
						urlAttachment = createURLAttachmentInternal(entityURL, link);
						link.setUrlAttachment(urlAttachment);
					} catch (Exception e) {
						String message = MessageFormat.format(Messages.getString("HPQCManager.CouldNotCreateURLAttachment"),  //$NON-NLS-1$
							link.getLabel(), entityURL);
						if (e.getMessage() != null) {
							message += " " + e.getMessage(); //$NON-NLS-1$
						}
						LOGGER.warn(message, e);				
					}
				}
				currentURLAttachments.add(urlAttachment);
			}
			
			String linksXML = serializePojo(links);	
			
			LOGGER.debug("Checking for existence of links file attachment"); //$NON-NLS-1$
			URI attachmentsURI = UriBuilder.fromPath(entityURL).
					segment("attachments"). //$NON-NLS-1$
					build();
			URI attachmentURI = UriBuilder.fromUri(attachmentsURI).
					segment("oslclinks.xml"). //$NON-NLS-1$
					build();
			HPQCRequest request = userClient.newGetRequest(attachmentURI.toString()); 
			HPQCResponse response = userClient.doRequest(request);
			
			// check if there is an existing attachment file
			if (response.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
				// no existing attachment, create a new one
				LOGGER.debug("Updating links to a new links attachment file"); //$NON-NLS-1$
				HPQCRequest attachmentRequest = userClient.newPostRequestNoCT(attachmentsURI.toString(), linksXML);
				attachmentRequest.contentType("application/octet-stream"); //$NON-NLS-1$
				attachmentRequest.setHeader("Slug", "oslclinks.xml"); //$NON-NLS-1$ //$NON-NLS-2$
				HPQCResponse attachmentResponse = userClient.doRequest(attachmentRequest);
				if (attachmentResponse.getStatusCode() == 201) {
					String attachmentURL = (String) attachmentResponse.getHeaders().getFirst("location"); //$NON-NLS-1$
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("location = " + attachmentURL); //$NON-NLS-1$
					}
				} 
				else {
					// undo the links attachments creation
					undoUpdate(entityURL);

					handleClientResponseException(attachmentResponse);
				}
			}
			else {
				// delete the URL attachments of the old links that are not in the new set
				try {
					HPLinks old = getOSLCLinks(entityURL);
					for (HPLink l : old.getLinks()) {
						String urlAttachment = l.getUrlAttachment();
						if (urlAttachment != null && !currentURLAttachments.contains(urlAttachment)) {
							LOGGER.debug("Discarding stale attachment link " + urlAttachment.toString()); //$NON-NLS-1$
							HPQCRequest delRequest = userClient.newDeleteRequest(urlAttachment); 
							HPQCResponse delResponse = userClient.doRequest(delRequest);
							if (delResponse.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
								String template = Messages.getString("HPQCManager.CouldNotDeleteURLAttachment"); //$NON-NLS-1$
								String message = MessageFormat.format(template, urlAttachment);
								LOGGER.warn(message);
							}
						}
					}
				} catch (Exception e) {
					String template = Messages.getString("HPQCManager.ProblemReadingOldLinks");
					String message = MessageFormat.format(template, entityURL);
					LOGGER.warn(message, e);
				}

				// update the links file
				LOGGER.debug("Updating links to existing links attachment file");
				HPQCRequest linksRequest = userClient.newPutRequestNoCT(attachmentURI.toString(), linksXML);
				linksRequest.contentType("application/octet-stream"); //$NON-NLS-1$
				HPQCResponse attachmentResponse = userClient.doRequest(linksRequest);
				if (attachmentResponse.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
					undoUpdate(entityURL);
					
					handleClientResponseException(attachmentResponse);
				}
			}
			
			// update the description of the linkes file as an HTML link list
			HPEntity attachmentEntity = new HPEntity();
			HPFields attachmentFields = new HPFields();
			attachmentEntity.setFields(attachmentFields);
			HPField descField = new HPField();
			descField.setName("description"); //$NON-NLS-1$
			descField.setValue(links.toHTML());
			attachmentFields.getFields().add(descField);
			LOGGER.debug("Updating links attachment description");
			HPQCRequest descRequest = userClient.newPutRequest(attachmentURI.toString(), attachmentEntity);
			userClient.doRequest(descRequest);

			finalizeUpdate(entityURL);
			// end critical section
		} catch (ClientRuntimeException e) {
			undoUpdate(entityURL);			
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToCreateAttachmentForEntity"), entityURL) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$				
        } catch (RuntimeException e) {
        	undoUpdate(entityURL);			
        	throw e;
		}
	}

	/**
	 * Creates a URL attachment for the given entity identified by its URL. The name of the
	 * attachment is the same as 'name' with a '.url' suffix. It is stored as an 
	 * 'application/octet-stream' binary file.
	 *
	 * @param entityURL the entity URL
	 * @param name the name to use for the shortcut file in the attachment directory
	 * @param url the URL to use for the attachment (registered in the HPQC repository)
	 * @param description the description of the attachment
	 * @return the attachment URL or null if there is no attachment entity URL in the response
	 * @throws RESTException
	 */
	public String createURLAttachment(String entityURL, String name, String url, String description) throws RESTException {
		// begin critical section
		prepareUpdate(entityURL);

		try {
			String location = createURLAttachmentInternal(entityURL, name, url, description);

			finalizeUpdate(entityURL);
			return location;
			// end critical section

		} catch (RESTException e) {
			undoUpdate(entityURL);			
			throw e;				
		} catch (RuntimeException e) {
			undoUpdate(entityURL);			
			throw e;
		}
	}
	
	/**
	 * Creates a URL attachment for the given entity identified by its URL from the
	 * given HP URL link. The name of the attachment is the same as the type of the
	 * HP link with a '.url' suffix. It is stored as an 'application/octet-stream' binary file.
	 *
	 * @param entityURL the entity URL
	 * @param link the HP link to use for creating the URL attachment
	 * @return the attachment URL or null if there is no attachment entity URL in the response
	 * @throws RESTException
	 */
	private String createURLAttachmentInternal(String entityURL, HPLink link) throws RESTException {
		String name = link.getType();
		String url = link.getResource();
		String label = link.getLabel();
		if (label == null) {
			label = link.getResource();
		}
		String description = "[" + link.getType() + "] " + label;  //$NON-NLS-1$//$NON-NLS-2
		return createURLAttachmentInternal(entityURL, name, url, description);
	}

	/**
	 * Creates a URL attachment for the given entity identified by its URL as a new attachment
	 * (in the 'attachments' sub-collection). The name of the attachment is the same as 'name'
	 * with a '.url' suffix. It is stored as an 'application/octet-stream' binary file.
	 *
	 * @param entityURL the entity URL
	 * @param name the name to use for the shortcut file in the attachment directory
	 * @param url the URL to use for the attachment (registered in the HPQC repository)
	 * @param description the description of the attachment
	 * @return the attachment URL or null if there is no attachment entity URL in the response
	 * @throws RESTException
	 */
	private String createURLAttachmentInternal(String entityURL, String name, String url, String description) throws RESTException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createURLAttachmentInternal(" + entityURL + ", " + name + ", " + url + ", " + description + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		try {
			URI attachmentURI = UriBuilder.fromPath(entityURL).
					segment("attachments"). //$NON-NLS-1$
					build();

			String linkName = name + ".url";  //$NON-NLS-1$
			String content = "[InternetShortcut]\r\nURL=" + url; //$NON-NLS-1$
			LOGGER.debug("Attaching URL shortcut to " + attachmentURI.toString()); //$NON-NLS-1$
			HPQCRequest request = userClient.newPostRequest(attachmentURI.toString(), content); 
			request.contentType("application/octet-stream"); //$NON-NLS-1$
			request.setHeader("Slug", linkName); //$NON-NLS-1$
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (response.getStatusCode() == 201) {
				ret = (String) response.getHeaders().getFirst("location"); //$NON-NLS-1$
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret); //$NON-NLS-1$
				}
			} else {
				handleClientResponseException(response);
			}


			// set the attachment description
			HPEntity attachmentEntity = new HPEntity();
			HPFields attachmentFields = new HPFields();
			attachmentEntity.setFields(attachmentFields);
			HPField descField = new HPField();
			descField.setName("description"); //$NON-NLS-1$
			descField.setValue(description);
			attachmentFields.getFields().add(descField);

			LOGGER.debug("Updating the attachment description " + ret); //$NON-NLS-1$
			HPQCRequest descRequest = userClient.newPutRequest(ret, attachmentEntity);
			userClient.doRequest(descRequest);

			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToCreateAttachmentForEntity"), entityURL) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$				
		}
	}

}
