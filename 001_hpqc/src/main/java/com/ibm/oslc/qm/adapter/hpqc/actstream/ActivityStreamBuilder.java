/*
 * Builds an activity stream of audit events for one HP user. getActivities reads the request
 * filters into fields for the user, an optional domain/project, a cutoff time and a result size.
 * It then walks the domains and projects where the user exists. In each one it queries the
 * entities of each supported type that the user owns, or for defects also detected, and that
 * changed after the cutoff. It fetches each entity's audits and keeps those newer than the cutoff.
 * Finally it sorts everything newest first and converts up to the size limit into activities. The
 * steps share state through instance fields, so they must run in this order.
 */
package com.ibm.oslc.qm.adapter.hpqc.actstream;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HP_URLEncoder;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudit;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudits;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityResourceDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypes;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPUser;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;
import com.ibm.team.integration.sdk.toolkit.activitystream.datatype.ActivityStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class ActivityStreamBuilder
{

	private static final Logger							LOGGER					= Logger.getLogger(ActivityStreamBuilder.class);

	/**
	 * Only these types are queried; getResource also handles test folders and test sets, but they
	 * are never reached from this list.
	 */
	private static final ActivityResourceType[]			ACTIVITY_RESOURCE_TYPES	=
	{
	ActivityResourceType.DEFECTS, ActivityResourceType.REQUIREMENTS, ActivityResourceType.TEST_CASES				};

	/**
	 * A request without a non-null value for the user filter is rejected with a RESTException.
	 */
	private static final String[]						REQUIRED_FILTERS		=
	{
		ASConstants.USER_FILTER
	};

	/**
	 * Any other key in the request is only logged as a warning.
	 */
	private static final String[]						OPTIONAL_FILTERS		=
	{
			ASConstants.MODIFIED_TIME_FILTER, ASConstants.PROJECT_CONTEXT_FILTER,
			ASConstants.RESULT_SIZE_FILTER														};

	private HPQCOSLCManager								oslcManager;
	private HPQCManager									manager;
	private Person										user;
	/**
	 * Accumulates matching audits from every visited project; setUserActivities sorts and trims
	 * it.
	 */
	private List<ActivityResource>						activityResources;

	/**
	 * Cutoff as a UTC calendar, set at the end of parseActivityFilters and compared with each
	 * audit date.
	 */
	private Calendar									modifiedTimeCal;

	private String										userFilter;
	private ProjectContext								contextFilter;
	/**
	 * Cutoff in epoch milliseconds; the request supplies seconds.
	 */
	private long										modifiedTimeFilter;
	/**
	 * Maximum number of activities returned; values below 1 become 25.
	 */
	private int											resultSizeFilter;

	public ActivityStreamBuilder(HPQCOSLCManager oslcManager)
	{
		this.oslcManager = oslcManager;
		this.manager = this.oslcManager.getHPQCManager();
		this.activityResources = new ArrayList<ActivityResource>();
	}

	public ActivityStream getActivities(Map<String, Object> filters) throws RESTException, URISyntaxException, ParseException, IOException
	{
		LOGGER.debug("Creating a new activity stream");
		ActivityStream activities = new ActivityStream();
		activities.setUrl(UriUtils.restURI("activities").toString());
		// Filters must be parsed first because the user, cutoff and size fields they set are read
		// by the next two steps.
		parseActivityFilters(filters);
		getUserActivities();
		setUserActivities(activities);

		LOGGER.debug("Returning new activity stream with " + activities.getTotalItems() + " activities");
		return activities;
	}

	private void setUserActivities(ActivityStream activities) throws ParseException
	{
		// Reversing compareTo's earliest-first order puts the newest audits first, so the size
		// limit keeps the most recent ones.
		Collections.sort(this.activityResources, Collections.reverseOrder());

		int i = -1;
		for (ActivityResource activityResource : this.activityResources)
		{
			i++;

			// With a limit of 25 and 30 resources, the 26th resource reaches i == 25 and ends the
			// loop, so at most 25 are added.
			if (i >= this.resultSizeFilter)
			{
				break;
			}
			activities.getItems().add(activityResource.toActivity());
		}

		LOGGER.debug("Added " + (i + 1) + " activities to activity stream from " + this.activityResources.size() + " available activity resources");

	}

	private List<Project> getUserActivities() throws RESTException, URISyntaxException, IOException, ParseException
	{
		List<Project> result = new ArrayList<Project>();
		Project project;
		Domain domain;

		/*
		 * With a domain filter only that domain is used, otherwise all domains.
		 * With a project filter only the filtered project is used, otherwise
		 * all projects of each domain.
		 */
		String domainFilter = null;
		// Both stay null without a project filter, which selects every domain and every project.
		String projectFilter = null;

		if (this.contextFilter != null)
		{
			domainFilter = this.contextFilter.getDomain();
			projectFilter = this.contextFilter.getProject();
		}

		List<Domain> domains = null;

		if (domainFilter != null)
		{
			LOGGER.debug("Using domain filter value " + domainFilter);
			domains = new ArrayList<Domain>();
			// The domain named by the filter becomes the only entry in the loop below.
			domains.add(this.oslcManager.getDomain(domainFilter));
		}
		else
		{
			LOGGER.debug("Using all domains");
			domains = this.oslcManager.getAllDomains();
		}

		for (int i = 0; i < domains.size(); i++)
		{
			domain = domains.get(i);
			String domainName = domain.getIdentifier();
			List<Project> projects = null;

			if (projectFilter != null)
			{
				LOGGER.debug("Using project filter value " + projectFilter + " for domain " + domainName);
				projects = new ArrayList<Project>();
				// The project is looked up with the whole context filter, so the filtered project
				// is the only one visited.
				projects.add(this.oslcManager.getProject(this.contextFilter));
			}
			else
			{
				LOGGER.debug("Using all projects for domain " + domainName);
				projects = this.oslcManager.getAllProjects(domain.getIdentifier());
			}

			for (int j = 0; j < projects.size(); j++)
			{
				project = projects.get(j);
				ProjectContext context = new ProjectContext(domainName, project.getIdentifier());

				LOGGER.debug("Retrieving HP user object for " + this.userFilter);
				// The user is resolved separately in each project; a null result means the user is
				// not a member, and that project is skipped.
				HPUser hpUser = this.manager.getUser(context, this.userFilter);

				if (hpUser == null)
				{
					LOGGER.debug("User " + this.userFilter + " is not" + " in project " + context);
					continue;
				}

				// The person is built from the first project where the user is found and shared by
				// all later activities.
				if (this.user == null)
				{
					this.user = this.oslcManager.toPerson(context, hpUser);
				}

				getProjectActivities(context);
			}

		}

		return result;
	}

	private void getProjectActivities(ProjectContext context) throws RESTException, URISyntaxException, IOException, ParseException
	{
		LOGGER.debug("Retrieving entity descriptors for project context " + context);
		List<HPEntityResourceDescriptor> descs = this.manager.getEntityResourceDescriptors(context).getDescriptors();
		List<String> queryURLs;

		HPQCManager.Type type;
		CommonResource resource;
		ActivityResource actResource;
		ActivityResourceType resourceType;

		for (int i = 0; i < ACTIVITY_RESOURCE_TYPES.length; i++)
		{
			resourceType = ACTIVITY_RESOURCE_TYPES[i];
			type = resourceType.getType();
			LOGGER.debug("Processing project resource type " + type.type);

			// Projects whose descriptors do not list this entity type are not queried for it.
			if (!projectSupportsType(descs, resourceType))
			{
				LOGGER.debug("Skipping project " + context.getProject() + " for resource type " + type.type);
				continue;
			}

			queryURLs = getQueries(context, type);
			// A defect can match both the owner and the detected-by query, so identifiers already
			// seen for this type are skipped to avoid adding its audits twice.
			Set<String> processedIds = new HashSet<String>();

			for (String queryURL : queryURLs)
			{
				LOGGER.debug("Fetching HP entities using URL " + queryURL);
				HPEntities hpEntities = this.manager.getHPEntities(queryURL);
				List<HPEntity> entities = hpEntities.getEntities();

				for (HPEntity entity : entities)
				{
					LOGGER.debug("Converting HP entity to an HP web resource");
					resource = getResource(resourceType, context, entity);
					String id = resource.getIdentifier();
					if (!processedIds.add(id))
					{
						continue;
					}
					LOGGER.debug("Fetching HP audits for entity " + resource.getAbout());
					// Audits are fetched by the type's collection name and the resource
					// identifier.
					HPAudits audits = this.oslcManager.getHPQCManager().getAuditsByEntity(context, type.types, id);
					List<HPAudit> allAudits = audits.getAudits();

					for (HPAudit audit : allAudits)
					{
						LOGGER.debug("Converting HP audit to a new activity resource");
						actResource = new ActivityResource(resourceType, this.user, resource, entity, audit);
						// The entity query only limits the entity's last-modified time, so older
						// audits of a matching entity are filtered out here; after is strict, so
						// an audit exactly at the cutoff is dropped.
						if (actResource.getAuditDate().after(this.modifiedTimeCal))
						{
							LOGGER.debug("Adding new activity resource " + ASConstants.HP_DATE_TIME_FORMAT.get().format(actResource.getAuditDate().getTime()));
							this.activityResources.add(actResource);
						}
					}
				}
			}
		}
	}

	/**
	 * Converts the entity with the mapping of its type; requirements also need the project's
	 * requirement types, and any other type gives null.
	 */
	private CommonResource getResource(ActivityResourceType resourceType, ProjectContext context, HPEntity entity)
			throws URISyntaxException, IOException, RESTException
	{

		Mapping mapping = null;

		switch (resourceType)
		{
		case DEFECTS:
			mapping = this.oslcManager.getChangeRequestMapping(context);
			return this.oslcManager.toChangeRequest(context, entity, mapping);
		case REQUIREMENTS:
			mapping = this.oslcManager.getRequirementMapping(context);
			HPTypes types = this.manager.getRequirementTypes(context);
			return this.oslcManager.toRequirement(context, entity, null, mapping, types, false);
		case TEST_CASES:
			mapping = this.oslcManager.getTestCaseMapping(context);
			return this.oslcManager.toTestCase(context, entity, null, mapping, false);
		case TEST_FOLDERS:
			mapping = this.oslcManager.getTestPlanMapping(context);
			return this.oslcManager.toTestPlan(context, entity);
		case TEST_SETS:
			mapping = this.oslcManager.getTestSetMapping(context);
			return this.oslcManager.toTestSet(context, entity, false);
		default:
			return null;
		}
	}

	/**
	 * Compares the type's name with each descriptor name; an empty descriptor list means the type
	 * is unsupported.
	 */
	private boolean projectSupportsType(List<HPEntityResourceDescriptor> descs, ActivityResourceType resourceType)
	{
		for (HPEntityResourceDescriptor desc : descs)
		{
			if (resourceType.getType().type.equals(desc.getName()))
			{
				return true;
			}
		}

		return false;
	}

	private void parseActivityFilters(Map<String, Object> requestFilters) throws RESTException
	{
		Set<String> keys = requestFilters.keySet();
		String filter;
		Object filterObj;

		for (int i = 0; i < REQUIRED_FILTERS.length; i++)
		{
			filter = REQUIRED_FILTERS[i];
			filterObj = requestFilters.get(filter);

			// A missing key and a key with a null value are reported with different messages.
			if (!keys.contains(filter))
			{
				String msg = "Request is missing required filter " + filter;
				LOGGER.error(msg);
				throw new RESTException(msg);
			}

			if (filterObj == null)
			{
				String msg = "Request is missing a value for required" + " filter " + filter;
				LOGGER.error(msg);
				throw new RESTException(msg);
			}

			if (filter.equals(ASConstants.USER_FILTER))
			{
				this.userFilter = filterObj.toString();
			}
		}

		for (int i = 0; i < OPTIONAL_FILTERS.length; i++)
		{
			filter = OPTIONAL_FILTERS[i];
			filterObj = requestFilters.get(filter);

			if (filterObj != null)
			{
				LOGGER.debug("Setting optional filter " + filter + " with value " + filterObj);

				if (filter.equals(ASConstants.PROJECT_CONTEXT_FILTER))
				{
					// The value is split on "/", so "D1/P1" gives domain D1 and project P1; a
					// value without "/" makes the second nextToken throw NoSuchElementException.
					StringTokenizer st = new StringTokenizer(filterObj.toString(), "/");
					this.contextFilter = new ProjectContext(st.nextToken(), st.nextToken());
				}
				else if (filter.equals(ASConstants.MODIFIED_TIME_FILTER))
				{
					// The value is taken as epoch seconds, so 1000 becomes 1000000 milliseconds.
					this.modifiedTimeFilter = Long.parseLong(filterObj.toString()) * 1000;
				}
				else if (filter.equals(ASConstants.RESULT_SIZE_FILTER))
				{
					this.resultSizeFilter = Integer.parseInt(filterObj.toString());
				}
			}
		}

		List<Object> allFilters = Arrays.asList(ArrayUtils.addAll(REQUIRED_FILTERS, OPTIONAL_FILTERS));

		for (String key : keys)
		{
			if (!allFilters.contains(key))
			{
				LOGGER.warn("Request is sending an unsupported filter " + key);
			}
		}

		// A missing, zero or negative last-modified filter falls back to seven days before the
		// current time.
		if (this.modifiedTimeFilter < 1)
		{
			Calendar cal = Calendar.getInstance(ASConstants.AS_TIME_ZONE);
			cal.add(Calendar.DATE, ASConstants.MODIFIED_TIME_DEFAULT);
			this.modifiedTimeFilter = cal.getTimeInMillis();
		}

		if (this.resultSizeFilter < 1)
		{
			this.resultSizeFilter = ASConstants.RESULT_SIZE_DEFAULT;
		}

		// The calendar is derived from the final millisecond value, so it reflects either the
		// request or the default.
		this.modifiedTimeCal = Calendar.getInstance(ASConstants.AS_TIME_ZONE);
		Date date = new Date(this.modifiedTimeFilter);
		this.modifiedTimeCal.setTime(date);
	}

	/**
	 * Every type is queried by owner; defects are also queried by detected-by, giving two URLs.
	 */
	private List<String> getQueries(ProjectContext context, HPQCManager.Type type) throws UnsupportedEncodingException
	{
		List<String> queries = new ArrayList<String>();

		queries.add(getQuery(context, type, ASConstants.FIELD_OWNER));
		if (type.equals(HPQCManager.Type.DEFECTS))
		{
			queries.add(getQuery(context, type, ASConstants.FIELD_DETECTED_BY));
		}

		return queries;
	}

	/**
	 * For user u1 the query reads {owner[u1];last-modified[> 'cutoff in HP pattern']}. It is
	 * appended, encoded, to the project URL plus the type's collection segment, together with an
	 * order-by of last-modified descending.
	 */
	private String getQuery(ProjectContext context, HPQCManager.Type type, String userField) throws UnsupportedEncodingException
	{
		StringBuffer queryValue = new StringBuffer("{");
		queryValue.append(userField + "[");
		queryValue.append(this.userFilter);
		queryValue.append("]");
		queryValue.append(";");
		queryValue.append(ASConstants.MODIFIED_TIME_FILTER + "[> ");
		queryValue.append("'" + ASConstants.HP_DATE_TIME_FORMAT.get().format(new Date(this.modifiedTimeFilter)) + "'");
		queryValue.append("]");
		queryValue.append("}");

		UriBuilder builder = UriBuilder.fromPath(this.manager.getProjectURL(context)).segment(type.types);
		String url = builder.build().toString();
		url += "?query=" + HP_URLEncoder.encode(queryValue.toString());
		url += "&order-by=" + HP_URLEncoder.encode("{" + ASConstants.MODIFIED_TIME_FILTER + "[DESC]" + "}");
		return url;
	}
}
