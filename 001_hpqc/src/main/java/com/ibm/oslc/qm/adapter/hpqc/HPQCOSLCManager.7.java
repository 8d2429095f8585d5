package com.ibm.oslc.qm.adapter.hpqc;

import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomain;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProject;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import net.oauth.OAuthException;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONException;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants{

	/**
	 * This logger will be used to log all information, debug, warnings and errors.
	 */
	private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);

	/**
	 * The HP QC manager used to get HP data and perform low level operations.
	 */
	private HPQCManager manager;
	
	/**
	 * The server specific properties.
	 */
	private HPServerProperties serverProperties;
	

	/**
	 * Create a link for a testcase to a requirement.
	 * @param rmClientManager the client manager for the rm
	 * @param rmURL The rm requirement url
	 * @param title the source title.
	 * @param testCaseURI The test case URI.
	 * @throws RESTException
	 * @throws URISyntaxException
	 * @throws KeyManagementException
	 * @throws OAuthRedirectException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws OAuthException
	 * @throws JAXBException
	 * @throws PersistenceException
	 * @throws IllegalStateException
	 * @throws JSONException
	 * @throws SSLHttpClientInitException 
	 */
	public void createRequirementLink(RMClientManager rmClientManager, String rmURL, String title, String testCaseURI) 
		throws RESTException, URISyntaxException, KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, JAXBException, PersistenceException, IllegalStateException, JSONException, SSLHttpClientInitException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("createRequirementLink(" + rmURL + ", " + title + ", " + testCaseURI + ")");
        }
        String testId = Utils.getLastPathSegment(testCaseURI);
        int index = testCaseURI.lastIndexOf("/testCases");
        String striped = testCaseURI.substring(0, index);
        String projectName = Utils.getLastPathSegment(striped);
        index = striped.lastIndexOf("/projects");
        striped = striped.substring(0, index);
        String domainName = Utils.getLastPathSegment(striped);
        
        TestCase dummyTest = new TestCase(new URI(testCaseURI));
        dummyTest.setTitle(title);
        dummyTest.setIdentifier(testId);

        Requirement req = rmClientManager.getRequirement(rmURL);
        
        HPLinks links = new HPLinks();
        HPLink link = new HPLink();
        link.setLabel(getLinkLabel(req));
        link.setResource(rmURL);
        link.setType("validatesRequirement");
        links.getLinks().add(link);

        ProjectContext context = getCaseProjectContext(domainName, projectName);
        createRequirementsLinks(context, testId, links.getLinks());

        rmClientManager.createValidatedByBacklink(rmURL, dummyTest);
    }

	/**
	 * Build a manual test entity with the default fields and the fields marked for creation in the mapping.
	 * @param mapping The test case mapping.
	 * @return The test entity.
	 */
	private HPEntity createDefaultTest(Mapping mapping) {
		HPEntity entity = new HPEntity();
		HPFields fields = new HPFields();
		entity.setFields(fields);
		Set<String> defaultFields = new HashSet<String>();

		/* TBD:
		 * Do we need these values to be hardcoded and always set them
		 * or make them part of the mapping?
		 */
		HPField nameField = new HPField();
		nameField.setName("name");
		fields.getFields().add(nameField);
		defaultFields.add("name");
		
		HPField descriptionField = new HPField();
		descriptionField.setName("description");
		fields.getFields().add(descriptionField);
		defaultFields.add("description");

		HPField parentField = new HPField();
		parentField.setName("parent-id");
		fields.getFields().add(parentField);
		defaultFields.add("parent-id");

		String subTYpeID = "MANUAL";
		
		HPField subtypeId = new HPField();
		subtypeId.setName("subtype-id");
		subtypeId.setValue(subTYpeID);
		fields.getFields().add(subtypeId);
		defaultFields.add("subtype-id");
		
		
		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		for (PropertyMapping propertyMapping: propMappings) {
			if (defaultFields.contains(propertyMapping.getFieldType())) {
				continue;
			}
			if(propertyMapping.getDisplayForCreate()!=null && propertyMapping.getDisplayForCreate()) {
				String fieldName = propertyMapping.getFieldType();
				HPField field = new HPField();
				field.setName(fieldName);
				fields.getFields().add(field);
			}
		}
		
		return entity;
	}

	private HPEntity createDefaultRequirement(Mapping mapping) {
		HPEntity entity = new HPEntity();
		HPFields fields = new HPFields();
		entity.setFields(fields);

		/* TBD:
		 * Do we need these values to be hardcoded and always set them
		 * or make them part of the mapping?
		 */
		HPField nameField = new HPField();
		nameField.setName("name");
		fields.getFields().add(nameField);
		
		HPField descriptionField = new HPField();
		if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_5)) {
			descriptionField.setName("description");
		} 
		else {
			descriptionField.setName("req-comment");
		}
		fields.getFields().add(descriptionField);

		HPField parentField = new HPField();
		parentField.setName("parent-id");
		fields.getFields().add(parentField);

		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		for (PropertyMapping propertyMapping: propMappings) {
			if(propertyMapping.getDisplayForCreate()!=null && propertyMapping.getDisplayForCreate()) {
				String fieldName = propertyMapping.getFieldType();
				HPField field = new HPField();
				field.setName(fieldName);
				fields.getFields().add(field);
			}
		}
		
		return entity;
	}
	
	public String createTestPlan(ProjectContext context, String parentId, String folderName, String description) throws RESTException {
		HPEntity entity = new HPEntity();
		HPFields fields = new HPFields();
		entity.setFields(fields);
		
		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(folderName);
		fields.getFields().add(nameField);
		
		HPField parentField = new HPField();
		parentField.setName("parent-id");
		parentField.setValue(parentId);
		fields.getFields().add(parentField);
		
		HPField descripField = new HPField();
		descripField.setName("description");
		descripField.setValue(description);
		fields.getFields().add(descripField);
		
		String testFolderURL = manager.createTestFolder(context, entity);
		String lastPart = testFolderURL.substring(testFolderURL.lastIndexOf('/') + 1);
		return getTestPlanURL(context,lastPart);
	}
	
	public String createRequirementFolder(ProjectContext context, String parentId, String folderName, String description) throws RESTException {
		String requirementFolderURL = manager.createRequirementFolder(context, parentId, folderName, description);
		String lastPart = requirementFolderURL.substring(requirementFolderURL.lastIndexOf('/') + 1);
		return getRequirementsCollectionURL(context, lastPart);
	}

	public ProjectContext getCaseProjectContext(String domainName, String projectName) throws RESTException {
		/* Make sure domain name in correct case */
		String casedDomain = manager.getCasedDomainName(domainName);
		if (casedDomain == null) {
			throw new WebApplicationException(Response
					.status(Response.Status.NOT_FOUND)
					.entity("Domain '" + domainName + "' not found.")
					.type("text/plain").build());
		}
		/* Make sure project name in correct case */
		String casedProject = manager.getCasedProjectName(casedDomain, projectName);
		if (casedProject == null) {
			throw new WebApplicationException(Response
					.status(Response.Status.NOT_FOUND)
					.entity("Project '" + projectName + "' not found.")
					.type("text/plain").build());
		}
		/* Create the QM project context */
		ProjectContext ret = new ProjectContext(casedDomain, casedProject);
		return ret;
	}
	
	public List<Domain> getAllDomains() throws RESTException {
		List<Domain> domains = new ArrayList<Domain>();
		HPDomain[] hpDomains = manager.getAllDomains();
		for (HPDomain entity : hpDomains) {
			try {
				Domain domain = toDomain(entity);
				domains.add(domain);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToGetDomain"), entity.getName()), e);
			}
		}
		return domains;
	}
	
	public List<Project> getAllProjects(String domainName) throws RESTException {
		List<Project> projects = new ArrayList<Project>();
		HPProject[] hpProjects = manager.getAllProjects(domainName);
		for (HPProject entity : hpProjects) {
			try {
				Project project = toProject(domainName, entity);
				projects.add(project);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToGetProject"), domainName, entity.getName()), e);
			}
		}
		return projects;
	}
	
	/*
	 * Supported services
	 */
	
	private String getURL(ProjectContext context, String scope, String id) {
		return getUri(context, scope, id);
	}
	
	public String getTestCaseURL(ProjectContext context, String id) {
		return getUri(context, "testCases", id);
	}

	public String getRequirementURL(ProjectContext context, String id) {
		return getUri(context, "requirements", id);
	}

	public String getDefectURL(ProjectContext context, String id) {
		return getUri(context, "defects", id);
	}

	public String getQMServiceProviderURL(ProjectContext context) {
		return getUri(context, "services");
	}

	public String getCMServiceProviderURL(ProjectContext context) {
		return getURI(context, "cm", "services").toString();
	}

	public String getRMServiceProviderURL(ProjectContext context) {
		return getURI(context, "rm", "services").toString();
	}

	private URI getURI(ProjectContext context, String ... segments) {
		return UriUtils.restURI(context, segments);
	}

	private String getUri(ProjectContext context, String ... segments) {
		return getURI(context, segments).toString();
	}

	/*
	 * Project level
	 */

	private Project toProject(String domainName, HPProject hpProject) throws URISyntaxException {
		ProjectContext context = new ProjectContext(domainName, hpProject.getName());
		URI uri = getURI(context);
		Project project = new Project(uri);
		project.setIdentifier(hpProject.getName());
		project.setTitle(hpProject.getName());
		project.setDomain(domainName);
		return project;
	}
	
	public HPCustomization getTestFields(ProjectContext context) throws RESTException {
		return manager.getTestFields(context);
	}
	
	private Mapping createDefaultTestPlanMapping(String mappingURL) throws URISyntaxException {
		URI uri = new URI(mappingURL);
		Mapping mapping = new Mapping(uri);
		URI resourceType = new URI("http://open-services.net/ns/qm#TestPlan");
		mapping.setResourceType(resourceType);
		mapping.setEntityType("test-folder");
		
		PropertyMapping idMapping = new PropertyMapping();
		URI propertyType = new URI("http://purl.org/dc/terms/identifier");
		idMapping.setPropertyType(propertyType);
		idMapping.setFieldType("id");
		mapping.getPropertyMappings().add(idMapping);
		
		PropertyMapping nameMapping = new PropertyMapping();
		URI titleProperty = new URI("http://purl.org/dc/terms/title");
		nameMapping.setPropertyType(titleProperty);
		nameMapping.setFieldType("name");
		mapping.getPropertyMappings().add(nameMapping);
		
		PropertyMapping descriptionMapping = new PropertyMapping();
		URI descriptionProperty = new URI("http://purl.org/dc/terms/description");
		descriptionMapping.setPropertyType(descriptionProperty);
		descriptionMapping.setFieldType("description");
		mapping.getPropertyMappings().add(descriptionMapping);
		
		PropertyMapping parentMapping = new PropertyMapping();
		URI parentProperty = new URI("https://jazz.net/ns/hpqm#parentId");
		parentMapping.setPropertyType(parentProperty);
		parentMapping.setFieldType("parent-id");
		mapping.getPropertyMappings().add(parentMapping);
		
		PropertyMapping lastModifedMapping = new PropertyMapping();
		URI lastModifiedProperty = new URI("http://purl.org/dc/terms/modified");
		lastModifedMapping.setPropertyType(lastModifiedProperty);
		lastModifedMapping.setFieldType("last-modified");
		mapping.getPropertyMappings().add(lastModifedMapping);

		return mapping;
	}
	
	private Mapping createDefaultTestInstanceMapping(String mappingURL) throws URISyntaxException {
		URI uri = new URI(mappingURL);
		Mapping mapping = new Mapping(uri);
		URI resourceType = new URI("http://open-services.net/ns/qm#TestExecutionRecord");
		mapping.setResourceType(resourceType);
		mapping.setEntityType("test-instance");
		
		PropertyMapping idMapping = new PropertyMapping();
		URI propertyType = new URI("http://purl.org/dc/terms/identifier");
		idMapping.setPropertyType(propertyType);
		idMapping.setFieldType("id");
		mapping.getPropertyMappings().add(idMapping);

		PropertyMapping lastModifedMapping = new PropertyMapping();
		URI lastModifiedProperty = new URI("http://purl.org/dc/terms/modified");
		lastModifedMapping.setPropertyType(lastModifiedProperty);
		lastModifedMapping.setFieldType("last-modified");
		mapping.getPropertyMappings().add(lastModifedMapping);

		PropertyMapping orderMapping = new PropertyMapping();
		orderMapping.setPropertyType(new URI("https://jazz.net/ns/hpqm#testOrder"));
		orderMapping.setFieldType("test-order");
		mapping.getPropertyMappings().add(orderMapping);
		
		PropertyMapping statusMapping = new PropertyMapping();
		URI statusProperty = new URI("http://open-services.net/ns/qm#status");
		statusMapping.setPropertyType(statusProperty);
		statusMapping.setFieldType("status");
		mapping.getPropertyMappings().add(statusMapping);

		PropertyMapping ownerMapping = new PropertyMapping();
		ownerMapping.setPropertyType(new URI("http://purl.org/dc/terms/contributor"));
		ownerMapping.setFieldType("owner");
		mapping.getPropertyMappings().add(ownerMapping);
		
		PropertyMapping actualTesterMapping = new PropertyMapping();
		URI actualTesterProperty = new URI("https://jazz.net/ns/hpqm#actualTester");
		actualTesterMapping.setPropertyType(actualTesterProperty);
		actualTesterMapping.setFieldType("actual-tester");
		mapping.getPropertyMappings().add(actualTesterMapping);

		return mapping;
	}

	private Mapping createDefaultRunMapping(String mappingURL) throws URISyntaxException {
		URI uri = new URI(mappingURL);
		Mapping mapping = new Mapping(uri);
		URI resourceType = new URI("http://open-services.net/ns/qm#TestResult");
		mapping.setResourceType(resourceType);
		mapping.setEntityType("run");
		
		PropertyMapping idMapping = new PropertyMapping();
		URI propertyType = new URI("http://purl.org/dc/terms/identifier");
		idMapping.setPropertyType(propertyType);
		idMapping.setFieldType("id");
		mapping.getPropertyMappings().add(idMapping);

		PropertyMapping nameMapping = new PropertyMapping();
		URI titleProperty = new URI("http://purl.org/dc/terms/title");
		nameMapping.setPropertyType(titleProperty);
		nameMapping.setFieldType("name");
		mapping.getPropertyMappings().add(nameMapping);

		PropertyMapping lastModifedMapping = new PropertyMapping();
		URI lastModifiedProperty = new URI("http://purl.org/dc/terms/modified");
		lastModifedMapping.setPropertyType(lastModifiedProperty);
		lastModifedMapping.setFieldType("last-modified");
		mapping.getPropertyMappings().add(lastModifedMapping);

		PropertyMapping statusMapping = new PropertyMapping();
		URI statusProperty = new URI("http://open-services.net/ns/qm#status");
		statusMapping.setPropertyType(statusProperty);
		statusMapping.setFieldType("status");
		mapping.getPropertyMappings().add(statusMapping);

		PropertyMapping ownerMapping = new PropertyMapping();
		ownerMapping.setPropertyType(new URI("http://purl.org/dc/terms/contributor"));
		ownerMapping.setFieldType("owner");
		mapping.getPropertyMappings().add(ownerMapping);
				
		return mapping;
	}

	private Mapping createDefaultRunStepMapping(String mappingURL) throws URISyntaxException {
		URI uri = new URI(mappingURL);
		Mapping mapping = new Mapping(uri);
		URI resourceType = new URI("http://open-services.net/ns/qm#TestResult");
		mapping.setResourceType(resourceType);
		mapping.setEntityType("run-step");
		
		PropertyMapping idMapping = new PropertyMapping();
		URI propertyType = new URI("http://purl.org/dc/terms/identifier");
		idMapping.setPropertyType(propertyType);
		idMapping.setFieldType("id");
		mapping.getPropertyMappings().add(idMapping);

		PropertyMapping nameMapping = new PropertyMapping();
		URI titleProperty = new URI("http://purl.org/dc/terms/title");
		nameMapping.setPropertyType(titleProperty);
		nameMapping.setFieldType("name");
		mapping.getPropertyMappings().add(nameMapping);

		PropertyMapping expectedMapping = new PropertyMapping();
		expectedMapping.setPropertyType(new URI("https://jazz.net/ns/hpqm#expected"));
		expectedMapping.setFieldType("expected");
		mapping.getPropertyMappings().add(expectedMapping);

		PropertyMapping actualMapping = new PropertyMapping();
		actualMapping.setPropertyType(new URI("https://jazz.net/ns/hpqm#actual"));
		actualMapping.setFieldType("actual");
		mapping.getPropertyMappings().add(actualMapping);

		PropertyMapping orderMapping = new PropertyMapping();
		orderMapping.setPropertyType(new URI("https://jazz.net/ns/hpqm#stepOrder"));
		orderMapping.setFieldType("step-order");
		mapping.getPropertyMappings().add(orderMapping);
		
		PropertyMapping statusMapping = new PropertyMapping();
		URI statusProperty = new URI("http://open-services.net/ns/qm#status");
		statusMapping.setPropertyType(statusProperty);
		statusMapping.setFieldType("status");
		mapping.getPropertyMappings().add(statusMapping);

		PropertyMapping descriptionMapping = new PropertyMapping();
		URI descriptionProperty = new URI("http://purl.org/dc/terms/description");
		descriptionMapping.setPropertyType(descriptionProperty);
		descriptionMapping.setFieldType("description");
		mapping.getPropertyMappings().add(descriptionMapping);
		
		PropertyMapping parentMapping = new PropertyMapping();
		URI parentProperty = new URI("https://jazz.net/ns/hpqm#parentId");
		parentMapping.setPropertyType(parentProperty);
		parentMapping.setFieldType("parent-id");
		mapping.getPropertyMappings().add(parentMapping);

		return mapping;
	}
	

	
	public String getProjectURL(ProjectContext context) {
		return getUri(context);
	}

	/**
	 * Get the URL of a test set.
	 * @param context The project context.
	 * @param id The test set id.
	 * @return The URL.
	 */
	public String getTestSetURL(ProjectContext context, String id) {
		return getUri(context, "testSets", id);
	}

	/**
	 * Get the URL of a test plan.
	 * @param context The project context.
	 * @param id The test plan id.
	 * @return The URL.
	 */
	public String getTestPlanURL(ProjectContext context, String id) {
		return getUri(context, "testPlans", id);
	}

	/**
	 * Get the URL of a requirement collection.
	 * @param context The project context.
	 * @param id The requirement collection id.
	 * @return The URL.
	 */
	public String getRequirementsCollectionURL(ProjectContext context, String id) {
		return getUri(context, "requirementCollections", id);
	}

	/**
	 * Get the URL of a test instance.
	 * @param context The project context.
	 * @param id The test instance id.
	 * @return The URL.
	 */
	public String getTestInstanceURL(ProjectContext context, String id) {
		return getUri(context, "testInstances", id);
	}

	/**
	 * Get the URL of a test run.
	 * @param context The project context.
	 * @param id The test run id.
	 * @return The URL.
	 */
	public String getTestRunURL(ProjectContext context, String id) {
		return getUri(context, "testRuns", id);
	}

	/**
	 * Get the URL of a run step below its test run.
	 * @param context The project context.
	 * @param id The run step id.
	 * @param parentId The test run id.
	 * @return The URL.
	 */
	public String getRunStepURL(ProjectContext context, String id, String parentId) {
		return getUri(context, "testRuns", parentId, "runSteps", id);
	}

	/**
	 * Get the URL of a run step.
	 * @param context The project context.
	 * @param id The run step id.
	 * @return The URL.
	 */
	public String getRunStepURL(ProjectContext context, String id) {
		return getUri(context, "runSteps", id);
	}

	private TestCase toTestCase(ProjectContext context, HPEntity entity, HPLinks links, 
			boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		Mapping mapping = getTestCaseMapping(context);
		return toTestCase(context, entity, links, mapping, includeInternalLinks);
	}
}
