package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.RunStep;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.MappingManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.model.Link;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {
	private static final Logger	LOGGER	= Logger.getLogger(HPQCOSLCManager.class);
	private String baseURL;
	private HPQCManager manager;
	private HPServerProperties serverProperties;

	public Mapping getTestSetMapping(ProjectContext context) throws URISyntaxException, IOException {
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "testSets");
		Mapping mapping = null;
		try {
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		} catch (PersistenceException e) {
			LOGGER.error(e.getMessage(), e);
		}
		if (mapping == null) {
			mapping = createDefaultTestPlanMapping(mappingURL);
		}
		return mapping;
	}

	public Mapping getTestInstanceMapping(ProjectContext context) throws URISyntaxException, IOException {
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "testInstances");
		Mapping mapping = null;
		try {
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		} catch (PersistenceException e) {
			LOGGER.error(e.getMessage(), e);
		}
		if (mapping == null) {
			mapping = createDefaultTestInstanceMapping(mappingURL);
		}
		return mapping;
	}

	public Mapping getRunStepMapping(ProjectContext context) throws URISyntaxException, IOException,
			PersistenceException {
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "runSteps");
		Mapping mapping = MappingManager.INSTANCE.getMapping(mappingURL);

		if (mapping == null) {
			mapping = createDefaultRunStepMapping(mappingURL);
		}

		return mapping;
	}

	public Mapping getTestRunMapping(ProjectContext context) throws URISyntaxException, IOException {
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "testRuns");
		Mapping mapping = null;
		try {
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		} catch (PersistenceException e) {
			LOGGER.error(e.getMessage(), e);
		}
		if (mapping == null) {
			mapping = createDefaultRunMapping(mappingURL);
		}
		return mapping;
	}

	private RequirementCollection toRequirementCollection(ProjectContext context, HPEntity entity,
			boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		Mapping mapping = getRequirementMapping(context);
		return toRequirementCollection(context, entity, mapping, includeInternalLinks);
	}

	private RequirementCollection toRequirementCollection(ProjectContext context, HPEntity entity, Mapping mapping,
			boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		HPFields fields = entity.getFields();

		// ID
		PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
		String idField = idMapping.getFieldType();
		HPField field = fields.getFieldByName(idField);
		String id = field.getValue();

		// Create the requirement collection with the RM URL.
		String url = getRequirementsCollectionURL(context, id);
		RequirementCollection collection = new RequirementCollection(new URI(url));
		collection.setIdentifier(id);
		collection.addServiceProvider(new URI(getRMServiceProviderURL(context)));

		// Title
		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
		String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null) {
			String title = titleField.getValue();
			collection.setTitle(title);
		}

		// Description
		PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
		String descriptionFieldName = descriptionMapping.getFieldType();
		HPField descriptionField = fields.getFieldByName(descriptionFieldName);
		if (descriptionField != null) {
			String description = descriptionField.getValue();
			if (!Utils.isEmpty(description)) {
				String scrubbedDescription = Utils.cleanHtml(description, true);
				collection.setDescription(scrubbedDescription);
			}
		}

		// Parent ID
		PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
		String parentFieldName = parentMapping.getFieldType();
		HPField parentField = fields.getFieldByName(parentFieldName);
		if (parentField != null) {
			String parentId = parentField.getValue();
			if (!Utils.isEmpty(parentId)) {
				collection.setParentId(parentId);
			}
		}
		
		// Last Modified
		PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
		if (lastModifiedField != null) {
			String modifiedString = lastModifiedField.getValue();
			if (!Utils.isEmpty(modifiedString)) {
				DateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				try {
					Date modifiedDate = f.parse(modifiedString);
					collection.setModified(modifiedDate);
				} catch (ParseException e) {
					String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"),
							context, modifiedString, id, "Requirement", lastModifiedField.getName());
					LOGGER.error(message);
				}
			}
		}

		if (includeInternalLinks) {
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "requirement");
			if (defects != null) {
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					collection.getAffectedBy().add(new Link(link, label));
				}
			}
		}

		return collection;
	}

	public TestPlan toTestPlan(ProjectContext context, HPEntity entity) throws URISyntaxException, IOException {
		Mapping mapping = getTestPlanMapping(context);
		HPFields fields = entity.getFields();

		// ID
		PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
		String idField = idMapping.getFieldType();
		HPField field = fields.getFieldByName(idField);
		String id = field.getValue();

		// Create the test plan with the QM URL.
		String url = getTestPlanURL(context, id);
		TestPlan plan = new TestPlan(new URI(url));
		plan.setIdentifier(id);
		plan.addServiceProvider(new URI(getQMServiceProviderURL(context)));

		// Title
		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
		String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null) {
			String title = titleField.getValue();
			plan.setTitle(title);
		}

		// Description
		PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
		String descriptionFieldName = descriptionMapping.getFieldType();
		HPField descriptionField = fields.getFieldByName(descriptionFieldName);
		if (descriptionField != null) {
			String description = descriptionField.getValue();
			if (!Utils.isEmpty(description)) {
				String scrubbedDescription = Utils.cleanHtml(description, true);
				plan.setDescription(scrubbedDescription);
			}
		}

		// Parent ID
		PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
		String parentFieldName = parentMapping.getFieldType();
		HPField parentField = fields.getFieldByName(parentFieldName);
		if (parentField != null) {
			String parentId = parentField.getValue();
			if (!Utils.isEmpty(parentId)) {
				String parentURL = getTestPlanURL(context, parentId);
				URI parentURI = new URI(parentURL);
				plan.setParentId(parentId);
				plan.setParent(parentURI);
			}
		}
		
		// Last Modified
		PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
		if (lastModifiedField != null) {
			String modifiedString = lastModifiedField.getValue();
			if (!Utils.isEmpty(modifiedString)) {
				DateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				try {
					Date modifiedDate = f.parse(modifiedString);
					plan.setModified(modifiedDate);
				} catch (ParseException e) {
					String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"),
							context, modifiedString, id, "Test Folder", lastModifiedField.getName());
					LOGGER.error(message);
				}
			}
		}

		return plan;
	}

	public Mapping getTestPlanMapping(ProjectContext context) throws URISyntaxException, IOException {
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "testPlan");
		Mapping mapping = null;
		try {
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		} catch (PersistenceException e) {
			LOGGER.error(e.getMessage(), e);
		}
		if (mapping == null) {
			mapping = createDefaultTestPlanMapping(mappingURL);
		}
		return mapping;
	}

	public HPQCManager getHPQCManager() {
		return manager;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public List<Requirement> getAllRequirements(ProjectContext context) throws RESTException, URISyntaxException,
			IOException {
		HPEntities entities = manager.getAllRequirements(context);
		return toRequirements(context, entities);
	}

	public HPEntities getAllRequirementEntities(ProjectContext context) throws RESTException, URISyntaxException,
			IOException {
		return manager.getAllEntities(context, HPQCManager.Type.REQUIREMENTS.types);
	}

	public List<ChangeRequest> getAllDefects(ProjectContext context) throws RESTException, URISyntaxException,
			IOException {
		HPEntities entities = manager.getAllDefects(context);
		return toChangeRequests(context, entities);
	}

	public HPEntities getAllDefectEntities(ProjectContext context) throws RESTException, URISyntaxException,
			IOException {
		return manager.getAllEntities(context, HPQCManager.Type.DEFECTS.types);
	}

	public List<TestCase> getAllTestCases(ProjectContext context) throws RESTException, URISyntaxException, IOException {
		HPEntities entities = manager.getAllTests(context);
		return toTestCases(context, entities);
	}

	public HPEntities getAllTestCaseEntities(ProjectContext context) throws RESTException, URISyntaxException,
			IOException {
		return manager.getAllEntities(context, HPQCManager.Type.TEST_CASES.types);
	}

	public HPEntities getAllTestInstanceEntities(ProjectContext context) throws RESTException,
			UnsupportedEncodingException {
		return manager.getAllEntities(context, HPQCManager.Type.TEST_INSTANCES.types);
	}

	public HPEntities getAllTestRunEntities(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		return manager.getAllEntities(context, HPQCManager.Type.TEST_RUNS.types);
	}

	public List<TestPlan> getAllTestPlans(ProjectContext context) throws RESTException, URISyntaxException, IOException {
		HPEntities entities = manager.getAllTests(context);
		return toTestPlans(context, entities);
	}

	public HPEntities getAllTestPlanEntities(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		return manager.getAllEntities(context, HPQCManager.Type.TEST_PLANS.types);
	}

	public HPEntities getAllTestSetEntities(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		return manager.getAllEntities(context, HPQCManager.Type.TEST_SETS.types);
	}

	public String getTestFolderName(ProjectContext context, String id) {
		return manager.getTestFolderName(context, id);
	}

	public Object getRequirementFolderName(ProjectContext context, String id) {
		return manager.getRequirementFolderName(context, id);
	}

	public HPServerProperties.Version getServerVersion() {
		return serverProperties.getVersion();
	}

	public RunStep getRunStep(ProjectContext pContext, String id) throws RESTException, JAXBException,
			URISyntaxException, IOException {
		TestResult parent = getTestRunForRunStep(pContext, id);
		return getRunStep(pContext, id, parent.getIdentifier(), false);
	}

	public TestResult getTestRunForRunStep(ProjectContext pContext, String id) throws RESTException, URISyntaxException,
			IOException {
		String runContainingStepQuery = "run-step.id[" + id + "]";
		HPEntities testRuns = manager.query(pContext, runContainingStepQuery, HPQCManager.Type.TEST_RUNS, 1);
		if (testRuns.getEntities().size() == 0) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		HPEntity testRun = (HPEntity) testRuns.getEntities().get(0);

		return toTestResult(pContext, testRun, false);
	}

	public RunStep getRunStep(ProjectContext pContext, String id, String parentId, boolean includeInternalLinks)
			throws RESTException, URISyntaxException, IOException {
		HPEntity entity = manager.getRunStep(pContext, id, parentId);
		try {
			return toRunStep(pContext, entity, includeInternalLinks);
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()),
					e);
			return null;
		}
	}

	private RunStep toRunStep(ProjectContext context, HPEntity entity, boolean includeInternalLinks)
			throws URISyntaxException, IOException, RESTException, PersistenceException {
		Mapping mapping = getRunStepMapping(context);
		HPFields fields = entity.getFields();

		// ID
		PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
		String idField = idMapping.getFieldType();
		HPField field = fields.getFieldByName(idField);
		String id = field.getValue();

		// Parent ID
		PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
		String parentFieldName = parentMapping.getFieldType();
		HPField parentField = fields.getFieldByName(parentFieldName);
		String parentId = parentField.getValue();

		// Create the run step.
		String url = getRunStepURL(context, id, parentId);
		RunStep runStep = new RunStep(new URI(url));
		runStep.setIdentifier(id);
		runStep.setParentID(parentId);

		// Title
		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
		String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null) {
			String title = titleField.getValue();
			runStep.setTitle(title);
		}

		URI runURI = new URI(getTestRunURL(context, parentId));
		Link parentRunLink = new Link(runURI);
		runStep.setTestRun(parentRunLink);

		HPField testIdField = fields.getFieldByName("test-id");
		String testId = testIdField.getValue();
		runStep.setTestCaseID(testId);
		URI testURI = new URI(getTestCaseURL(context, testId));
		Link runsLink = new Link(testURI);
		runStep.setRunsTestCase(runsLink);

		PropertyMapping orderMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#stepOrder");
		if (orderMapping != null) {
			HPField stepOrder = fields.getFieldByName(orderMapping.getFieldType());
			if (stepOrder != null) {
				runStep.setStepOrder(stepOrder.getValue());
			}
		}

		PropertyMapping statusMapping = mapping.getPropertyMapping("http://open-services.net/ns/qm#status");
		if (statusMapping != null) {
			HPField status = fields.getFieldByName(statusMapping.getFieldType());
			if (status != null) {
				runStep.setStatus(status.getValue());
			}
		}

		// Service Provider
		runStep.addServiceProvider(new URI(getQMServiceProviderURL(context)));

		// Execution date
		HPField executionDate = fields.getFieldByName("execution-date");
		if (executionDate != null && !"".equals(executionDate.getValue())) {
			String dateString = executionDate.getValue();
			HPField executionTime = fields.getFieldByName("execution-time");

			if (executionTime != null && !"".equals(executionTime.getValue())
					&& !"null".equals(executionTime.getValue())) {
				dateString += " " + executionTime.getValue();
			}
			try {
				Date date = parseHPQCDate(dateString);
				runStep.setExecutionDate(date);
			} catch (ParseException e) {
				String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context,
						dateString, id, "Test Instance", executionDate.getName());
				LOGGER.error(message);
			}
		}

		// Description
		PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
		String descriptionFieldName = descriptionMapping.getFieldType();
		HPField descriptionField = fields.getFieldByName(descriptionFieldName);
		if (descriptionField != null) {
			String description = descriptionField.getValue();
			if (!Utils.isEmpty(description)) {
				String scrubbedDescription = Utils.cleanHtml(description, true);
				runStep.setDescription(scrubbedDescription);
			}
		}

		// Expected
		PropertyMapping expectedMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#expected");
		String expectedFieldName = expectedMapping.getFieldType();
		HPField expectedField = fields.getFieldByName(expectedFieldName);
		if (expectedField != null) {
			String expected = expectedField.getValue();
			if (!Utils.isEmpty(expected)) {
				String scrubbedExpected = Utils.cleanHtml(expected, true);
				runStep.setExpected(scrubbedExpected);
			}
		}

		// Actual
		PropertyMapping actualMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#actual");
		String actualFieldName = actualMapping.getFieldType();
		HPField actualField = fields.getFieldByName(actualFieldName);
		if (actualField != null) {
			String actual = actualField.getValue();
			if (!Utils.isEmpty(actual)) {
				String scrubbedActual = Utils.cleanHtml(actual, true);
				runStep.setActual(scrubbedActual);
			}
		}

		// Related CMs
		if (includeInternalLinks) {
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "run-step");
			if (defects != null) {
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					runStep.getRelatedChangeRequest().add(new Link(link, label));
				}
			}
		}

		return runStep;
	}

}
