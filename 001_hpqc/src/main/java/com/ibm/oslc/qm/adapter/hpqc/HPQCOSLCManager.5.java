package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.QMResource;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.QueryParameters;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorite;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFilter;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypes;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants
{
	private HPQCManager manager;
	
	private HPServerProperties serverProperties;

	public static final Map<String,HPQCManager.Type> OSLC_CONTEXT_TO_TYPE = new HashMap<String,HPQCManager.Type>();
	static
	{
		OSLC_CONTEXT_TO_TYPE.put("requirements", HPQCManager.Type.REQUIREMENTS);
		OSLC_CONTEXT_TO_TYPE.put("testPlans", HPQCManager.Type.TEST_PLANS);
		OSLC_CONTEXT_TO_TYPE.put("testCases", HPQCManager.Type.TEST_CASES);
		OSLC_CONTEXT_TO_TYPE.put("testSets", HPQCManager.Type.TEST_SETS);
		OSLC_CONTEXT_TO_TYPE.put("testInstances", HPQCManager.Type.TEST_INSTANCES);
		OSLC_CONTEXT_TO_TYPE.put("testRuns", HPQCManager.Type.TEST_RUNS);
		OSLC_CONTEXT_TO_TYPE.put("defects", HPQCManager.Type.DEFECTS);
	}

	public static final Map<HPQCManager.Type,String> TYPE_TO_OSLC_CONTEXT = new HashMap<HPQCManager.Type,String>();
	static
	{
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.REQUIREMENTS, "requirements");
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.TEST_PLANS, "testPlans");
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.TEST_CASES, "testCases");
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.TEST_SETS, "testSets");
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.TEST_INSTANCES, "testInstances");
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.TEST_RUNS, "testRuns");
		TYPE_TO_OSLC_CONTEXT.put(HPQCManager.Type.DEFECTS, "defects");
	}

	public class SearchResults
	{
		private List<QMResource> resources = new ArrayList<QMResource>();
		private int totalCount = 0;
		private int startIndex = 0;

		public List<QMResource> getResources()
		{
			return resources;
		}

		public void setResources(List<QMResource> resources)
		{
			this.resources = resources;
		}

		public int getTotalCount()
		{
			return totalCount;
		}

		public void setTotalCount(int totalCount)
		{
			this.totalCount = totalCount;
		}

		public int getStartIndex()
		{
			return startIndex;
		}

		public void setStartIndex(int startIndex)
		{
			this.startIndex = startIndex;
		}

		public int getPageSize()
		{
			return resources.size();
		}
	}

	private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);

	public List<Requirement> getReqCoverageForTestCase(ProjectContext context, String testId)
		throws RESTException, URISyntaxException, IOException
	{
		String reqCoverageQuery = "test.id" + "[" + testId + "]";
		HPEntities requirements = manager.query(context, reqCoverageQuery, HPQCManager.Type.REQUIREMENTS, 10);
		return toRequirementList(context, requirements);
	}

	public JSONArray getHPLinkedDefectsForLandingPage(String entityId, String entityType, ProjectContext context)
		throws RESTException, URISyntaxException, IOException, JSONException
	{
		return getHPLinkedDefectsForLandingPage(entityId, entityType, context, false);
	}

	private JSONArray getHPLinkedDefectsForLandingPage(String entityId, String entityType,
			ProjectContext context, boolean nested)
		throws RESTException, URISyntaxException, IOException, JSONException
	{
		JSONArray linked = new JSONArray();

		String linkedDefectQuery = entityType + "." + "id" + "[" + entityId + "]&fields=" +
			"id" + "," + "name";
		List<ChangeRequest> defects = queryLinkedDefects(context, linkedDefectQuery);

		if (entityType.equals("test-instance"))
		{
			for (ChangeRequest defect : defects)
			{
				addLink(defect, linked, (nested ? "all" : "direct"));
			}

			TestExecutionRecord ter = getTestInstance(context, entityId, false);
			HPEntities entities = manager.getRunsForTestInstance(context, ter.getTestCaseID(), ter.getTestInstance(), entityId);
			for (HPEntity run : entities.getEntities())
			{
				JSONArray runDefects = getHPLinkedDefectsForLandingPage(
						run.getField("id").getValue(), "run", context, true);
				for (int i = 0; i < runDefects.length(); i++)
				{
					addLink(runDefects.getJSONObject(i), linked);
				}
			}
		}
		else if (entityType.equals("run"))
		{
			for (ChangeRequest defect : defects)
			{
				addLink(defect, linked, (nested ? "all" : "direct"));
			}

			//Gather the defects linked to the run's steps as indirect links
			List<ChangeRequest> indirect = gatherIndirectLinkedDefectsForRun(context, entityId);
			for (ChangeRequest defect : indirect)
			{
				addLink(defect, linked, "all");
			}
		}
		else if (entityType.equals("requirement"))
		{
			for (ChangeRequest defect : defects)
			{
				addLink(defect, linked, (nested ? "all" : "direct"));
			}

			// For requirements, indirectly linked defects are those linked to the test cases
			// that cover this requirement.
			String testCaseIDFilter = buildTestCaseIDFilterForRequirement(context, entityId);
			if (!testCaseIDFilter.equals(""))
			{
				JSONArray tcDefects = getHPLinkedDefectsForLandingPage(testCaseIDFilter, "test", context, true);
				for (int i = 0; i < tcDefects.length(); i++)
				{
					addLink(tcDefects.getJSONObject(i), linked);
				}
			}
		}
		else if (entityType.equals("run-step"))
		{
			for (ChangeRequest defect : defects)
			{
				addLink(defect, linked, (nested ? "all" : "direct"));
			}
		}
		else
		{
			for (ChangeRequest defect : defects)
			{
				if (nested)
				{
					addLink(defect, linked, "all");
				}
				else
				{
					addLink(defect, linked, (isDirectDefectLink(context, defect.getIdentifier(), entityId, entityType) ? "direct" : "all"));
				}
			}
		}

		return linked;
	}

	private void addLink(ChangeRequest defect, JSONArray links, String type) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("uri", defect.getAbout().toString());
		o.put("label", defect.getIdentifier() + ": " + defect.getTitle());
		o.put("typeoflink", type);

		addLink(o, links);
	}

	private void addLink(JSONObject link, JSONArray links) throws JSONException
	{
		boolean duplicate = false;
		for (int i = 0; i < links.length(); i++)
		{
			if (link.get("uri").equals(links.getJSONObject(i).get("uri")))
			{
				duplicate = true;
				break;
			}
		}
		if (!duplicate)
		{
			links.add(link);
		}
	}

	private List<ChangeRequest> getHPLinkedDefectsForResource(ProjectContext context, String entityId, String entityType)
		throws RESTException, URISyntaxException, IOException
	{
		if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_5))
		{
			String linkedDefectQuery = "linked-defect-link.second-endpoint-id" + "[" + entityId + "];" +
			"linked-defect-link" + "." + "second-endpoint-type" + "[" + entityType + "]";
			return queryLinkedDefects(context, linkedDefectQuery);
		}
		else
		{
			String linkedDefectQuery = entityType + "." + "id" + "[" + entityId + "]";
			List<ChangeRequest> changeRequests = queryLinkedDefects(context, linkedDefectQuery);

			if (entityType.equals("test") || entityType.equals("test-set"))
			{
				List<ChangeRequest> toRemove = new ArrayList<ChangeRequest>();

				for (ChangeRequest cr : changeRequests)
				{
					if (!isDirectDefectLink(context, cr.getIdentifier(), entityId, entityType))
					{
						toRemove.add(cr);
					}
				}
				changeRequests.removeAll(toRemove);
			}

			return changeRequests;
		}
	}

	private List<ChangeRequest> gatherIndirectLinkedDefectsForRun(ProjectContext context, String runId)
			throws RESTException, UnsupportedEncodingException, URISyntaxException, IOException
	{
		HPEntities entities = manager.getRunStepsForTestRun(context, runId);
		List<HPEntity> entityList = entities.getEntities();

		Set<String> runStepIDs = new HashSet<String>();

		for (HPEntity entity : entityList)
		{
			if (entity.getField("id").getValue().equals("0"))
			{
				continue;
			}
			runStepIDs.add(entity.getField("id").getValue());
		}

		if (runStepIDs.size() > 0)
		{
			String linkedDefectQuery, runStepIDFilter = new String();
			for (String id : runStepIDs)
			{
				runStepIDFilter = runStepIDFilter.concat(id+" or ");
			}
			runStepIDFilter = runStepIDFilter.substring(0,runStepIDFilter.lastIndexOf(" or "));
			linkedDefectQuery = "run-step" + "." + "id" + "[" + runStepIDFilter + "];" +
			"run-step" + "." + "parent-id" + "[" + runId + "]";
			return queryLinkedDefects(context, linkedDefectQuery);
		}

		return new ArrayList<ChangeRequest>();
	}

	private String buildTestCaseIDFilterForRequirement(ProjectContext context, String requirementId)
			throws RESTException, UnsupportedEncodingException, URISyntaxException, IOException
	{
		List<TestCase> coverage = getTestCoverageForRequirement(context, requirementId);
		Set<String> testCaseIDs = new HashSet<String>();
		if (coverage != null)
		{
			for (TestCase tc : coverage)
			{
				testCaseIDs.add(tc.getIdentifier());
			}
		}

		if (testCaseIDs.size() > 0)
		{
			String testCaseIDFilter = new String();
			for (String id : testCaseIDs)
			{
				testCaseIDFilter = testCaseIDFilter.concat(id+" or ");
			}
			testCaseIDFilter = testCaseIDFilter.substring(0,testCaseIDFilter.lastIndexOf(" or "));
			return testCaseIDFilter;
		}

		return "";
	}

	private List<ChangeRequest> queryLinkedDefects(ProjectContext context, String linkedDefectQuery)
			throws RESTException, UnsupportedEncodingException, URISyntaxException, IOException
	{
		HPEntities defects = manager.query(context, linkedDefectQuery, HPQCManager.Type.DEFECTS, -1);
		return toChangeRequests(context, defects);
	}

	public boolean isDirectDefectLink(ProjectContext context, String defectId, String entityId, String entityType)
		throws UnsupportedEncodingException, RESTException
	{
		HPDefectLinks defectLinks = getHPDefectLinks(context, defectId);

		for (HPDefectLink link : defectLinks.getDefectLinks())
		{
			if (entityId.equals(String.valueOf(link.getSecondEndPointId())) &&
					link.getSecondEndPointType().equals(entityType))
			{
				return true;
			}
		}
		return false;
	}

	public SearchResults search(ProjectContext context, String terms, String scope)
		throws RESTException, UnsupportedEncodingException, URISyntaxException
	{
		return search(context, terms, scope, false);
	}
	
	public SearchResults search(ProjectContext context, String terms, String scope, boolean myAssignmentsOnly)
		throws RESTException, UnsupportedEncodingException, URISyntaxException
	{
		SearchResults searchResults = new SearchResults();
		HPEntities entities = manager.search(context, terms, OSLC_CONTEXT_TO_TYPE.get(scope), myAssignmentsOnly);
		if (entities == null)
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		searchResults.setTotalCount(entities.getTotalResults());

		for (HPEntity entity : entities.getEntities())
		{
			HPFields fields = entity.getFields();
			HPField field;

			field = fields.getFieldByName("id");
			String id = field.getValue();

            String url = getURL(context, scope, id);

            QMResource resource = new QMResource(new URI(url));
			resource.setIdentifier(id);

			HPField titleField = fields.getFieldByName("name");
			if (titleField != null)
			{
				String title = titleField.getValue();
				resource.setTitle(title);
			}

			searchResults.getResources().add(resource);
		}

		return searchResults;
	}

	public List<TestCase> searchTestCases(ProjectContext context, String terms, String parentIds, boolean searchSubfolders)
		throws RESTException, UnsupportedEncodingException, URISyntaxException
	{
		List<TestCase> testCases = new ArrayList<TestCase>();

		HPEntities result = manager.searchTestCases(context, terms, parentIds, searchSubfolders);

		for (HPEntity entity : result.getEntities())
		{
			HPFields fields = entity.getFields();
			HPField field;

			field = fields.getFieldByName("id");
			String id = field.getValue();
			String url = getTestCaseURL(context, id);

			TestCase testCase = new TestCase(new URI(url));

			testCase.setIdentifier(id);

			HPField titleField = fields.getFieldByName("name");
			if (titleField != null)
			{
				String title = titleField.getValue();
				testCase.setTitle(title);
			}
			HPField parentIDField = fields.getFieldByName("parent-id");
			if (parentIDField != null)
			{
				String parentId = parentIDField.getValue();
				testCase.setParentId(parentId);
			}

			testCases.add(testCase);
		}

		return testCases;
    }

	public List<Requirement> searchRequirements(ProjectContext context, String terms, String parentIds, boolean searchSubfolders)
			throws RESTException, UnsupportedEncodingException, URISyntaxException
	{
		List<Requirement> requirements = new ArrayList<Requirement>();

		HPEntities result = manager.searchRequirements(context, terms, parentIds, searchSubfolders);

		for (HPEntity entity : result.getEntities())
		{
			HPFields fields = entity.getFields();
			HPField field;

			field = fields.getFieldByName("id");
			String id = field.getValue();

			String url = getRequirementURL(context, id);

			Requirement requirement = new Requirement(new URI(url));
			requirement.setIdentifier(id);

			HPField titleField = fields.getFieldByName("name");
			if (titleField != null)
			{
				String title = titleField.getValue();
				requirement.setTitle(title);
			}
			HPField parentIDField = fields.getFieldByName("parent-id");
			if (parentIDField != null)
			{
				String parentId = parentIDField.getValue();
				requirement.setParentId(parentId);
			}

			requirements.add(requirement);
		}

		return requirements;
	}

    public QueryResponse<TestCase> getTestCasesUsingFavorite(ProjectContext context, String favoriteName, int startIndex, int pageSize)
        throws URISyntaxException, IOException
	{
	    try {
		    HPFavorite favorite = manager.findFavorite(context, favoriteName);
		    if (favorite == null)
		    {
			    throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.InvalidFavoriteName"), favoriteName));
		    }
		    if (!favorite.getFilter().getEntity().equals("test"))
		    {
			    throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.FavoriteIsNotForTestCases"), favoriteName));
		    }

		    HPFilter filter = favorite.getFilter();
		    QueryParameters p = new QueryParameters();
		    p.setStartIndex(startIndex);
		    p.setPageSize(pageSize);
		    p.setFilter(filter.getWhere().getQueryParamString());
		    p.setOrderBy(filter.getSort().getOrderBy());

		    HPEntities entities = manager.getTestCases(context, p);
		    QueryResponse<TestCase> response = new QueryResponse<TestCase>();
		    response.setTotalResults( entities.getTotalResults() );
		    List<TestCase> testCases = toTestCases(context, entities);
		    response.setResources(testCases);

		    return response;
        } catch (RESTException e) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).type("text/plain").build());
	    }
    }

    public QueryResponse<Requirement> getRequirementsUsingFavorite(ProjectContext context, String favoriteName, int startIndex, int pageSize)
        throws URISyntaxException, IOException
    {
        try {
            HPFavorite favorite = manager.findFavorite(context, favoriteName);
            if (favorite == null)
            {
                throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.InvalidFavoriteName"), favoriteName));
            }
            if (!favorite.getFilter().getEntity().equals("requirement"))
            {
                throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.FavoriteIsNotForRequirements"), favoriteName));
            }

            HPFilter filter = favorite.getFilter();
            QueryParameters p = new QueryParameters();
            p.setStartIndex(startIndex);
            p.setPageSize(pageSize);
            p.setFilter(filter.getWhere().getQueryParamString());
            p.setOrderBy(filter.getSort().getOrderBy());

            HPEntities entities = manager.getRequirements(context, p);
            QueryResponse<Requirement> response = new QueryResponse<Requirement>();
            response.setTotalResults( entities.getTotalResults() );
            List<Requirement> requirements = toRequirementList(context, entities);
            response.setResources(requirements);

            return response;
        } catch (RESTException e) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).type("text/plain").build());
        }
    }

	protected List<TestCase> toTestCases(ProjectContext context, HPEntities entities)
	        throws URISyntaxException, IOException, RESTException
    {
        List<TestCase> testCases = new ArrayList<TestCase>();
        Mapping mapping = getTestCaseMapping(context);
        for (HPEntity entity : entities.getEntities())
        {
            try
            {
                HPLinks links = new HPLinks();
                if (entity.getUrl() != null)
                    links = manager.getOSLCLinks(entity);
                TestCase test = toTestCase(context, entity, links, mapping, false);
                testCases.add(test);

            }
            catch (Exception e)
            {
                LOGGER.error( MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e );
            }
        }
        return testCases;
    }

	protected List<Requirement> toRequirementList(ProjectContext context, HPEntities entities)
	        throws URISyntaxException, IOException, RESTException
	{
		List<Requirement> requirements = new ArrayList<Requirement>();

		Mapping mapping = getRequirementMapping(context);
		HPTypes types = null;
		try
		{
			types = manager.getRequirementTypes(context);
		}
		catch (RESTException e)
		{
			LOGGER.error(MessageFormat.format(Messages.getString("CouldNotFetchTypes"), "requirement"), e);
		}

		for (HPEntity entity : entities.getEntities())
		{
			try
			{
				HPLinks links = new HPLinks();
				Requirement requirement = toRequirement(context, entity, links, mapping, types, false);
				requirements.add(requirement);

			}
			catch (Exception e)
			{
				LOGGER.error( MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e );
			}
		}

		return requirements;
	}

	protected List<TestCase> toTestCaseList(ProjectContext context, HPEntities entities)
	        throws URISyntaxException, IOException, RESTException
	{
		List<TestCase> testCases = new ArrayList<TestCase>();

		Mapping mapping = getTestCaseMapping(context);

		for (HPEntity entity : entities.getEntities())
		{
			try
			{
				TestCase testCase = toTestCase(context, entity, null, mapping, false);
				testCases.add(testCase);

			}
			catch (Exception e)
			{
				LOGGER.error( MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e );
			}
		}

		return testCases;
	}
}
