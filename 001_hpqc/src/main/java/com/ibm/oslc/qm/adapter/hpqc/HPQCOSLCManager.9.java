package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFieldDefinition;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPItem;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPList;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLists;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPUser;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.MappingManager;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import org.apache.log4j.Logger;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants
{
	private static final Logger	LOGGER	= Logger.getLogger(HPQCOSLCManager.class);
	
	
	
	private String baseURL;


	private HPQCSession session;
	private HPQCManager manager;
	private HttpServletRequest request;

	

	

	public HPDefectLinks getHPDefectLinks(ProjectContext context, String id) throws RESTException, UnsupportedEncodingException
	{
		return this.manager.getDefectLinks(context, id);
	}
	

	
	public ChangeRequest toChangeRequest(ProjectContext context, HPEntity entity, Mapping mapping) throws URISyntaxException, IOException, RESTException
	{
		HPFields fields = entity.getFields();

		Set<String> defaultMapped = new HashSet<String>();

		PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
		String idField = idMapping.getFieldType();
		HPField field = fields.getFieldByName(idField);

		String id = field.getValue();
		defaultMapped.add("http://purl.org/dc/terms/identifier");

		String url = getDefectURL(context, id);
		ChangeRequest defect = new ChangeRequest(new URI(url));
		defect.setIdentifier(id);

		defect.setServiceProvider(new URI(getCMServiceProviderURL(context)));

		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
		String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null)
		{
			String title = titleField.getValue();
			defect.setTitle(title);
		}
		defaultMapped.add("http://purl.org/dc/terms/title");

		PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
		String descriptionFieldName = descriptionMapping.getFieldType();
		HPField descriptionField = fields.getFieldByName(descriptionFieldName);
		if (descriptionField != null)
		{
			// The description is stored with its HTML scrubbed.
			String description = descriptionField.getValue();
			if (!Utils.isEmpty(description))
			{
				String scrubbedDescription = Utils.cleanHtml(description, true);
				defect.setDescription(scrubbedDescription);
			}
			defaultMapped.add("http://purl.org/dc/terms/description");
		}

		PropertyMapping createdMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/created");
		if (createdMapping != null)
		{
			String createdFieldName = createdMapping.getFieldType();
			HPField createdField = fields.getFieldByName(createdFieldName);
			if (createdField != null)
			{
				String createdString = createdField.getValue();
				if (!Utils.isEmpty(createdString))
				{
					try
					{
						Date createdDate = parseHPQCDate(createdString);
						defect.setCreated(createdDate);
					}
					catch (ParseException e)
					{
						String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, createdString, id, "Defect", createdField.getName());
						LOGGER.error(message);
					}
				}
			}
		}
		defaultMapped.add("http://purl.org/dc/terms/created");

		PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
		if (lastModifiedMapping != null)
		{
			String lastModifiedFieldName = lastModifiedMapping.getFieldType();
			HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);

			if (lastModifiedField != null)
			{
				String modifiedString = lastModifiedField.getValue();
				if (!Utils.isEmpty(modifiedString))
				{
					try
					{
						Date modifiedDate = parseHPQCDate(modifiedString);
						defect.setModified(modifiedDate);
					}
					catch (ParseException e)
					{
						String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Defect", lastModifiedField.getName());
						LOGGER.error(message);
					}
				}
			}
		}
		defaultMapped.add("http://purl.org/dc/terms/modified");

		PropertyMapping closeDateMapping = mapping.getPropertyMapping("http://open-services.net/ns/cm#closeDate");
		if (closeDateMapping != null)
		{
			String closeDateFieldName = closeDateMapping.getFieldType();
			HPField closeDateField = fields.getFieldByName(closeDateFieldName);

			if (closeDateField != null)
			{
				String closeDateString = closeDateField.getValue();
				if (!Utils.isEmpty(closeDateString))
				{
					try
					{
						Date closeDate = parseHPQCDate(closeDateString);
						defect.setCloseDate(closeDate);
					}
					catch (ParseException e)
					{
						String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, closeDateString, id, "Defect", closeDateField.getName());
						LOGGER.error(message);
					}
				}
			}
		}
		defaultMapped.add("http://open-services.net/ns/cm#closeDate");

		PropertyMapping contributorMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
		if (contributorMapping != null)
		{
			String contributorName = contributorMapping.getFieldType();
			HPField contributorField = fields.getFieldByName(contributorName);
			if (contributorField != null)
			{
				// toPerson returns null for an empty value.
				Person owner = toPerson(context, contributorField);
				if (owner != null)
				{
					defect.getContributors().add(owner);
				}
			}
		}
		defaultMapped.add("http://purl.org/dc/terms/contributor");

		PropertyMapping detectedByMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/creator");
		if (detectedByMapping != null)
		{
			String creatorName = detectedByMapping.getFieldType();
			HPField creatorField = fields.getFieldByName(creatorName);
			if (creatorField != null)
			{
				// toPerson returns null for an empty value.
				Person owner = toPerson(context, creatorField);
				if (owner != null)
				{
					defect.getCreators().add(owner);
				}
			}
		}
		defaultMapped.add("http://purl.org/dc/terms/creator");

		PropertyMapping statusMapping = mapping.getPropertyMapping("status");
		if (statusMapping != null)
		{
			String statusFieldName = statusMapping.getFieldType();
			HPField statusField = fields.getFieldByName(statusFieldName);
			if (statusField != null)
			{

				String status = statusField.getValue();

				defect.setStatus(status);

				if (status.equals("Closed"))
				{
					defect.setVerified(true);
					defect.setClosed(true);
				}
				else
				{
					defect.setVerified(false);
					defect.setClosed(false);
				}

				if (status.equals("Open") || status.equals("Reopen"))
				{
					defect.setInProgress(true);
				}
				else
				{
					defect.setInProgress(false);
				}

				if (status.equals("Fixed"))
				{
					defect.setFixed(true);
				}
				else
				{
					defect.setFixed(false);
				}

				defect.setApproved(false);
				defect.setReviewed(false);
			}

		}
		defaultMapped.add("http://open-services.net/ns/cm-x#severity");

		PropertyMapping severityMapping = mapping.getPropertyMapping("http://open-services.net/ns/cm-x#severity");
		if (severityMapping != null)
		{
			String severityFieldName = severityMapping.getFieldType();
			HPField severityField = fields.getFieldByName(severityFieldName);
			if (severityField != null)
			{
				defect.setSeverity(severityField.getValue());
			}
		}
		defaultMapped.add("http://open-services.net/ns/cm-x#severity");

		PropertyMapping priorityMapping = mapping.getPropertyMapping("http://open-services.net/ns/cm-x#priority");
		if (priorityMapping != null)
		{
			String priorityFieldName = priorityMapping.getFieldType();
			HPField priorityField = fields.getFieldByName(priorityFieldName);
			if (priorityField != null)
			{
				defect.setPriority(priorityField.getValue());
			}
		}
		defaultMapped.add("http://open-services.net/ns/cm-x#priority");

		// Go through the other properties in the mapping and just add
		// them to extended properties...
		for (PropertyMapping property : mapping.getPropertyMappings())
		{
			// Ignore the default mappings that we already set above
			if (defaultMapped.contains(property.getPropertyType().toString()))
				continue;

			
			QName propertyQName = new QName("https://jazz.net/ns/hpqm#", property.getFieldType(), "oslc_hpqm");
			
			HPField next = entity.getField(property.getFieldType());
			if (next != null)
			{
				if(next.getValue() != null){
					defect.getExtendedProperties().put(propertyQName, next.getValue());
				}
			}
			
		}

		return defect;
	}
	
	public Mapping getRequirementMapping(ProjectContext context) throws URISyntaxException, IOException, RESTException
	{
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "requirement");

		Mapping mapping = null;
		try
		{
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		}
		catch (PersistenceException e)
		{
			LOGGER.error(e.getMessage(), e);
		}

		if (mapping == null)
		{
			mapping = getDefaultRequirementMapping(context, mappingURL);
		}

		return mapping;
	}

	public Mapping getTestCaseMapping(ProjectContext context) throws URISyntaxException, IOException, RESTException
	{
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "testCase");

		Mapping mapping = null;
		try
		{
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		}
		catch (PersistenceException e)
		{
			LOGGER.error(e.getMessage(), e);
		}

		if (mapping == null)
		{
			mapping = getDefaultTestCaseMapping(context, mappingURL);
		}

		return mapping;
	}
	
	public Mapping getChangeRequestMapping(ProjectContext context) throws URISyntaxException, IOException, RESTException
	{
		String mappingURL = MappingManager.INSTANCE.getMappingURL(baseURL, context, "defect");

		Mapping mapping = null;
		try
		{
			mapping = MappingManager.INSTANCE.getMapping(mappingURL);
		}
		catch (PersistenceException e)
		{
			LOGGER.error(e.getMessage(), e);
		}

		if (mapping == null)
		{
			mapping = createDefaultChangeRequestMapping(context, mappingURL);
		}

		return mapping;
	}
	
	private Date parseHPQCDate(String dateString) throws ParseException
	{

		try
		{
			DateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return longDateFormat.parse(dateString);
		}
		catch (ParseException e)
		{
			DateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			return shortDateFormat.parse(dateString);
		}
	}
	
	private Person toPerson(ProjectContext context, HPField field) throws URISyntaxException
	{
		if (field == null || "".equals(field.getValue()))
		{
			return null;
		}

		String userId = field.getValue();

		URI personURI = getURI(context, "users", userId);
		Person person = new Person(personURI);
		person.setName(field.getValue());

		return person;
	}
	
	public Person toPerson(ProjectContext context, HPUser hpUser) throws URISyntaxException
	{
		Person person = null;

		if (hpUser != null)
		{
			URI personURI = getURI(context, "users", hpUser.getName());
			person = new Person(personURI);
			person.setIdentifier(hpUser.getName());
			person.setNickname(hpUser.getName());

			String fullName = hpUser.getFullName();
			if (fullName != null && !"".equals(fullName))
				person.setName(fullName);

			String email = hpUser.getEmail();
			if (email != null && !"".equals(email))
			{
				try
				{
					person.setMbox(new URI("mailto:" + URLEncoder.encode(email, "UTF-8")));
				}
				catch (Exception e)
				{
					LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotSetMailToForUser"), hpUser.getName(), email), e);
				}
				
				person.setEmail(hpUser.getEmail());
			}

			String phone = hpUser.getPhone();
			if (phone != null && !"".equals(phone))
				person.setPhone(phone);
		}

		return person;
	}
	
	private Mapping getDefaultTestCaseMapping(ProjectContext context, String mappingURL) throws URISyntaxException, RESTException
	{
		Mapping mapping = getCachedMapping(context, "com.ibm.oslc.qm.adapter.hpqc.testCaseMapping");
		if (mapping == null)
		{
			mapping = createDefaultTestCaseMapping(context, mappingURL);
		}
		return mapping;
	}
	
	private Mapping getDefaultRequirementMapping(ProjectContext context, String mappingURL) throws URISyntaxException, RESTException
	{
		Mapping mapping = getCachedMapping(context, "com.ibm.oslc.qm.adapter.hpqc.requirementMapping");

		if (mapping == null)
		{
			mapping = createDefaultRequirementMapping(context, mappingURL);
		}

		return mapping;
	}
	


	private Mapping getCachedMapping(ProjectContext context, String key)
	{
		if (System.getProperty("com.ibm.oslc.qm.adapter.hpqc.disableSessionMappingCache") != null)
		{
			if ("true".equalsIgnoreCase(System.getProperty("com.ibm.oslc.qm.adapter.hpqc.disableSessionMappingCache")))
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Session caching of the mappings is disabled. It will be fetched from the HP ALM server.");
				}
				return null;
			}
		}

		if (request == null)
		{
			return null;
		}
		Mapping mapping = (Mapping) request.getSession().getAttribute(key + "." + context.getDomain() + "." + context.getProject());
		if (LOGGER.isDebugEnabled())
		{
			if (mapping != null)
			{
				LOGGER.debug("Mapping found in session cache for project " + context + ". (" + key + ")");
			}
		}
		return mapping;
	}
	
	private Mapping createDefaultTestCaseMapping(ProjectContext context, String mappingURL) throws URISyntaxException, RESTException
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Test case mapping being requested from the HP ALM server for project " + context + ".");
		}
		URI uri = new URI(mappingURL);

		HPCustomization customization = manager.getTestFields(context);
		HPLists listDefinitions = manager.getTestLists(context);

		Mapping mapping = new Mapping(uri);
		Set<String> defaultMapped = new HashSet<String>();

		URI resourceType = new URI("http://open-services.net/ns/qm#TestCase");
		mapping.setResourceType(resourceType);
		mapping.setEntityType("test");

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

		// Add the rest of the fields
		for (HPFieldDefinition fieldDefinition : customization.getFields())
		{
			// Skip the already mapped fields
			if (defaultMapped.contains(fieldDefinition.getName()))
				continue;

			PropertyMapping property = new PropertyMapping();
			URI propertyURI = new URI("https://jazz.net/ns/hpqm#" + fieldDefinition.getName());
			property.setPropertyType(propertyURI);
			property.setFieldType(fieldDefinition.getName());
			property.setTitle(fieldDefinition.getLabel());
			
			if ("true".equals(fieldDefinition.getRequired()))
			{
				setRequiredPropertyValues(listDefinitions, fieldDefinition, property, getGeneratedTestDefaultFieldValue());
			}
			
			mapping.getPropertyMappings().add(property);
		}

		return mapping;
	}
	
	protected String getGeneratedTestDefaultFieldValue()
	{
		return System.getProperty("com.ibm.oslc.qm.adapter.hpqc.reconcile.test.defaultValue", 
				"Generated Test Case");
	}

	protected String getGeneratedRequirementDefaultFieldValue()
	{
		return System.getProperty("com.ibm.oslc.qm.adapter.hpqc.reconcile.requirement.defaultValue", 
				"Generated Requirement");
	}
	
	/**
	 * Called when we determine that a field is required in the HPQC
	 * server side. We take some guesses, particularly with fields
	 * that are verified (i.e. a specific value from a list must be
	 * specified).
	 * @param listDefinitions
	 * @param fieldDefinition
	 * @param property
	 * @param defaultValue The default value if there isn't a list 
	 *                     value that we can determine. This is not
	 *                     for user list fields, which default to
	 *                     the current user.
	 */
	protected void setRequiredPropertyValues(
			HPLists listDefinitions, 
			HPFieldDefinition fieldDefinition, 
			PropertyMapping property,
			String defaultValue)
	{
		property.setDisplayForCreate(true);
		if ("true".equals(fieldDefinition.getVerify())
				&& !"String".equals(fieldDefinition.getType()))
		{
			if ("UsersList".equals(fieldDefinition.getType()))
			{
				// We'll make ourselves the default owner. 
				property.setDefaultValue(session.getUser());
			}
			else
			{
				String listID = fieldDefinition.getListID();
				if (listID == null)
				{
					// No list ID for this field; log it and leave no default.
						{
							LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.NullListID"), fieldDefinition.getPhysicalName()));
						}
				}
				else
				{
					
					for (HPList list : listDefinitions.getLists())
					{
						if (listID.equals(list.getId()))
						{
							List<HPItem> items = list.getItemsCollection().getItems();

							if (items.isEmpty())
							{
								LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.EmptyList"), fieldDefinition.getPhysicalName()));
							}
							else
							{
								property.setDefaultValue(items.get(0).getValue());
							}
						}
					}
				}
			}
		}
		else
		{
			// Just set a value, any value...
			property.setDefaultValue(defaultValue);
		}
	}
	

	

}
