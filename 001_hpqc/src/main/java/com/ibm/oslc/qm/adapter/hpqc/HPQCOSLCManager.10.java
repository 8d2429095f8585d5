package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFieldDefinition;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLists;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import org.eclipse.lyo.oslc4j.core.model.Link;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {
    private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
    private HPQCManager manager;
    private HPServerProperties serverProperties;

    private Mapping createDefaultRequirementMapping(ProjectContext context, String mappingURL)
            throws URISyntaxException, RESTException {
        URI uri = new URI(mappingURL);

        // Get the field customization and the list definitions
        HPCustomization customization = manager.getRequirementFields(context);
        HPLists listDefinitions = manager.getRequirementLists(context);

        Mapping mapping = new Mapping(uri);
        Set<String> defaultMapped = new HashSet<>();

        URI resourceType = new URI("http://open-services.net/ns/rm#Requirement");
        mapping.setResourceType(resourceType);
        mapping.setEntityType("requirement");

        // Layer in some known default values
        PropertyMapping idMapping = new PropertyMapping();
        URI propertyType = new URI("http://purl.org/dc/terms/identifier");
        idMapping.setPropertyType(propertyType);
        idMapping.setFieldType("id");
        idMapping.setTitle("Identifier");
        mapping.getPropertyMappings().add(idMapping);
        defaultMapped.add("id");

        PropertyMapping nameMapping = new PropertyMapping();
        URI titleProperty = new URI("http://purl.org/dc/terms/title");
        nameMapping.setPropertyType(titleProperty);
        nameMapping.setFieldType("name");
        nameMapping.setTitle("Name");
        mapping.getPropertyMappings().add(nameMapping);
        defaultMapped.add("name");

        PropertyMapping descriptionMapping = new PropertyMapping();
        URI descriptionProperty = new URI("http://purl.org/dc/terms/description");
        descriptionMapping.setPropertyType(descriptionProperty);
        if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_5)) {
            descriptionMapping.setFieldType("description");
        } else {
            descriptionMapping.setFieldType("req-comment");
        }
        descriptionMapping.setTitle("Description");
        mapping.getPropertyMappings().add(descriptionMapping);
        defaultMapped.add("description");

        PropertyMapping parentMapping = new PropertyMapping();
        URI parentProperty = new URI("https://jazz.net/ns/hpqm#parentId");
        parentMapping.setPropertyType(parentProperty);
        parentMapping.setFieldType("parent-id");
        parentMapping.setTitle("Parent Folder");
        mapping.getPropertyMappings().add(parentMapping);
        defaultMapped.add("parent-id");

        PropertyMapping ownerMapping = new PropertyMapping();
        URI ownerProperty = new URI("http://purl.org/dc/terms/contributor");
        ownerMapping.setPropertyType(ownerProperty);
        ownerMapping.setFieldType("owner");
        ownerMapping.setTitle("Owner");
        mapping.getPropertyMappings().add(ownerMapping);
        defaultMapped.add("owner");

        PropertyMapping lastModifedMapping = new PropertyMapping();
        URI lastModifiedProperty = new URI("http://purl.org/dc/terms/modified");
        lastModifedMapping.setPropertyType(lastModifiedProperty);
        lastModifedMapping.setFieldType("last-modified");
        lastModifedMapping.setTitle("Last Modified");
        mapping.getPropertyMappings().add(lastModifedMapping);
        defaultMapped.add("last-modified");

        PropertyMapping creationTimeMapping = new PropertyMapping();
        URI creationTimeProperty = new URI("http://purl.org/dc/terms/created");
        creationTimeMapping.setPropertyType(creationTimeProperty);
        creationTimeMapping.setFieldType("creation-time");
        creationTimeMapping.setTitle("Creation Time");
        mapping.getPropertyMappings().add(creationTimeMapping);
        defaultMapped.add("creation-time");

        for (HPFieldDefinition fieldDefinition : customization.getFields()) {
            if (defaultMapped.contains(fieldDefinition.getName()))
                continue;
            PropertyMapping property = new PropertyMapping();
            URI propertyURI = new URI("https://jazz.net/ns/hpqm#" + fieldDefinition.getName());
            property.setPropertyType(propertyURI);
            property.setFieldType(fieldDefinition.getName());
            property.setTitle(fieldDefinition.getLabel());
            if ("true".equals(fieldDefinition.getRequired())) {
                if ("type-id".equals(fieldDefinition.getName())) {
                    property.setDisplayForCreate(true);
                    property.setDefaultValue("0");
                } else {
                    setRequiredPropertyValues(listDefinitions, fieldDefinition, property,
                            getGeneratedRequirementDefaultFieldValue());
                }
            }
            mapping.getPropertyMappings().add(property);
        }
        return mapping;
    }

    private Mapping createDefaultChangeRequestMapping(ProjectContext context, String mappingURL)
            throws URISyntaxException, RESTException {
        URI uri = new URI(mappingURL);

        // Get the field customization
        HPCustomization customization = manager.getDefectFields(context);

        Mapping mapping = new Mapping(uri);
        Set<String> defaultMapped = new HashSet<>();

        URI resourceType = new URI("http://open-services.net/ns/cm#ChangeRequest");
        mapping.setResourceType(resourceType);
        mapping.setEntityType("defect");

        // Layer in some known default values
        PropertyMapping idMapping = new PropertyMapping();
        URI propertyType = new URI("http://purl.org/dc/terms/identifier");
        idMapping.setPropertyType(propertyType);
        idMapping.setFieldType("id");
        idMapping.setTitle("Identifier");
        mapping.getPropertyMappings().add(idMapping);
        defaultMapped.add("id");

        PropertyMapping nameMapping = new PropertyMapping();
        URI titleProperty = new URI("http://purl.org/dc/terms/title");
        nameMapping.setPropertyType(titleProperty);
        nameMapping.setFieldType("name");
        nameMapping.setTitle("Name");
        mapping.getPropertyMappings().add(nameMapping);
        defaultMapped.add("name");

        PropertyMapping descriptionMapping = new PropertyMapping();
        URI descriptionProperty = new URI("http://purl.org/dc/terms/description");
        descriptionMapping.setPropertyType(descriptionProperty);
        descriptionMapping.setFieldType("description");
        descriptionMapping.setTitle("Description");
        mapping.getPropertyMappings().add(descriptionMapping);
        defaultMapped.add("description");

        PropertyMapping ownerMapping = new PropertyMapping();
        URI ownerProperty = new URI("http://purl.org/dc/terms/contributor");
        ownerMapping.setPropertyType(ownerProperty);
        ownerMapping.setFieldType("owner");
        ownerMapping.setTitle("Owner");
        mapping.getPropertyMappings().add(ownerMapping);
        defaultMapped.add("owner");

        PropertyMapping detectedByMapping = new PropertyMapping();
        URI detectedByProperty = new URI("http://purl.org/dc/terms/creator");
        detectedByMapping.setPropertyType(detectedByProperty);
        detectedByMapping.setFieldType("detected-by");
        detectedByMapping.setTitle("Detected by");
        mapping.getPropertyMappings().add(detectedByMapping);
        defaultMapped.add("detected-by");

        PropertyMapping lastModifedMapping = new PropertyMapping();
        URI lastModifiedProperty = new URI("http://purl.org/dc/terms/modified");
        lastModifedMapping.setPropertyType(lastModifiedProperty);
        lastModifedMapping.setFieldType("last-modified");
        lastModifedMapping.setTitle("Last Modified");
        mapping.getPropertyMappings().add(lastModifedMapping);
        defaultMapped.add("last-modified");

        PropertyMapping creationTimeMapping = new PropertyMapping();
        URI creationTimeProperty = new URI("http://purl.org/dc/terms/created");
        creationTimeMapping.setPropertyType(creationTimeProperty);
        creationTimeMapping.setFieldType("creation-time");
        creationTimeMapping.setTitle("Creation Time");
        mapping.getPropertyMappings().add(creationTimeMapping);
        defaultMapped.add("creation-time");

        PropertyMapping closedTimeMapping = new PropertyMapping();
        URI closedTimeProperty = new URI("http://open-services.net/ns/cm#closeDate");
        closedTimeMapping.setPropertyType(closedTimeProperty);
        closedTimeMapping.setFieldType("closing-date");
        closedTimeMapping.setTitle("Close Date");
        mapping.getPropertyMappings().add(closedTimeMapping);
        defaultMapped.add("closing-date");

        PropertyMapping statusMapping = new PropertyMapping();
        URI statusProperty = new URI("status");
        statusMapping.setPropertyType(statusProperty);
        statusMapping.setFieldType("status");
        statusMapping.setTitle("Status");
        mapping.getPropertyMappings().add(statusMapping);
        defaultMapped.add("status");

        PropertyMapping severityMapping = new PropertyMapping();
        URI severityProperty = new URI("http://open-services.net/ns/cm-x#severity");
        severityMapping.setPropertyType(severityProperty);
        severityMapping.setFieldType("severity");
        severityMapping.setTitle("Severity");
        mapping.getPropertyMappings().add(severityMapping);
        defaultMapped.add("severity");

        PropertyMapping priorityMapping = new PropertyMapping();
        URI priorityProperty = new URI("http://open-services.net/ns/cm-x#priority");
        priorityMapping.setPropertyType(priorityProperty);
        priorityMapping.setFieldType("priority");
        priorityMapping.setTitle("Priority");
        mapping.getPropertyMappings().add(priorityMapping);
        defaultMapped.add("priority");

        for (HPFieldDefinition fieldDefinition : customization.getFields()) {
            if (defaultMapped.contains(fieldDefinition.getName()))
                continue;
            PropertyMapping property = new PropertyMapping();
            URI propertyURI = new URI("https://jazz.net/ns/hpqm#" + fieldDefinition.getName());
            property.setPropertyType(propertyURI);
            property.setFieldType(fieldDefinition.getName());
            property.setTitle(fieldDefinition.getLabel());
            if ("true".equals(fieldDefinition.getRequired())) {
                property.setDisplayForCreate(true);
                property.setDefaultValue("Generated Defect");
            }
            mapping.getPropertyMappings().add(property);
        }
        return mapping;
    }

    public TestSet toTestSet(ProjectContext context, HPEntity entity, boolean includeInternalLinks)
            throws URISyntaxException, IOException, RESTException {
        Mapping mapping = getTestSetMapping(context);
        HPFields fields = entity.getFields();
        PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
        String idField = idMapping.getFieldType();
        HPField field = fields.getFieldByName(idField);
        String id = field.getValue();
        String url = getTestSetURL(context, id);
        TestSet set = new TestSet(new URI(url));
        set.setIdentifier(id);

        PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
        String titleFieldName = titleMapping.getFieldType();
        HPField titleField = fields.getFieldByName(titleFieldName);
        if (titleField != null) {
            String title = titleField.getValue();
            set.setTitle(title);
        }

        PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
        String descriptionFieldName = descriptionMapping.getFieldType();
        HPField descriptionField = fields.getFieldByName(descriptionFieldName);
        if (descriptionField != null) {
            String description = descriptionField.getValue();
            if (!Utils.isEmpty(description)) {
                String scrubbedDescription = Utils.cleanHtml(description, true);
                set.setDescription(scrubbedDescription);
            }
        }

        PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
        String lastModifiedFieldName = lastModifiedMapping.getFieldType();
        HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
        if (lastModifiedField != null) {
            String modifiedString = lastModifiedField.getValue();
            if (!Utils.isEmpty(modifiedString)) {
                // 2012-03-21 06:03:28
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                try {
                    Date modifiedDate = f.parse(modifiedString);
                    set.setModified(modifiedDate);
                } catch (ParseException e) {
                    String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"),
                            context, modifiedString, id, "Test Set", lastModifiedField.getName());
                    LOGGER.error(message);
                }
            }
        }

        if (includeInternalLinks) {
            List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "test-set");
            if (defects != null) {
                for (ChangeRequest cmResource : defects) {
                    URI link = cmResource.getAbout();
                    String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
                    set.getRelatedChangeRequest().add(new Link(link, label));
                }
            }
        }
        return set;
    }

    private List<TestSet> toTestSets(ProjectContext context, HPEntities entities) {
        List<HPEntity> entityList = entities.getEntities();
        List<TestSet> testResults = new ArrayList<>();
        for (HPEntity entity : entityList) {
            try {
                TestSet result = toTestSet(context, entity, false);
                testResults.add(result);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()),
                        e);
            }
        }
        return testResults;
    }

    private TestExecutionRecord toTestExecutionRecord(ProjectContext context, HPEntity entity,
            boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
        Mapping mapping = getTestInstanceMapping(context);
        HPFields fields = entity.getFields();
        PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
        String idField = idMapping.getFieldType();
        HPField field = fields.getFieldByName(idField);
        String id = field.getValue();
        String url = getTestInstanceURL(context, id);
        TestExecutionRecord ter = new TestExecutionRecord(new URI(url));
        ter.setIdentifier(id);
        ter.addServiceProvider(new URI(getQMServiceProviderURL(context)));
        ter.setTitle(MessageFormat.format("Test Instance {0}", id));

        PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
        String lastModifiedFieldName = lastModifiedMapping.getFieldType();
        HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
        if (lastModifiedField != null) {
            String modifiedString = lastModifiedField.getValue();
            if (!Utils.isEmpty(modifiedString)) {
                // modifiedString = 2012-03-21 06:03:28
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                try {
                    Date modifiedDate = f.parse(modifiedString);
                    ter.setModified(modifiedDate);
                } catch (ParseException e) {
                    String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"),
                            context, modifiedString, id, "Test Instance", lastModifiedField.getName());
                    LOGGER.error(message);
                }
            }
        }

        HPField testIdField = fields.getFieldByName("test-id");
        String testId = testIdField.getValue();
        ter.setTestCaseID(testId);
        URI testURI = new URI(getTestCaseURL(context, testId));
        Link runsLink = new Link(testURI);
        ter.setRunsTestCase(runsLink);
        HPField testInstance = fields.getFieldByName("test-instance");
        if (testInstance != null)
            ter.setTestInstance(testInstance.getValue());

        PropertyMapping orderMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#testOrder");
        if (orderMapping != null) {
            HPField testOrder = fields.getFieldByName(orderMapping.getFieldType());
            if (testOrder != null)
                ter.setTestOrder(testOrder.getValue());
        }

        PropertyMapping statusMapping = mapping.getPropertyMapping("http://open-services.net/ns/qm#status");
        if (statusMapping != null) {
            HPField status = fields.getFieldByName(statusMapping.getFieldType());
            if (status != null)
                ter.setStatus(status.getValue());
        }

        PropertyMapping ownerMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
        if (ownerMapping != null) {
            HPField owner = fields.getFieldByName(ownerMapping.getFieldType());
            if (owner != null)
                ter.setContributor(toPerson(context, owner));
        }

        PropertyMapping actualTesterMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#actualTester");
        if (actualTesterMapping != null) {
            HPField actualTester = fields.getFieldByName(actualTesterMapping.getFieldType());
            if (actualTester != null)
                ter.setActualTester(toPerson(context, actualTester));
        }

        HPField executionDate = fields.getFieldByName("exec-date");
        if (executionDate != null && !"".equals(executionDate)) {
            // Combine the date and time fields to get the execution date and time
            String dateString = executionDate.getValue();
            HPField executionTime = fields.getFieldByName("exec-time");
            if (executionTime != null && !"".equals(executionTime) && !"null".equals(executionTime))
                dateString = dateString + " " + executionTime.getValue();
            try {
                Date date = parseHPQCDate(dateString);
                ter.setExecutionDate(date);
            } catch (ParseException e) {
                String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"),
                        context, dateString, id, "Test Instance", executionDate.getName());
                LOGGER.error(message);
            }
        }

        HPField cycle = fields.getFieldByName("assign-rcyc");
        if (cycle != null && !"".equals(cycle)) {
            ter.setCycle(cycle.getReferenceValue());
        }

        HPField type = fields.getFieldByName("subtype-id");
        if (type != null && type.getValue() != null && !"".equals(type)) {
            String subTypeID = type.getValue();
            ter.setSubType(subTypeID.substring(subTypeID.lastIndexOf(".") + 1));
        }

        HPField cycleIdField = fields.getFieldByName("cycle-id");
        if (cycleIdField != null && !"".equals(cycleIdField)) {
            String cycleId = cycleIdField.getValue();
            ter.setTestSetID(cycleId);
            URI testSetURI = new URI(getTestSetURL(context, cycleId));
            Link testSetLink = new Link(testSetURI);
            ter.setTestSet(testSetLink);
        }

        HPField testConfigField = fields.getFieldByName("test-config-id");
        if (testConfigField != null && !"".equals(testConfigField.getValue())) {
            ter.setTestConfigID(testConfigField.getValue());
        }

        if (includeInternalLinks) {
            List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "test-instance");
            if (defects != null) {
                for (ChangeRequest cmResource : defects) {
                    URI link = cmResource.getAbout();
                    String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
                    ter.getRelatedChangeRequest().add(new Link(link, label));
                }
            }
        }
        return ter;
    }

}
