package com.ibm.oslc.qm.adapter.hpqc;

import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementFieldLink;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFieldDefinition;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import javax.ws.rs.WebApplicationException;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import net.oauth.OAuthException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;
import org.eclipse.lyo.oslc4j.core.model.Link;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {

	private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
	private HPQCManager manager;
	private HPServerProperties serverProperties;

	public TestCase getTestCase(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException,
			JAXBException {
		HPEntity entity = manager.getTest(context, id);
		HPLinks links = manager.getLinksForTest(context, id);
		try {
			return toTestCase(context, entity, links, includeInternalLinks);
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()),
					e);
			return null;
		}
	}
	
	public String getTestCaseTitle(ProjectContext context, String id) throws RESTException, JAXBException{
		return manager.getTestTitle(context, id);		
	}
	
	public String getTestConfigTitle(ProjectContext context, String id) throws RESTException, JAXBException{
		return manager.getTestConfigTitle(context, id);
	}
	
	public String getTestSetTitle(ProjectContext context, String id) throws RESTException, JAXBException {
		return manager.getTestSetTitle(context, id);
	}

	public TestCase getTestCaseFromUri(String uri) throws UnsupportedEncodingException, RESTException,
			URISyntaxException, JAXBException {
		// .../some_test
		String id = Utils.getLastPathSegment(uri);
		// .../project/testCases
		int index = uri.lastIndexOf("/testCases");
		String striped = uri.substring(0, index);
		// project
		String projectName = Utils.getLastPathSegment(striped);
		index = striped.lastIndexOf("/projects");
		striped = striped.substring(0, index);

		// domain
		String domainName = Utils.getLastPathSegment(striped);
		ProjectContext context = this.getCaseProjectContext(domainName, projectName);
		return getTestCase(context, id);
	}

	public TestPlan getTestPlan(ProjectContext context, String id) throws RESTException, JAXBException {
		HPEntity entity = manager.getTestFolder(context, id);
		HPLinks links = manager.getLinksForPlan(context, id);
		try {
			return toTestPlan(context, entity, links);
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()),
					e);
			return null;
		}
	}

	public TestPlan getTestPlanFromUri(String uri) throws UnsupportedEncodingException, RESTException,
	URISyntaxException, JAXBException {
		// .../some_plan
		String id = Utils.getLastPathSegment(uri);
		// .../project/testPlans
		int index = uri.lastIndexOf("/testPlans");
		String striped = uri.substring(0, index);
		// project
		String projectName = Utils.getLastPathSegment(striped);
		index = striped.lastIndexOf("/projects");
		striped = striped.substring(0, index);

		// domain
		String domainName = Utils.getLastPathSegment(striped);
		ProjectContext context = this.getCaseProjectContext(domainName, projectName);
		return getTestPlan(context, id);
	}

	public String createTestForRequirement(RMClientManager rmClient, ProjectContext context,
			String testPlanId, Requirement req) throws RESTException, KeyManagementException, NoSuchAlgorithmException,
			IOException, OAuthException, URISyntaxException, JAXBException, PersistenceException {
		TestCase testCase = new TestCase();
		testCase.setTitle(getTestTitleForRequirement(req));
		String description = getRequirementRichContent(rmClient, req);
		testCase.setDescription("<html><body>"+description+"</body></html>");
		testCase.setParentId(testPlanId);
		return createTestCase(context, testCase);
	}

	public Requirement createRelatedRequirement(RMClientManager rmClient, ProjectContext context, String requirementFolderId,
			Requirement remoteReq) throws RESTException, KeyManagementException,
			NoSuchAlgorithmException, IOException, OAuthException,
			URISyntaxException, JAXBException, PersistenceException {
		Requirement hpReq = new Requirement();
		hpReq.setTitle(this.getTitleForRelatedRequirement(remoteReq));
		String description = remoteReq.getDescription();

		hpReq.setDescription(description);
		hpReq.setParentId(requirementFolderId);

		String richContent = "<html><body>" + getRequirementRichContent(rmClient, remoteReq) + "</body></html>";

		try {
			richContent = Utils.removeLinkIDs(richContent);
		} catch (Exception e) {
			LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotCleanLinks"), remoteReq));
		}

		hpReq.setRichContent(richContent);

		hpReq.getFieldLinks().add(new RequirementFieldLink(null, "RRC URI", remoteReq.getAbout().toString()));
		hpReq.getFieldLinks().add(new RequirementFieldLink(null, "RRC ID", remoteReq.getIdentifier()));
		createRequirement(context, hpReq);
		return hpReq;
	}

	public void createReferencesLink(ProjectContext context, RMClientManager rmClient, Requirement remoteReq, Requirement hpReq) throws KeyManagementException,
	OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException {
		try {
			rmClient.createReferencesLink(remoteReq.getAbout().toString(), hpReq);
			String entityURL = manager.getRequirementURL(context, hpReq.getIdentifier());
			String summary = "[references] " + remoteReq.getIdentifier() + ": " + remoteReq.getTitle();
			manager.createURLAttachment(entityURL, "original", remoteReq.getAbout().toString(), summary);
		} catch (Exception e) {
			LOGGER.warn(MessageFormat.format(com.ibm.oslc.qm.adapter.hpqc.manager.Messages.getString("HPQCManager.CouldNotCreateURLAttachment"),
					remoteReq.getIdentifier(), remoteReq.getAbout().toString()), e);
		}

	}

	public String getStatusLabel(RMClientManager rmClient, Requirement req) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		URI value = this.getRequirementStatus(rmClient, req);
		if (value == null) {
			return null;
		}
		return rmClient.getLabel(value);
	}

	public URI getRequirementStatus(RMClientManager rmClient, Requirement req) throws KeyManagementException,
	OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		// Discover the status property's URI.
		URI[] serviceProviders = req.getServiceProviders();
		if (serviceProviders != null && serviceProviders.length > 0) {
			URI serviceProvider = serviceProviders[0];
			URI statusProperty = rmClient.discoverStatusPropertyURI(serviceProvider.toString());
			if (statusProperty != null) {
				// See if the requirement has a value for the status property's URI.
				for (Map.Entry<QName, Object> entry : req.getExtendedProperties().entrySet()) {
					QName key = entry.getKey();
					if (statusProperty.toString().equals(key.getNamespaceURI() + key.getLocalPart())) {
						if (entry.getValue() instanceof URI) {
							return (URI)entry.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	public String getRequirementRichContent(RMClientManager rmCM, Requirement req) {
		String description = req.getDescription();
		if (description != null) {
			description = StringEscapeUtils.escapeHtml(description);
		}
		URI[] serviceProviders = req.getServiceProviders();
		if (serviceProviders != null && serviceProviders.length > 0) {
			try {
				URI serviceProvider = serviceProviders[0];
				URI primaryTextProperty = rmCM.discoverPrimaryTextPropertyURI(serviceProvider.toString());
				if (primaryTextProperty != null) {
					// See if the requirement has a value for the primary text property's URI.
					for (Map.Entry<QName, Object> entry : req.getExtendedProperties().entrySet()) {
						QName key = entry.getKey();
						if (primaryTextProperty.toString().equals(key.getNamespaceURI() + key.getLocalPart())) {
							Object value = entry.getValue();
							if (!(value instanceof String)) {
								LOGGER.warn(MessageFormat.format(
										Messages.getString("HPQCOSLCManager.ValueForFieldIsNotString"),
										primaryTextProperty.toString()));
							} else {
								
								String str = (String)value;
								if (description == null) return (String)value;
								return "<p>"+str+"</p>";
							}
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error(Messages.getString("HPQCOSLCManager.ErrorDiscoveringPrimaryTextProperty"), e);
			}
		}
		return req.getDescription();
	}

	public String getTestTitleForRequirement(Requirement requirement) {
		String title = requirement.getTitle();
		if (title == null || title.trim().equals("")) {
			title = "Validate Requirement " + requirement.getIdentifier();
		} else {
			title = this.replaceIllegalTestTitleChars(title);
		}
		return title;
	}

	private String replaceIllegalTestTitleChars(String title) {
		title = StringUtils.replaceChars(title, "\\/:\"?<>*%", "_________");

		return title;
	}

	public String getTitleForRelatedRequirement(Requirement remote) {
		String title = remote.getTitle();
		if (title == null || title.trim().equals("")) {
			title = "Original Requirement " + remote.getIdentifier();
		} else {
			title = this.replaceIllegalRequirementTitleChars(title);
		}
		return title;
	}

	private String replaceIllegalRequirementTitleChars(String title) {
		title = StringUtils.replaceChars(title, "\\^*", "___");
		return title;
	}

	public String createTestCase(ProjectContext context, TestCase testCase) throws RESTException,
			URISyntaxException, IOException {
		Mapping mapping = getTestCaseMapping(context);
		HPEntity test = createDefaultTest(mapping);

		HPField nameField = test.getField("name");
		nameField.setValue(testCase.getTitle());

		HPField descriptionField = test.getField("description");
		descriptionField.setValue(testCase.getDescription());

		HPField parentIdFeild = test.getField("parent-id");
		parentIdFeild.setValue(testCase.getParentId());

		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		for (PropertyMapping propertyMapping : propMappings) {
			if (propertyMapping.getDisplayForCreate() != null
					&& propertyMapping.getDisplayForCreate() == true) {
				// If it's subtype-id don't bother mapping it again.
				if (propertyMapping.getFieldType().equals("subtype-id")) {
					continue;
				}
				String fieldName = propertyMapping.getFieldType();
				URI propURI = propertyMapping.getPropertyType();

				HPField field = test.getField(fieldName);

				String fieldValue = field.getValue();
				if (testCase.getCustomFields().containsKey(propURI)) {
					String value = (String)testCase.getCustomFields().get(propURI);
					field.setValue(value);
				} else if (fieldValue == null || fieldValue.length() <= 0) {
					String value = propertyMapping.getDefaultValue();
					field.setValue(value);
				} // If the field already has a value - keep it.
			}
		}

		String testID = manager.createTest(context, test);
		String testCaseURL = getTestCaseURL(context, testID);
		return testCaseURL;
	}

	public String createRequirement(ProjectContext context, Requirement requirement) throws RESTException,
			URISyntaxException, IOException {
		Mapping mapping = getRequirementMapping(context);
		HPEntity hpRequirement = createDefaultRequirement(mapping);

		HPField nameField = hpRequirement.getField("name");
		nameField.setValue(requirement.getTitle());

		HPField descriptionField = null;
		if (this.serverProperties.getVersion().equals(HPServerProperties.Version.V11_0)) {
			descriptionField= hpRequirement.getField("req-comment");
		} else {
			descriptionField = hpRequirement.getField("description");	
		}
		descriptionField.setValue(requirement.getDescription());

		HPField parentIdFeild = hpRequirement.getField("parent-id");
		parentIdFeild.setValue(requirement.getParentId());

		HPField richContentField = hpRequirement.getField("req-rich-content");
		if(richContentField==null)
		{
			richContentField=new HPField();
			richContentField.setName("req-rich-content");
			hpRequirement.getFields().getFields().add(richContentField);
		}
		richContentField.setValue(requirement.getRichContent());

		List<RequirementFieldLink> fieldLinks = requirement.getFieldLinks();
		HPCustomization cust = manager.getRequirementFields(context);
		List<HPFieldDefinition> fieldDefs = cust.getFields();
		for (RequirementFieldLink fieldLink : fieldLinks) {
			for (HPFieldDefinition fieldDef : fieldDefs) {
				if (fieldDef.getLabel() != null && fieldDef.getLabel().equals(fieldLink.getLabel())) {
					HPField linkField = new HPField();
					linkField.setName(fieldDef.getName());
					linkField.setValue(fieldLink.getValue());
					hpRequirement.getFields().getFields().add(linkField);
					fieldLink.setName(fieldDef.getName());
					break;
				}
			}
		}

		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		for (PropertyMapping propertyMapping : propMappings) {
			if (propertyMapping.getDisplayForCreate() != null
					&& propertyMapping.getDisplayForCreate() == true) {

				String fieldName = propertyMapping.getFieldType();
				URI propURI = propertyMapping.getPropertyType();
				HPField field = hpRequirement.getField(fieldName);
				if (requirement.getCustomFields().containsKey(propURI)) {
					String value = (String)requirement.getCustomFields().get(propURI);
					field.setValue(value);
				} else {
					//Use the default value in the mapping
					String value = propertyMapping.getDefaultValue();
					field.setValue(value);
				}
			}
		}
		String reqID = manager.createRequirement(context, hpRequirement);
		String reqURL = this.getRequirementURL(context, reqID);
		requirement.setAbout(new URI(reqURL));
		requirement.setIdentifier(reqID);
		return reqURL;
	}

	public void updateTestRun(ProjectContext context, String testRunId, TestResult testRun) throws RESTException {

		HPEntity entity = manager.getTestFolder(context, testRunId);
		try {
			// validatesRequirementCollection

			HPLinks updatedLinks = updateLinkList("validatesRequirementCollection", manager
					.getLinksForPlan(context, testRunId), testRun.getAffectedByChangeRequest());

			manager.updateOSLCLinks(entity, updatedLinks);
		} catch (JAXBException e) {
			String message = MessageFormat.format(Messages.getString("Common.FailedToUpdate"), context, testRunId,
					"Run");
			LOGGER.error(message);
		}
	}

	private HPLinks updateLinkList(String linkType, HPLinks existingLinks, List<Link> incomingLinks)
			throws JAXBException {

		HPLinks newLinks = new HPLinks();

		if (incomingLinks != null) {

			for (Link link : incomingLinks) {
				String toStr = link.getValue().toString();

				HPLink hpLink = existingLinks.getLink(toStr, linkType);

				String label = link.getLabel();
				if (label == null) {
					label = link.getValue().toString();
				}

				// There is no existing link - we've added a new one
				if (hpLink == null) {
					hpLink = new HPLink();
					hpLink.setResource(toStr);
					hpLink.setLabel(label);
					hpLink.setType(linkType);
				} else {

					// set the label - if they changed it for some reason
					hpLink.setLabel(label);
				}

				newLinks.getLinks().add(hpLink);
			}
		}
		return newLinks;
	}

	public void updateTestPlan(ProjectContext context, String testPlanId, TestPlan testPlan) throws RESTException {

		HPEntity entity = manager.getTestFolder(context, testPlanId);
		try {
			// validatesRequirementCollection

			HPLinks updatedLinks = updateLinkList("validatesRequirementCollection", manager
					.getLinksForPlan(context, testPlanId), testPlan.getValidatesRequirementCollections());

			updatedLinks.getLinks().addAll(
					updateLinkList("testsDevelopmentPlan", manager.getLinksForPlan(context, testPlanId), testPlan
							.getTestsDevelopmentPlan()).getLinks());

			manager.updateOSLCLinks(entity, updatedLinks);
		} catch (JAXBException e) {
			String message = MessageFormat.format(Messages.getString("Common.FailedToUpdate"), context, testPlanId,
					"Test Folder");
			LOGGER.error(message);
		}
	}

	public void updateTestCase(ProjectContext context, String testCaseId, TestCase testCase) throws RESTException {
		try {
			HPLinks existingLinks = manager.getLinksForTest(context, testCaseId);

			HPLinks updatedLinks = updateLinkList("validatesRequirement", existingLinks, testCase
					.getValidatesRequirements());

			updatedLinks.getLinks().addAll(
					updateLinkList("testsChangeRequest", existingLinks, testCase.getTestsChangeRequest()).getLinks());

			updatedLinks.getLinks().addAll(
					updateLinkList("relatedChangeRequest", existingLinks, testCase.getRelatedChangeRequest())
							.getLinks());

			manager.updateLinksForTest(context, testCaseId, updatedLinks);
		} catch (WebApplicationException e) {
			throw e;
		} catch (RESTException e) {
			throw e;
		} catch (Exception e) {
			String message = MessageFormat.format(Messages.getString("Common.FailedToUpdate"), context, testCaseId,
					"Test Case");
			LOGGER.error(message, e);
			throw new RESTException(message, e);
		}

	}

	
	public void updateDefect(ProjectContext context, String defectId, ChangeRequest changeRequest, String oslcProperties) throws RESTException,
			JAXBException {
		updateDefectLinks(context, defectId, changeRequest, oslcProperties);
	}


}
