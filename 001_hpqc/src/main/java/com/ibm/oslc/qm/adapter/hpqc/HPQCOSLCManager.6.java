package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPChildLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomain;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProject;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.bind.JAXBException;
import org.apache.log4j.Logger;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants{
	
	private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
	private String baseURL;
	private HPQCSession session;
	private HPQCManager manager;
		
	public List<ChangeRequest> toChangeRequests(ProjectContext context, HPEntities entities) throws URISyntaxException, IOException,
			RESTException {
		List<ChangeRequest> defects = new ArrayList<ChangeRequest>();
		Mapping mapping = getChangeRequestMapping(context);
		for (HPEntity entity : entities.getEntities()) {
			try {
				ChangeRequest defect = toChangeRequest(context, entity, mapping);
				defects.add(defect);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(
						Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			} 
		}
		return defects;
	}

	public void createDefectTestLink(String cmDefectURL, String label, String hpURL) throws RESTException, UnsupportedEncodingException, URISyntaxException {
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("createDefectTestLink(" + cmDefectURL + ", " + label + ", " + hpURL + ")");
		}
		
		//Extract domain, project and testCaseId from hpUrl
		//e.g. .../qcbin/rest/domains/DEFAULT/projects/<project>/testCases/10
		String testId = Utils.getLastPathSegment(hpURL);
		int index = hpURL.lastIndexOf("/testCases");
		String striped = hpURL.substring(0, index);
		String projectName = Utils.getLastPathSegment(striped);
		index = striped.lastIndexOf("/projects");
		striped = striped.substring(0, index);
		String domainName = Utils.getLastPathSegment(striped);
		
		HPEntity defect = initDefectForCreate(label, cmDefectURL);
		
		ProjectContext context = getCaseProjectContext(domainName, projectName);
		String defectID = manager.createDefect(context, defect);
		defect = manager.getDefect(context, defectID);
			
		//Link the defect to the test case
		HPDefectLink defectLink = new HPDefectLink();
		defectLink.setComment("This was created by testCreateDefectLink()");
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		String creationTime = format.format(now);
		defectLink.setCreationTime(creationTime);
		HPField defectField = defect.getField("id");
		int defectId = Integer.parseInt(defectField.getValue());
		defectLink.setFirstEndPointId(defectId);
		defectLink.setOwner(session.getUser());
		int testIdInt = Integer.parseInt(testId);
		defectLink.setSecondEndPointId(testIdInt);
		defectLink.setSecondEndPointType("test");
		manager.createDefectLink(context, defectID, defectLink);
		
	}

	private HPEntity initDefectForCreate(String name, String description) {
		HPEntity newDefect = new HPEntity();
		HPFields fields = newDefect.getFields();
		
		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(name);
		fields.getFields().add(nameField);
		
		HPField descriptionField = new HPField();
		descriptionField.setName("description");
		descriptionField.setValue(description);
		fields.getFields().add(descriptionField);
		
		HPField detectedByField = new HPField();
		detectedByField.setName("detected-by");
		detectedByField.setValue(session.getUser());
		fields.getFields().add(detectedByField);
		
		//Creation time is now
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		String creationTime = format.format(now);
		HPField creationTimeField = new HPField();
		creationTimeField.setName("creation-time");
		creationTimeField.setValue(creationTime);
		fields.getFields().add(creationTimeField);
		
		HPField severityField = new HPField();
		severityField.setName("severity");
		severityField.setValue("2-Medium");
		fields.getFields().add(severityField);
		
		
		return newDefect;
	}
	
	private Domain toDomain(HPDomain entity) throws URISyntaxException {
		String URL = baseURL + "domains" + '/' + entity.getName();
		URI uri = new URI(URL);
		Domain domain = new Domain(uri);
		domain.setIdentifier(entity.getName());
		domain.setTitle(entity.getName());
		if (entity.getProjects() != null) {
			List<HPProject> projectEntities = entity.getProjects().getProjects();
			for (HPProject projectEntity : projectEntities) {
				Project p = toProject(domain.getTitle(), projectEntity);
				domain.getProjects().add(p);
			}
		}
		return domain;
	}
	
	public void createRequirementCollectionLinks(ProjectContext context,
			String planID, List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createRequirementCollectionLinks(" + context
					+ ", " + planID + ", " + links + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForPlan(context, planID);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					exists = true;
					break;
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForPlan(context, planID, existingLinks);
	}

	public void removeRequirementCollectionLink(ProjectContext context,
			String testPlanID, HPLink toDelete) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testPlanID + ", " + toDelete + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForPlan(context, testPlanID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			String deleteRef = toDelete.getResource();

			if (deleteRef.equals(existingRef)) {
				existingList.remove(existingLink);
				manager.updateLinksForPlan(context, testPlanID, existingLinks);
				break;
			}
		}
		
	}

	public void removeRequirementLink(ProjectContext context, String testCaseID,
			String requirementURI) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testCaseID + ", " + requirementURI + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			if (requirementURI.equals(existingRef)) {
				existingList.remove(existingLink);
				manager.updateLinksForTest(context, testCaseID, existingLinks);
				break;
			}
		}

	}

	public void removePlanItemLink(ProjectContext context, String testCaseID,
			String changeRequestURI) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testCaseID + ", " + changeRequestURI + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			if (changeRequestURI.equals(existingRef) && 
					"testsChangeRequest"
					.equals(existingLink.getType())) {
				existingList.remove(existingLink);
				manager.updateLinksForTest(context, testCaseID, existingLinks);
				break;
			}
		}

	}
	
	public void removeRelatedChangeRequestLink(ProjectContext context, String testCaseID,
			String changeRequestURI) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testCaseID + ", " + changeRequestURI + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			if (changeRequestURI.equals(existingRef) && 
					"relatedChangeRequest"
					.equals(existingLink.getType())) {
				existingList.remove(existingLink);
				manager.updateLinksForTest(context, testCaseID, existingLinks);
				break;
			}
		}
	}
	
	public void createTestCaseLinks(ProjectContext context, String testCaseID, 
			List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createTestsChangeRequestLink(" + context
					+ ", " + testCaseID + ", " + links + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForTest(context, testCaseID, existingLinks);
	}
	
	public void createBlockedByLinks(ProjectContext context,
			TestExecutionRecord testInstance, List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createBlockedByLinks(" + context
					+ ", " + testInstance.getIdentifier() + ", " + links + ")");
		}
		
		HPLinks testCaseLinks = manager.getLinksForTest(context, testInstance.getTestCaseID());
		HPChildLinks testInstanceLinks = testCaseLinks.getLinksForChild(testInstance.getIdentifier(), "test-instance");
		if(testInstanceLinks == null) {
			testInstanceLinks = new HPChildLinks();
			testInstanceLinks.setType("test-instance");
			testInstanceLinks.setId(testInstance.getIdentifier());
			testCaseLinks.getChildren().add(testInstanceLinks);
			
		}
		List<HPLink> instanceLinkList = testInstanceLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: instanceLinkList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				instanceLinkList.add(newLink);
			}
		}
		manager.updateLinksForTest(context, testInstance.getTestCaseID(), testCaseLinks);
	}
	
	public void removeBlockedByLink(ProjectContext context, TestExecutionRecord testInstance, HPLink toDelete) 
			throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeBlockedByLink(" + context
					+ ", " + testInstance.getIdentifier() + ", " + toDelete + ")");
		}
				
		HPLinks testCaseLinks = manager.getLinksForTest(context, testInstance.getTestCaseID());
		HPChildLinks testInstanceLinks = testCaseLinks.getLinksForChild(testInstance.getIdentifier(), "test-instance");
		if(testInstanceLinks != null) {
			List<HPLink> instanceLinkList = testInstanceLinks.getLinks();
			for (HPLink existingLink : instanceLinkList) {
				String existingRef = existingLink.getResource();
				String deleteRef = toDelete.getResource();
	
				if (deleteRef.equals(existingRef)) {
					if(toDelete.getType().equals(existingLink.getType())){
						instanceLinkList.remove(existingLink);
						manager.updateLinksForTest(context, testInstance.getTestCaseID(), testCaseLinks);
						break;
					}
				}
			}
		} else {
			LOGGER.warn(MessageFormat.format(Messages
					.getString("HPQCOSLCManager.WarnNoBlockedByLinksForTestInstance"),
					context, testInstance.getIdentifier()));
			return;
		}
	}

	public void createAffectByLinks(ProjectContext context, String testRunID, List<HPLink> links) throws RESTException, UnsupportedEncodingException,
			URISyntaxException, JAXBException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createAffectByLink(" + context
					+ ", " + testRunID + ", " + links + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForTestRun(context, testRunID);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForTestRun(context, testRunID, existingLinks);
	}
	
	public void removeAffectedByLink(ProjectContext context, String testRunId, HPLink toDelete) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeAffectedByLink(" + context
					+ ", " + testRunId + ", " + toDelete + ")");
		}

		HPLinks existingLinks = manager.getLinksForTestRun(context, testRunId);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			String deleteRef = toDelete.getResource();

			if (deleteRef.equals(existingRef)) {
				if(toDelete.getType().equals(existingLink.getType())){
					existingList.remove(existingLink);
					manager.updateLinksForTestRun(context, testRunId, existingLinks);
					break;
				}
			}
		}
		
	}
	
	public List<HPLink> getDefectLinks(ProjectContext context,
			String defectId) throws RESTException, UnsupportedEncodingException,
			URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getDefectLinks(" + context
					+ ", " + defectId + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForDefect(context, defectId);
		return existingLinks.getLinks();
		
	}
	
	public List<HPLink> getTestCaseLinks(ProjectContext context,
			String testCaseId) throws RESTException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestCaseLinks(" + context
					+ ", " + testCaseId + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseId);
		return existingLinks.getLinks();
		
	}
	
	
	public void createRelatedDefectLink(ProjectContext context,
			String defectId, List<HPLink> links) throws RESTException, UnsupportedEncodingException,
			URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createRelatedDefectLink(" + context
					+ ", " + defectId + ", " + links + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForDefect(context, defectId);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForDefect(context, defectId, existingLinks);
	}
	
	public void removeRelatedDefectLink(ProjectContext context, String defectId, HPLink toDelete) 
			throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRelatedDefectLink(" + context
					+ ", " + defectId + ", " + toDelete + ")");
		}

		HPLinks existingLinks = manager.getLinksForDefect(context, defectId);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			String deleteRef = toDelete.getResource();

			if (deleteRef.equals(existingRef)) {
				if(toDelete.getType().equals(existingLink.getType())){
					existingList.remove(existingLink);
					manager.updateLinksForDefect(context, defectId, existingLinks);
					break;
				}
			}
		}
		
	}
	
	public void createRequirementsLinks(ProjectContext context, String testCaseUri,
			List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createRequirementsLinks("
					+ testCaseUri + ", " + links + ")");
		}

		URI uri = new URI(testCaseUri);
		String id = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);

		HPLinks existingLinks = manager.getLinksForTest(context, id);
		List<HPLink> existingList = existingLinks.getLinks();
		
		for (HPLink newLink : links) {
			boolean exists = false;
			for (HPLink existingLink : existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					exists = true;
					break;
				}
			}
			if (!exists) {
				existingList.add(newLink);
			}
		}

		manager.updateLinksForTest(context, id, existingLinks);
	}

	public String getLinkLabel(CommonResource resource) {
		String identifier = resource.getIdentifier();
		String title = resource.getTitle();
		
		if (identifier != null && !"".equals(identifier)) {
			if (title != null && !"".equals(title)) {
				return identifier + ": " +title;
			}
			return identifier;			
		} 
		
		if (title != null && !"".equals(title)) {
			return title;
		}
		
		return resource.getAbout().toString();
	}
	
	
}
