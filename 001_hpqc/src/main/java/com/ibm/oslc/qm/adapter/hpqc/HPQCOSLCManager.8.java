package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementFieldLink;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFieldDefinition;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypeDefinition;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypes;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.namespace.QName;
import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.model.Link;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {

	private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
	private HPQCManager manager;
	
	/**
	 * 
	 * OSLC Resource conversion
	 * 
	 */
	
	public TestCase toTestCase(ProjectContext context, HPEntity entity, HPLinks links, Mapping mapping, boolean includeInternalLinks)
			throws URISyntaxException, IOException, RESTException {
		
		HPFields fields = entity.getFields();
	    
		HPField field;
		
		String id;
		Set<String> defaultMapped = new HashSet<String>();

	    PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
	    String idField = idMapping.getFieldType();
	    field = fields.getFieldByName(idField);
	    id = field.getValue();
	    defaultMapped.add("http://purl.org/dc/terms/identifier");
		
		// create test case object
		String url = getTestCaseURL(context, id);
		TestCase testCase = new TestCase(new URI(url));
		testCase.setIdentifier(id);
		testCase.addServiceProvider(new URI(getQMServiceProviderURL(context)));
	
		// get test case's name
		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
	    String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null){
			String title = titleField.getValue();
			testCase.setTitle(title);
		}
		defaultMapped.add("http://purl.org/dc/terms/title");
	
		// get test case's description
		PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
	    String descriptionFieldName = descriptionMapping.getFieldType();
	    HPField descriptionField = fields.getFieldByName(descriptionFieldName);
	    if (descriptionField != null) {
	    		String description = descriptionField.getValue();
	    		if (!Utils.isEmpty(description)) {
	    			String scrubbedDescription = Utils.cleanHtml(description, true);
	    			testCase.setDescription(scrubbedDescription);
	    		}
	    		defaultMapped.add("http://purl.org/dc/terms/description");
	    }
		
		// get test case's parent id, and determine its associated test plan URI
	    PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
	    String parentFieldName = parentMapping.getFieldType();
	    HPField parentField = fields.getFieldByName(parentFieldName);
	    if (parentField != null) {
	    		String parentId = parentField.getValue();
	    		if (!Utils.isEmpty(parentId)){
					testCase.setParentId(parentId);
					
					String parentURL = getTestPlanURL(context, parentId);
					URI parentURI = new URI(parentURL);
					testCase.setTestPlan(parentURI);
				}
	    		defaultMapped.add("https://jazz.net/ns/hpqm#parentId");
	    }
	
		// get test case's owner
	    PropertyMapping contributorMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
	    if (contributorMapping != null) {
	    		String contributorName = contributorMapping.getFieldType();
	    		HPField contributorField = fields.getFieldByName(contributorName);
	    		if (contributorField != null) {
	    			Person owner = toPerson(context, contributorField);
	    			if (owner != null) {
	    				testCase.getContributors().add(owner);
	    			}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/contributor");
	
	    // get test case's created timestamp
	    PropertyMapping createdMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/created");
	    if (createdMapping != null) {
	    		String createdFieldName = createdMapping.getFieldType();
	    		HPField createdField = fields.getFieldByName(createdFieldName);
	    		if (createdField != null) {
					String createdString = createdField.getValue();
					if (!Utils.isEmpty(createdString)){
						try {
						Date createdDate = parseHPQCDate(createdString);
						testCase.setCreated(createdDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, createdString, id, "Test Case", createdField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/created");
	    
	    // get test case's last modified timestamp
	    PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
	    if (lastModifiedMapping != null) {
	    		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
	    		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
	    		if (lastModifiedField != null) {
		    		String modifiedString = lastModifiedField.getValue();
		    		if (!Utils.isEmpty(modifiedString)){
						try {
							Date modifiedDate = parseHPQCDate(modifiedString);
							testCase.setModified(modifiedDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Test Case", lastModifiedField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/modified");
	    
		// get remaining links
		if (links != null) {
			for (HPLink link : links.getLinks()) {
				URI target = new URI(link.getResource());
				if ("validatesRequirement".equals(link.getType())) { 
					testCase.getValidatesRequirements().add(new Link(target, link.getLabel()));
				} else if ("testsChangeRequest".equals(link.getType())) {
					testCase.getTestsChangeRequest().add(new Link(target, link.getLabel()));
				} else if ("relatedChangeRequest".equals(link.getType())) {
					testCase.getRelatedChangeRequest().add(new Link(target, link.getLabel()));
				} // other link types are ignored
			}
		}
		
		if (includeInternalLinks) {
			// Get the requirements validated by the test case
			List<Requirement> requirements = getReqCoverageForTestCase(context, id);
			if (requirements != null){
				for (Requirement qmResource : requirements) {
					URI link = qmResource.getAbout();
					String label = qmResource.getIdentifier() + ": " + qmResource.getTitle();
					testCase.getValidatesRequirements().add(new Link(link, label));
				}
			}
			// Get the related change requests
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "test");
			if (defects != null){
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					testCase.getRelatedChangeRequest().add(new Link(link, label));
				}
			}
		}
		
		for (PropertyMapping property : mapping.getPropertyMappings()) {
			if (!defaultMapped.contains(property.getPropertyType().toString())) {
				QName propertyQName = new QName("https://jazz.net/ns/hpqm#", property.getFieldType(), "oslc_hpqm");
				HPField next = entity.getField(property.getFieldType());
				if (next != null && next.getValue() != null) {
					testCase.getExtendedProperties().put(propertyQName, next.getValue());
				}
			}
		}
		
		field = fields.getFieldByName("dev-comments");
		if (field != null && !"".equals(field.getValue())) {
			testCase.setComments(field.getValue());
		}

		field = fields.getFieldByName("subtype-id");
		if (field != null && !"".equals(field.getValue())) {
			testCase.setSubtypeID(field.getValue());
		}

		field = fields.getFieldByName("status");
		if (field != null && !"".equals(field.getValue())) {
			testCase.setStatus(field.getValue());
		}

		return testCase;
	}

	public Requirement toRequirement(ProjectContext context, HPEntity entity, HPLinks links, Mapping mapping, HPTypes types, boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		
		HPFields fields = entity.getFields();
	    
		HPField field;
		
		String id;
		Set<String> defaultMapped = new HashSet<String>();

	    PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
	    String idField = idMapping.getFieldType();
	    field = fields.getFieldByName(idField);
	    id = field.getValue();
	    defaultMapped.add("http://purl.org/dc/terms/identifier");
		
		String url = getRequirementURL(context, id);
		Requirement requirement = new Requirement(new URI(url));
		requirement.setIdentifier(id);
		requirement.addServiceProvider(new URI(getRMServiceProviderURL(context)));

		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
	    String titleFieldName = titleMapping.getFieldType();
	    HPField titleField = fields.getFieldByName(titleFieldName);
	    if (titleField != null) {
	    		String title = titleField.getValue();	
	    		requirement.setTitle(title);
	    }

	    defaultMapped.add("http://purl.org/dc/terms/title");
		
	    PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
	    String descriptionFieldName = descriptionMapping.getFieldType();
	    HPField descriptionField = fields.getFieldByName(descriptionFieldName);
	    if (descriptionField != null) {
	    		String description = descriptionField.getValue();
	    		if (!Utils.isEmpty(description)) {
	    			String scrubbedDescription = Utils.cleanHtml(description, true);
	    			requirement.setDescription(scrubbedDescription);
	    		}
	    		defaultMapped.add("http://purl.org/dc/terms/description");
	    }
		
	    PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
	    String parentFieldName = parentMapping.getFieldType();
	    HPField parentField = fields.getFieldByName(parentFieldName);
	    if (parentField != null) {
	    		String parentId = parentField.getValue();
	    		if (!Utils.isEmpty(parentId)) {
					String parentURL = getRequirementsCollectionURL(context, parentId);
					URI parentURI = new URI(parentURL);
					requirement.setParent(parentURI);
					requirement.setParentId(parentId);
	    		}
	    		defaultMapped.add("https://jazz.net/ns/hpqm#parentId");
	    }

	    PropertyMapping contributorMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
	    if (contributorMapping != null) {
	    		String contributorName = contributorMapping.getFieldType();
	    		HPField contributorField = fields.getFieldByName(contributorName);
	    		if (contributorField != null) {
	    			Person owner = toPerson(context, contributorField);
	    			if (owner != null) {
	    				requirement.getContributors().add(owner);
	    			}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/contributor");
	    
	    PropertyMapping createdMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/created");
	    if (createdMapping != null) {
	    		String createdFieldName = createdMapping.getFieldType();
	    		HPField createdField = fields.getFieldByName(createdFieldName);
	    		if (createdField != null) {
					String createdString = createdField.getValue();
					if (!Utils.isEmpty(createdString)){
						try {
						Date createdDate = parseHPQCDate(createdString);
						requirement.setCreated(createdDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, createdString, id, "Requirement", createdField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/created");
	    
	    PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
	    if (lastModifiedMapping != null) {
	    		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
	    		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
	    		if (lastModifiedField != null) {
		    		String modifiedString = lastModifiedField.getValue();
		    		if (!Utils.isEmpty(modifiedString)){
						try {
							Date modifiedDate = parseHPQCDate(modifiedString);
							requirement.setModified(modifiedDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Requirement", lastModifiedField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/modified");

	    // Prefer the "comments" field and fall back to "dev-comments".
		field = fields.getFieldByName("comments");
		if (field != null && !"".equals(field.getValue())) {
	    		requirement.setComments(field.getValue());
	    } else {
			field = fields.getFieldByName("dev-comments");
			if (field != null && !"".equals(field.getValue())) {
				requirement.setComments(field.getValue());
			}
		}
		
		field = fields.getFieldByName("status");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setStatus(field.getValue());
		}
		
		field = fields.getFieldByName("type-id");
		if (field != null && !"".equals(field.getValue())) {
			String typeId = field.getValue();
			
			// Import human-readable type value as well...
			if (types != null) {
				for (HPTypeDefinition typeDefinition : types.getTypeDefinitions()) {
					if (typeId.equals(typeDefinition.getId())) {
						requirement.setType(typeDefinition.getName());
					}
				}
			}
			
			requirement.setTypeId(typeId);
		}
		
		field = fields.getFieldByName("req-priority");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setPriority(field.getValue());
		}
		
		field = fields.getFieldByName("req-rich-content");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setRichContent(field.getValue());
		}
		
		field = fields.getFieldByName("target-rel");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setTargetRel(field.getValue());
		}
		
		field = fields.getFieldByName("target-rcyc");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setTargetCycle(field.getValue());
		}
		
	    for (PropertyMapping property : mapping.getPropertyMappings()) {
	    		if (!defaultMapped.contains(property.getPropertyType().toString())) {
	    			QName propertyQName = new QName("https://jazz.net/ns/hpqm#", property.getFieldType(), "oslc_hpqm");
	    			HPField next = entity.getField(property.getFieldType());
	    			if (next != null && next.getValue() != null){
	    				requirement.getExtendedProperties().put(propertyQName, next.getValue());
	    			}
	    		}
	    }
	        
		HPCustomization cust = manager.getRequirementFields(context);
		List<HPFieldDefinition> fieldDefs = cust.getFields();
		for (HPFieldDefinition fieldDef : fieldDefs) {
			if (fieldDef.getLabel()!= null && (fieldDef.getLabel().equals("RRC URI") || fieldDef.getLabel().equals("RRC ID"))) {
				field = fields.getFieldByName(fieldDef.getName());
				requirement.addFieldLink(new RequirementFieldLink(fieldDef.getName(), fieldDef.getLabel(), field.getValue()));
			}
		}
		
		if (includeInternalLinks) {
			// get the test cases validated by the requirement
			List<TestCase> testCases = getTestCoverageForRequirement(context, id);
			if (testCases != null) {
				for (TestCase tc : testCases) {
					URI link = tc.getAbout();
					String label = tc.getIdentifier() + ": " + tc.getTitle();
					requirement.getValidatedBy().add(new Link(link, label));
				}
			}
			// get the defects affecting the requirement
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "requirement");
			if (defects != null) {
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					requirement.getAffectedBy().add(new Link(link, label));
				}
			}
		}
		
		return requirement;
	}

	protected List<Requirement> toRequirements(ProjectContext context, HPEntities entities) throws URISyntaxException, IOException, RESTException {
		List<Requirement> reqs = new ArrayList<>();
		Mapping mapping = getRequirementMapping(context);
		for (HPEntity entity : entities.getEntities()) {
			try {
				HPLinks links = new HPLinks();
				if (entity.getUrl() != null){
					links = manager.getOSLCLinks(entity);
				}				
				HPTypes types = manager.getRequirementTypes(context);
				Requirement req = toRequirement(context, entity, links, mapping, types, false);
				reqs.add(req);
			} catch (Exception e) {
				// log and skip entities that cannot be converted
				 LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		return reqs;
	}
	
	public ChangeRequest toChangeRequest(ProjectContext context, HPEntity entity, Mapping mapping, HPLinks links) throws URISyntaxException, IOException, RESTException {

		// we call toChangeRequest without links, and then add the links ourselves if they exist
		ChangeRequest changeRequest = toChangeRequest(context, entity, mapping);
		
		if (links != null) {
			for (HPLink link : links.getLinks()) {
				if ("relatedChangeRequest".equals(link.getType())) {
					URI target = new URI(link.getResource());
					changeRequest.addRelatedChangeRequest(new Link(target, link.getLabel()));
				} else if ("tracksChangeSet".equals(link.getType())) {
					URI target = new URI(link.getResource());
					changeRequest.addTracksChangeSet(new Link(target, link.getLabel()));
				} else if ("affectsPlanItem".equals(link.getType())) {
					URI target = new URI(link.getResource());
					changeRequest.addAffectsPlanItem(new Link(target, link.getLabel()));
				} // ignore anything unknown
			}
		}
		HPDefectLinks defectLinks = getHPDefectLinks(context, changeRequest.getIdentifier());
		if (defectLinks!=null){
			for (HPDefectLink link : defectLinks.getDefectLinks()) {
				String secondEndpointId = Integer.toString(link.getSecondEndPointId());
				String secondEndpointLabel = secondEndpointId + ": " + link.getSecondEndPointName();
				if (link.getSecondEndPointType().equalsIgnoreCase("test")){
					changeRequest.addRelatedTestCase(new Link(new URI(getTestCaseURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("test-set")){
					changeRequest.addRelatedTestSet(new Link(new URI(getTestSetURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("test-instance")){
					changeRequest.addRelatedTestExecutionRecord(new Link(new URI(getTestInstanceURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("run")){
					changeRequest.addAffectsTestResult(new Link(new URI(getTestRunURL(context, secondEndpointId)), secondEndpointLabel));				
				} else if (link.getSecondEndPointType().equalsIgnoreCase("run-step")){
					changeRequest.addAffectsRunStep(new Link(new URI(getRunStepURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("defect")){
					changeRequest.addRelatedChangeRequest(new Link(new URI(getDefectURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("requirement")){
					changeRequest.addAffectsRequirement(new Link(new URI(getRequirementURL(context, secondEndpointId)), secondEndpointLabel));
				} else {
					LOGGER.warn("unsupported second endpoint type " + link.getSecondEndPointType() + " on defect " + changeRequest.getIdentifier());
				}
			}
		}
		return changeRequest;
	}
}
