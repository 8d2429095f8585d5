package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.RequirementFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomain;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.bind.JAXBException;
import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.model.Link;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {
	private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
	
	private HPQCManager manager;
	
	public List<TestResult> getMyTestRuns(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getMyTestRuns(context);
		List<HPEntity> entityList = entities.getEntities();
		List<TestResult> testRuns = new ArrayList<TestResult>();
		for (HPEntity entity : entityList) {
			try {
				TestResult run = toTestResult(context, entity, false);
				testRuns.add(run);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		return testRuns;
	}
	
	public TestSet getTestSet(ProjectContext context, String id) throws RESTException {
		return getTestSet(context, id, false);
	}
	
	public TestSet getTestSet(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException {
		TestSet testSet = null;

		HPEntity entity = manager.getTestSetByID(context, id);
		try {
			testSet = toTestSet(context, entity, includeInternalLinks);
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
		}
		
		return testSet;
	}
	
	public TestExecutionRecord getTestInstance(ProjectContext context, String id) throws RESTException, URISyntaxException, IOException {
		
		TestExecutionRecord ter = getTestInstance(context, id, false);
		
		fillInTestInstanceTitle(context, ter);
		
		fillInTestSetTitle(context, ter);
	
		return ter;
	}
	
	public TestExecutionRecord getTestInstance(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException, URISyntaxException, IOException {
		
		HPEntity entity = manager.getTestInstance(context, id);
		return toTestExecutionRecord(context, entity, includeInternalLinks);
	}

	private void fillInTestSetTitle(ProjectContext context, TestExecutionRecord ter) {
		try {
			ter.getTestSet().setLabel(getLinkLabel(ter.getTestSetID(),
					getTestSetTitle(context, ter.getTestSetID())));
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToReadTestSetTitle"), ter.getTestSetID()), e);
		}
	}

	public TestExecutionRecord getTestInstanceFromRun(ProjectContext context, TestResult run) throws RESTException, URISyntaxException, IOException {
		TestExecutionRecord ter = null;
			HPEntity entity = manager.getTestInstance(context, run.getTestCycleID());
			if (entity == null) {
				LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotFindTestInstanceForRun"), context, run.getIdentifier()));
			}
			else {
				ter = toTestExecutionRecord(context, entity, false);
				fillInTestInstanceTitle(context, ter);
			}
		
		return ter;
	}

	protected void fillInTestInstanceTitle(ProjectContext context, TestExecutionRecord ter) {
		try {
			String testCaseID = ter.getTestCaseID();
			String testConfigID = ter.getTestConfigID();
			String testConfigName = getTestConfigTitle(context, testConfigID);
			String testCaseTitle = getTestCaseTitle(context, testCaseID);
			String testInstance = ter.getTestInstance();
			ter.setTitle("[" + testInstance + "] " + testConfigName);
			ter.getRunsTestCase().setLabel(getLinkLabel(testCaseID, testCaseTitle));
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotReadTestCaseTitle"), ter.getTestCaseID()), e);
		}
	}
	
	public List<TestExecutionRecord> getAllTestInstances(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getAllTestInstances(context);
		return toTestExecutionRecords(context, entities);
	}

	public List<TestExecutionRecord> getTestInstancesForSet(ProjectContext context, String testSetId) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getTestInstancesForSet(context, testSetId);
		return toTestExecutionRecords(context, entities);
	}
	
	private List<TestExecutionRecord> toTestExecutionRecords(ProjectContext context, HPEntities entities) {
		List<HPEntity> entityList = entities.getEntities();
		List<TestExecutionRecord> testExecutionRecords = new ArrayList<TestExecutionRecord>();
		if (entityList.size() == 0)
			return testExecutionRecords;
		Set<String> testIDs = new HashSet<String>();
		HashMap<String, String> testIDToTitle = new HashMap<String, String>();
		Set<String> testConfigIDs = new HashSet<String>();
		HashMap<String, String> testConfigIDToTitle = new HashMap<String, String>();
		for (HPEntity entity : entityList) {
			try {
				TestExecutionRecord ter = toTestExecutionRecord(context, entity, false);
				testExecutionRecords.add(ter);
				testIDs.add(ter.getTestCaseID());
				testConfigIDs.add(ter.getTestConfigID());
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		try {
			HPEntities tests = manager.getTests(context, testIDs);
			for (HPEntity testEntity : tests.getEntities()) {
				String testID = testEntity.getField("id").getValue();
				String testCaseName = testEntity.getField("name").getValue();
				testIDToTitle.put(testID, testCaseName);
			}
			HPEntities testConfigs = manager.getTestConfigs(context, testConfigIDs);
			for (HPEntity testEntity : testConfigs.getEntities()) {
				String testConfgID = testEntity.getField("id").getValue();
				String testConfigName = testEntity.getField("name").getValue();
				testConfigIDToTitle.put(testConfgID, testConfigName);
			}
			for (TestExecutionRecord ter : testExecutionRecords) {
				String testInstance = ter.getTestInstance();
				String testID = ter.getTestCaseID();
				String testConfigID = ter.getTestConfigID();
				String testCaseName = testIDToTitle.get(testID);
				String testConfigName = testConfigIDToTitle.get(testConfigID);
				ter.setTitle("[" + testInstance + "] " + testConfigName);
				ter.getRunsTestCase().setLabel(getLinkLabel(testID, testCaseName));
			}
		} catch (Exception e) {
			LOGGER.error(Messages.getString("HPQCOSLCManager.FailedToGetTERNames"), e);
		}
		return testExecutionRecords;
	}
	
	protected String getLinkLabel(String id, String name) {
		return id + ": " + name;
	}

	public List<TestResult> getAllTestRuns(ProjectContext context)
			throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getAllTestRuns(context);
		return toTestResults(context, entities);
	}

	public List<TestResult> getRunsForTestInstance(ProjectContext context,
			String testCaseID, String testInstance, String testCyclId) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getRunsForTestInstance(context, testCaseID, testInstance, testCyclId);
		return toTestResults(context, entities);
	}
	
	public TestResult getTestRun(ProjectContext context, String id) throws RESTException, URISyntaxException, IOException {
		return getTestRun(context, id, false);
	}

	public TestResult getTestRun(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException, URISyntaxException, IOException {
		HPEntity entity = manager.getTestRun(context, id);
		TestResult result = toTestResult(context, entity, includeInternalLinks);
		TestExecutionRecord ter = getTestInstanceFromRun(context, result);
		if (ter == null) {
			LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotFindTestInstanceForRun"), context, result.getIdentifier()));
		}
		else {
			result.setProducedByTestExecutionRecord(ter);
		}
		return result;
	}
	
	private List<TestResult> toTestResults(ProjectContext context, HPEntities entities) {
		List<HPEntity> entityList = entities.getEntities();
		List<TestResult> testResults = new ArrayList<TestResult>();
		for (HPEntity entity : entityList) {
			try {
				TestResult result = toTestResult(context, entity, false);
				testResults.add(result);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		return testResults;
	}
	
	private TestResult toTestResult(ProjectContext context, HPEntity entity, boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		Mapping mapping = getTestRunMapping(context);
		return toTestResult(context, entity, mapping, includeInternalLinks);
	}
	
	private TestResult toTestResult(ProjectContext context, HPEntity entity, Mapping mapping, boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		HPFields fields = entity.getFields();
		HPField field;
		
		PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
		String idField = idMapping.getFieldType();
		field = fields.getFieldByName(idField);
		String id = field.getValue();
		
		String url = getTestRunURL(context, id);
		TestResult testResult = new TestResult(new URI(url));
		testResult.setIdentifier(id);
		testResult.addServiceProvider(new URI(getQMServiceProviderURL(context)));
		
		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
		String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null) {
			String title = titleField.getValue();
			testResult.setTitle(title);
		}

		
		// Last modified date
		PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
		if (lastModifiedField != null) {
			String modifiedString = lastModifiedField.getValue();
			if (! Utils.isEmpty(modifiedString)) {
				DateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				try {
					Date modifiedDate = f.parse(modifiedString);
					testResult.setModified(modifiedDate);
				} catch (ParseException e) {
					String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Run", lastModifiedField.getName());
					LOGGER.error(message);
				}
			}
		}
		
		HPField testIdField = fields.getFieldByName("test-id");
		if (testIdField != null) {
			String testId = testIdField.getValue();
			testResult.setTestCaseID(testId);
			URI testURI = new URI(getTestCaseURL(context, testId));
			testResult.setReportsOnTestCase(testURI);
			try {
				TestCase testCase = getTestCase(context, testId);
				testResult.setReportsOnTestPlan(testCase.getTestPlan());
			} catch (JAXBException e) {
				String msg = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToGetRelatedTestPlan"), testId, e);
				LOGGER.error(msg);
			}
		}
		
		HPField testInstance = fields.getFieldByName("test-instance");
		if (testInstance != null)
			testResult.setTestInstance(testInstance.getValue());
		
		PropertyMapping statusMapping = mapping.getPropertyMapping("http://open-services.net/ns/qm#status");
		if (statusMapping != null) {
			HPField status = fields.getFieldByName(statusMapping.getFieldType());
			if (status != null)
				testResult.setStatus(status.getValue());
		}
		PropertyMapping ownerMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
		if (ownerMapping != null) {
			HPField owner = fields.getFieldByName(ownerMapping.getFieldType());
			if (owner != null)
				testResult.setContributor(toPerson(context, owner));
		}
		
		HPField executionDate = fields.getFieldByName("execution-date");
		if (executionDate != null && !"".equals(executionDate.getValue())) {
			String dateString = executionDate.getValue();
			HPField executionTime = fields.getFieldByName("execution-time");
			if (executionTime != null && !"".equals(executionTime.getValue())) {
				dateString += (" " + executionTime.getValue());
			}
			try {
				Date date = parseHPQCDate(dateString);
				testResult.setExecutionDate(date);
			} catch (ParseException e) {
				String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, dateString, id, "Run", executionDate.getName());
				LOGGER.error(message);
			}
		}

		HPField duration = fields.getFieldByName("duration");
		if (duration != null)
			testResult.setDuration(duration.getValue());
		
		HPField draft = fields.getFieldByName("draft");
		if (draft != null) 
			testResult.setDraft(draft.getValue());

		HPField comments = fields.getFieldByName("comments");
		if (comments != null && !"".equals(comments.getValue())) {
			String commentHtml = Utils.cleanHtml(comments.getValue(), true);
			testResult.setComments(commentHtml);
		}
		
		field = fields.getFieldByName("host");
		if (field != null && !"".equals(field.getValue()))
			testResult.setHost(field.getValue());
		
		field = fields.getFieldByName("test-config-id");
		if (field != null && !"".equals(field.getValue()))
			testResult.setTestConfigID(field.getValue());
		
		field = fields.getFieldByName("pinned-baseline");
		if (field != null && !"".equals(field.getValue()))
			testResult.setPinnedBaseline(field.getValue());
		
		field = fields.getFieldByName("state");
		if (field != null && !"".equals(field.getValue()))
			testResult.setState(field.getValue());
		
		field = fields.getFieldByName("run-ver-stamp");
		if (field != null && !"".equals(field.getValue()))
			testResult.setRunVerStamp(field.getValue());
		
		field = fields.getFieldByName("os-name");
		if (field != null && !"".equals(field.getValue()))
			testResult.setOsName(field.getValue());
		
		field = fields.getFieldByName("os-sp");
		if (field != null && !"".equals(field.getValue()))
			testResult.setOsServicePack(field.getValue());
		
		field = fields.getFieldByName("os-config");
		if (field != null && !"".equals(field.getValue()))
			testResult.setOsConfig(field.getValue());
		
		field = fields.getFieldByName("os-build");
		if (field != null && !"".equals(field.getValue()))
			testResult.setOsBuild(field.getValue());
		
		field = fields.getFieldByName("cycle-id");
		if (field != null && !"".equals(field.getValue()))
			testResult.setCycleID(field.getValue());
		
		field = fields.getFieldByName("testcycl-id");
		if (field != null && !"".equals(field.getValue()))
			testResult.setTestCycleID(field.getValue());
		
		field = fields.getFieldByName("cycle-name");
		if (field != null && !"".equals(field.getValue()))
			testResult.setCycleName(field.getValue());
		
		field = fields.getFieldByName("subtype-id");
		if (field != null && field.getValue() != null && !"".equals(field.getValue())) {
			String subTypeID = field.getValue();
			testResult.setSubType(subTypeID.substring(subTypeID.lastIndexOf(".") + 1));
		}
		
		if (includeInternalLinks) {
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "run");
			if (defects != null) {
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					testResult.getAffectedByChangeRequest().add(new Link(link, label));
				}
			}
		}
		
		return testResult;
	}


	public Domain getDomain(String name) throws RESTException, URISyntaxException {
		HPDomain entity = manager.getDomain(name);
		return toDomain(entity);
	}


	protected TestPlan toTestPlan(ProjectContext context, HPEntity entity, HPLinks links) throws URISyntaxException, IOException {
		TestPlan plan = toTestPlan(context, entity);
		for (HPLink link : links.getLinks()) {
			if ("validatesRequirementCollection".equals(link.getType())) {
				URI resource = new URI(link.getResource());
				plan.getValidatesRequirementCollections().add(new Link(resource, link.getLabel()));
			}
		}
		return plan;
	}
	private List<TestPlan> toTestPlans(ProjectContext context, HPEntities entities) {
		List<HPEntity> entityList = entities.getEntities();
		List<TestPlan> testPlans = new ArrayList<TestPlan>();
		for (HPEntity entity : entityList) {
			try {
				TestPlan testPlan = toTestPlan(context, entity);
				testPlans.add(testPlan);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		return testPlans;
	}


	public TestFolderTree getTestPlanFolders(ProjectContext context, String parentId) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getAllTestFolders(context, parentId);
		List<HPEntity> entityList = entities.getEntities();
		TestFolderTree tree = new TestFolderTree(parentId);
		for (HPEntity entity : entityList) {
			try {
				TestPlan plan = toTestPlan(context, entity);
				tree.add(plan);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		
		return tree;
	}


	public RequirementFolderTree getRequirementFolderTree(ProjectContext context, String parentId) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getAllRequirementFolders(context, parentId);
		List<HPEntity> entityList = entities.getEntities();
		RequirementFolderTree tree = new RequirementFolderTree(parentId);
		for (HPEntity entity : entityList) {
			try {
				RequirementCollection collection = toRequirementCollection(context, entity, false);
				tree.add(collection);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		
		return tree;
	}


	public TestCase getTestCase(ProjectContext context, String id) throws RESTException, JAXBException {
		return getTestCase(context, id, false);
	}


}
