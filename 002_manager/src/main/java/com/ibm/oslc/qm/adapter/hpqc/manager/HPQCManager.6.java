package com.ibm.oslc.qm.adapter.hpqc.manager;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientRuntimeException;

// Methods that search for and read HP Quality Center requirements, test cases, test instances,
// test runs, defects and folder names. They rely on these members of the class:
//   public String getProjectURL(ProjectContext context)
//   public HPEntity getHPEntity(String URL)
//   public HPEntities getHPEntities(String URL)
//   private int pageSize2HPQCPageSize(int pageSize)
//   protected static void handleClientResponseException(HPQCResponse hpqcResponse) throws WebApplicationException, UnauthorizedException
//   private void cacheFolderName(String id, String name)
public class HPQCManager implements IHPConstants
{
	private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

	private HPQCClient userClient;

	/**
	 * Get the test names that have the passed IDs
	 *
	 * @param testIDs
	 * @param testsUrl
	 * @return
	 * @throws UnsupportedEncodingException
	 */

	private HPEntities getTestArtifactNames(Set<String> testIDs, String testsUrl) throws UnsupportedEncodingException
	{
		String query = "{id[";
		boolean first = true;
		for (String id : testIDs)
		{
			if (first)
			{
				first = false;
			} else
			{
				query += " or ";
			}

			query += id;
		}

		query += "]}";
		testsUrl += "?query=" + URLEncoder.encode(query, "UTF-8").replaceAll("\\+", "%20") + "&fields=" + "id" + "," + "name";
		return getHPEntities(testsUrl);
	}

	/**
	 * Get a list of requirements that match the search terms across the whole project.
	 *
	 * @param context
	 *            The currently selected context
	 * @param terms
	 *            Search terms or an ID of a requirement or blank.
	 *            Terms that are a number are searched as an artifact ID.
	 * @param parentIds
	 *            A comma separated list of artifact IDs that hold the requirements, or blank.
	 * @param searchSubfolders
	 *            true if we want to include any subfolders in the search
	 * @return
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */

	public HPEntities searchRequirements(ProjectContext context, String terms, String parentIds, boolean searchSubfolders) throws RESTException, UnsupportedEncodingException
	{
		/*
		 * If the user has not selected a parent folder then return the results of search in all folders
		 */

		if (parentIds.equals(""))
		{
			HPEntities results = searchArtifactInFolder(context, terms, "", "requirements");
			retrieveParentFolderNames(context, results, "requirements");
			return results;
		}

		/*
		 * Build an array of the selected parent folder IDs, and build an encoded list for later
		 */

		Set<String> pIds = new HashSet<String>(Arrays.asList(parentIds.split(",")));
		StringBuffer parentIdFilterBuff = new StringBuffer();

		for (String pid : pIds)
		{
			if (parentIdFilterBuff.length() > 0)
				parentIdFilterBuff.append("%20or%20");
			parentIdFilterBuff.append(pid);
		}

		/*
		 * If the user has checked search subfolders then we read the hierarchy path
		 * of the selected folders. We need this for any sub-folders.
		 */
		StringBuffer hierPathBuffer = new StringBuffer();

		if (searchSubfolders)
		{
			String queryUrl = getProjectURL(context) + "/" + "requirements" + "?query=" + URLEncoder.encode("{id[", "UTF-8") + parentIdFilterBuff.toString() + URLEncoder.encode("]}", "UTF-8")
					+ "&fields=" + "hierarchical-path";

			HPEntities selectedFolders = getHPEntities(queryUrl);
			for (HPEntity folder : selectedFolders.getEntities())
			{
				if (hierPathBuffer.length() > 0)
					hierPathBuffer.append("%20or%20");
				hierPathBuffer.append(folder.getField("hierarchical-path").getValue() + "*"); // * wildcard matches all sub-folders
			}
		}

		/*
		 * Now setup the basic query to read matching requirements
		 */

		String queryUrl = getProjectURL(context) + "/" + "requirements" + "?fields=" + "id" + "," + "name" + "," + "parent-id";

		/*
		 * If the user has entered a particular ID then we search for that ID, otherwise for the name.
		 * The folder filter is added to either query.
		 */

		if (terms != null)
		{
			if (terms.matches("^\\d+$")) // All digits means an artifact ID
			{
				queryUrl += "&query=" + URLEncoder.encode("{id[" + terms + "]", "UTF-8");
			} else if (!terms.isEmpty())
			{
				queryUrl += "&query=" + URLEncoder.encode("{name[*" + terms.replaceAll("\\s+", "*") + "*]", "UTF-8");
			}

			/*
			 * Finally add the search sub-folders options
			 * If the user does not want to search sub-folders then we just add the parent folder list from
			 * the selected folders.
			 * If they do want to search sub-folders then we use the hierarchical path for the selected folders.
			 *
			 * The segment NOT=1 excludes requirements of type 1.
			 *
			 */

			queryUrl += (searchSubfolders ? URLEncoder.encode(";" + "hierarchical-path" + "[", "UTF-8") + hierPathBuffer.toString() + URLEncoder.encode("]", "UTF-8") : URLEncoder.encode(
					";" + "parent-id" + "[", "UTF-8") + parentIdFilterBuff.toString() + URLEncoder.encode("]", "UTF-8")) + URLEncoder.encode(";type-id[NOT=1]}", "UTF-8");
		}

		/*
		 * Now we have the query, so send it off, get the result and process it
		 */

		HPEntities results = getHPEntities(queryUrl);
		retrieveParentFolderNames(context, results, "requirements");
		return results;
	}

	/**
	 * Get a list of test cases that match a search term in a specific folder or sub-folders
	 *
	 * @param context
	 *            The currently selected context containing domain, project, base URL
	 * @param terms
	 *            A simple search term or blank.
	 * @param parentIds
	 *            A comma separated list of parent IDs
	 * @param searchSubfolders
	 *            True if the user wants to include sub-folders
	 * @return
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */

	public HPEntities searchTestCases(ProjectContext context, String terms, String parentIds, boolean searchSubfolders) throws RESTException, UnsupportedEncodingException
	{
		/*
		 * If the user has not selected a parent folder then return the results of search in all folders
		 */

		if (parentIds.equals(""))
		{
			HPEntities results = searchArtifactInFolder(context, terms, "", "tests");
			retrieveParentFolderNames(context, results, "test-folders");
			return results;
		}

		/*
		 * Build an array of the selected parent folder IDs, and build an encoded list for later
		 */

		Set<String> pIds = new HashSet<String>(Arrays.asList(parentIds.split(",")));
		StringBuffer parentIdFilterBuff = new StringBuffer();

		for (String pid : pIds)
		{
			if (parentIdFilterBuff.length() > 0)
				parentIdFilterBuff.append("%20or%20");
			parentIdFilterBuff.append(pid);
		}

		/*
		 * If the user does not want sub folder results then just return the selected folder results.
		 * If they do want sub folder results then we need to get all the subfolder IDs then search
		 * for tests in any of the identified folders.
		 */

		if (searchSubfolders)
		{
			/*
			 * First query is to find the selected folders and read their hierarchical paths
			 */

			String queryUrl = getProjectURL(context) + "/" + "test-folders" + "?query=" + URLEncoder.encode("{id[", "UTF-8") + parentIdFilterBuff.toString() + URLEncoder.encode("]}", "UTF-8")
					+ "&fields=" + "hierarchical-path";
			HPEntities selectedFolders = getHPEntities(queryUrl);

			/*
			 * Now build an OR clause with all the hierarchical paths so we can get all subfolders of
			 * all selected folders.
			 */

			StringBuffer hierPathBuffer = new StringBuffer();
			for (HPEntity folder : selectedFolders.getEntities())
			{
				if (hierPathBuffer.length() > 0)
					hierPathBuffer.append("%20or%20");
				hierPathBuffer.append(folder.getField("hierarchical-path").getValue());
			}

			queryUrl = getProjectURL(context) + "/" + "test-folders" + "?query=" + URLEncoder.encode("{hierarchical-path[", "UTF-8") + hierPathBuffer.toString() + URLEncoder.encode("*]}", "UTF-8")
					+ "&fields=" + "id" + "," + "name";
			HPEntities allParentFolders = getHPEntities(queryUrl);

			/*
			 * We will need the IDs of all the folders in an encoded string for later use plus we'll need to update our cache
			 */

			for (HPEntity folder : allParentFolders.getEntities())
			{
				if (pIds.add(folder.getField("id").getValue()))
					parentIdFilterBuff.append("%20or%20" + folder.getField("id").getValue());
				cacheFolderName(folder.getField("id").getValue(), folder.getField("name").getValue());
			}

			/*
			 * Now perform the search on the parent IDs
			 */

			return searchArtifactInFolder(context, terms, parentIdFilterBuff.toString(), "tests");
		}
		HPEntities results = searchArtifactInFolder(context, terms, parentIdFilterBuff.toString(), "tests");
		retrieveParentFolderNames(context, results, "test-folders");
		return results;
	}

	private void retrieveParentFolderNames(ProjectContext context, HPEntities results, String folderType) throws UnsupportedEncodingException
	{
		/*
		 * We have to return a folder name as well as an ID for the parent folder.
		 * The names of all parent folders of the results are read in a single query
		 * and put in the folder cache.
		 */

		if (results.getTotalEntities() > 0)
		{
			Set<String> pIds = new HashSet<String>();
			for (HPEntity result : results.getEntities())
			{
				pIds.add(result.getField("parent-id").getValue());
			}

			StringBuffer parentIdFilterBuff = new StringBuffer();

			for (String pId : pIds)
			{
				if (parentIdFilterBuff.length() > 0)
					parentIdFilterBuff.append("%20or%20");
				parentIdFilterBuff.append(pId);
			}

			String queryUrl = getProjectURL(context) + "/" + folderType + "?query=" + URLEncoder.encode("{id[", "UTF-8") + parentIdFilterBuff.toString() + URLEncoder.encode("]}", "UTF-8") + "&fields="
					+ "id" + "," + "name";
			HPEntities allParentFolders = getHPEntities(queryUrl);

			for (HPEntity folder : allParentFolders.getEntities())
			{
				cacheFolderName(folder.getField("id").getValue(), folder.getField("name").getValue());
			}
		}
	}

	/**
	 * Given the search terms and the parent ID search string, this method builds a query for the
	 * artifacts of the passed type and returns the result
	 *
	 * @param context
	 * @param terms
	 * @param encodedParentIdFilter
	 * @param urlTypeSegment
	 * @return
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */

	private HPEntities searchArtifactInFolder(ProjectContext context, String terms, String encodedParentIdFilter, String urlTypeSegment) throws RESTException, UnsupportedEncodingException
	{

		String queryUrl = getProjectURL(context) + "/" + urlTypeSegment + "?fields=" + "id" + "," + "name" + "," + "parent-id";

		/*
		 * If the user has typed in the search filter then we need the artifacts in the selected folders
		 * that match that search term.
		 */

		if (terms != null)
		{
			if (terms.matches("^\\d+$")) // All digits means an artifact ID
			{
				queryUrl += "&query=" + URLEncoder.encode("{" + "id" + "[" + terms + "];" + "parent-id" + "[", "UTF-8") + encodedParentIdFilter + URLEncoder.encode("]}", "UTF-8");
			} else if (!terms.isEmpty())
			{
				queryUrl += "&query=" + URLEncoder.encode("{" + "name" + "[*" + terms.replaceAll("\\s+", "*") + "*];" + "parent-id" + "[", "UTF-8") + encodedParentIdFilter
						+ URLEncoder.encode("]}", "UTF-8");
			}
		}

		/*
		 * Now we have the query, so run it and return the results
		 */

		return getHPEntities(queryUrl);
	}

	/**
	 * Get the requirements for the passed plan ID.
	 *
	 * @param context
	 *            The currently selected context
	 * @param planId
	 *            The ID of the plan we are interested in
	 * @return HPEntities collection of matching requirements
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */

	public HPEntities getRequirementsForCollection(ProjectContext context, String planId, int pageSize) throws UnsupportedEncodingException, RESTException
	{
		StringBuffer queryBuilder = new StringBuffer("{").append("type-id").append("[NOT ").append("1").append("]; ") // Only get real requirements, not folders
				.append("parent-id").append('[').append(planId).append("]}");
		String query = URLEncoder.encode(queryBuilder.toString(), "UTF-8");
		query = query.replaceAll("\\+", "%20"); // use %20 instead of plus sign for spaces
		String testsURL = getProjectURL(context) + '/' + "requirements" + "?query=" + query + "&page-size=" + pageSize2HPQCPageSize(pageSize);
		return getHPEntities(testsURL);
	}

	public HPEntities getTestsForPlan(ProjectContext context, String planId, int startIndex, int pageSize) throws UnsupportedEncodingException, RESTException
	{
		String query = URLEncoder.encode("{parent-id[" + planId + "]}", "UTF-8");
		String testsURL = getProjectURL(context) + '/' + "tests" + "?query=" + query + "&page-size=" + pageSize2HPQCPageSize(pageSize) + "&start-index=" + startIndex;
		return getHPEntities(testsURL);
	}

	public HPEntity getTestSetFolder(ProjectContext context, String testSetId) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestSetFolder(" + context + ", " + testSetId + ")");
			}

			String url = getProjectURL(context) + '/' + "test-set-folders" + '/' + testSetId;
			HPEntity testSetFolder = getHPEntity(url);

			testSetFolder.setUrl(url);
			testSetFolder.setContext(context);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("testSetFolder = " + testSetFolder);
			}

			return testSetFolder;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, testSetId, "Test Set Folder") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Test Instance API
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Get an OSLC Collection of all test instances in the passed context.
	 *
	 * @param context
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws RESTException
	 */

	public HPEntities getAllTestInstances(ProjectContext context) throws UnsupportedEncodingException, RESTException
	{
		return getTestInstancesFromQuery(context, null);
	}

	/**
	 * Get an OSLC Collection of all test instances in the test set with the passed ID.
	 *
	 * @param context
	 *            The selected context
	 * @param testSetId
	 *            The ID of the test set we want details of
	 * @return HPEntities Collection of test instances in the passed test set ID
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */

	public HPEntities getTestInstancesForSet(ProjectContext context, String testSetId) throws RESTException, UnsupportedEncodingException
	{
		String hpQuery = "{test-set.id[" + testSetId + "]}";
		String queryParameterString = "?query=" + URLEncoder.encode(hpQuery, "UTF-8") + "&fields=" + "id" + "," + "test-instance" + "," + "test-id" + ","
				+ "test-config-id";

		return getTestInstancesFromQuery(context, queryParameterString);
	}

	/**
	 * This method allows us to build the query however we want using the query parameter string (this is everything after
	 * the ? in the URL) and then return an HPEntities collection of test instances.
	 *
	 * @param context
	 * @param queryParameterString
	 * @return
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */

	private HPEntities getTestInstancesFromQuery(ProjectContext context, String queryParameterString) throws RESTException, UnsupportedEncodingException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestInstancesFromQuery(" + context + ", " + queryParameterString + ")");
			}

			String url = getProjectURL(context) + '/' + "test-instances";
			if (queryParameterString != null)
				url += queryParameterString;

			HPQCRequest request = userClient.newGetRequest(url);
			HPQCResponse response = userClient.doResourceRequest(request);
			if (response.getStatusCode() != 200)
			{
				handleClientResponseException(response);
			}

			HPEntities testInstances = response.getEntity(HPEntities.class);

			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("instances = " + testInstances);
			}
			return testInstances;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorRunningQuery"), context, queryParameterString, "Test Instance") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	public HPEntity getTestInstance(ProjectContext context, String testInstanceId) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestInstance(" + context + ", " + testInstanceId + ")");
			}

			String url = getProjectURL(context) + '/' + "test-instances" + '/' + testInstanceId;
			HPEntity testInstance = getHPEntity(url);

			testInstance.setUrl(url);
			testInstance.setContext(context);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("test instance = " + testInstance);
			}

			return testInstance;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, testInstanceId, "Test Instance") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public HPEntity getTestInstance(ProjectContext context, String testCaseID, String testInstance) throws RESTException, UnsupportedEncodingException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestInstance(" + context + ", " + testCaseID + ", " + testInstance + ")");
			}

			String url = getProjectURL(context) + '/' + "test-instances" + "?query=" + URLEncoder.encode("{test-id[" + testCaseID + "];test-instance[" + testInstance + "]}", "UTF-8");
			HPQCRequest request = userClient.newGetRequest(url);
			HPQCResponse response = userClient.doResourceRequest(request);
			if (response.getStatusCode() != 200)
			{
				handleClientResponseException(response);
			}

			HPEntities instances = response.getEntity(HPEntities.class);
			List<HPEntity> entityList = instances.getEntities();
			if (entityList.isEmpty())
				return null;
			if (entityList.size() > 1)
			{
				LOGGER.error(MessageFormat.format(Messages.getString("HPQCManager.FoundMoreThanOneInstanceForRun"), testCaseID, testInstance));
				return null;
			}

			HPEntity testInstanceEntity = entityList.get(0);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("test instance = " + testInstanceEntity);
			}

			return testInstanceEntity;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToGetInstanceFromTestCase"), context, testCaseID) + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Test Run API
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Get an OSLC Collection of all test runs in the passed context.
	 *
	 * @param context
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws RESTException
	 */

	public HPEntities getAllTestRuns(ProjectContext context) throws UnsupportedEncodingException, RESTException
	{
		return getTestRunsFromQuery(context, null);
	}

	/**
	 * Get all the runs of the passed test and test instance that belong to the passed test cycle ID.
	 * The runs are read for the test and instance, then filtered by the test cycle ID.
	 *
	 * @param context
	 * @param testID
	 * @param testInstance
	 * @param testCyclId
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws RESTException
	 */

	public HPEntities getRunsForTestInstance(ProjectContext context, String testID, String testInstance, String testCyclId) throws UnsupportedEncodingException, RESTException
	{
		HPEntities entities = getTestRunsFromQuery(context, "?query=" + URLEncoder.encode("{test-id[" + testID + "];test-instance[" + testInstance + "]}", "UTF-8") + "&fields=id,name,testcycl-id");
		HPEntities runs = new HPEntities();

		for (HPEntity entity : entities.getEntities())
		{
			if (entity.getField("testcycl-id").getValue().equals(testCyclId))
			{
				runs.getEntities().add(entity);
			}
		}

		return runs;
	}

	private HPEntities getTestRunsFromQuery(ProjectContext context, String queryParameterString) throws UnsupportedEncodingException, RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestRunsFromQuery(" + context + ", " + queryParameterString + ")");
			}

			String url = getProjectURL(context) + '/' + "runs";
			if (queryParameterString != null)
			{
				url += queryParameterString;
			}

			HPQCRequest request = userClient.newGetRequest(url);
			HPQCResponse response = userClient.doResourceRequest(request);
			if (response.getStatusCode() != 200)
			{
				handleClientResponseException(response);
			}

			HPEntities testRuns = response.getEntity(HPEntities.class);

			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("runs = " + testRuns);
			}
			return testRuns;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorRunningQuery"), context, queryParameterString, "Run") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public HPEntity getTestRun(ProjectContext context, String testRunID) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestRun(" + context + ", " + testRunID + ")");
			}

			String url = getProjectURL(context) + '/' + "runs" + '/' + testRunID;
			HPEntity testRun = getHPEntity(url);

			testRun.setUrl(url);
			testRun.setContext(context);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("test run = " + testRun);
			}

			return testRun;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, testRunID, "Run") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/***
	 * Get the defect details for a single defect ID.
	 *
	 * @param context
	 *            The current context with HP specific values
	 * @param defectID
	 *            ID of the defect we want the details of.
	 * @return defect details as an HPEntity class object
	 * @throws RESTException
	 */

	public HPEntity getDefect(ProjectContext context, String defectID) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getDefect(" + context + ", " + defectID + ")");
			}

			String defectURL = getProjectURL(context) + '/' + "defects" + '/' + defectID;
			HPEntity defect = getHPEntity(defectURL);

			defect.setUrl(defectURL);
			defect.setContext(context);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("defect = " + defect);
			}

			return defect;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, defectID, "Defect") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public HPEntity getTest(ProjectContext context, String id) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTest(" + context + "," + id + ")");
			}

			String testURL = getProjectURL(context) + '/' + "tests" + '/' + id;

			HPQCRequest request = userClient.newGetRequest(testURL);
			HPQCResponse response = userClient.doResourceRequest(request);
			if (response.getStatusCode() != 200)
			{
				handleClientResponseException(response);
			}

			HPEntity test = response.getEntity(HPEntity.class);

			test.setUrl(testURL);
			test.setContext(context);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("test = " + test);
			}

			return test;
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, id, "Test Case") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public String getTestTitle(ProjectContext context, String id) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestTitle(" + context + "," + id + ")");
			}

			String testURL = getProjectURL(context) + '/' + "tests" + '/' + id + "?fields=name";
			HPEntity test = getHPEntity(testURL);
			return test.getField("name").getValue();
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format("Failed to get {0} test case {1}", context, id) + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public String getTestConfigTitle(ProjectContext context, String id) throws RESTException
	{
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("getTestConfigTitle(" + context + "," + id + ")");
			}

			String testURL = getProjectURL(context) + '/' + "test-configs" + '/' + id + "?fields=name";
			HPEntity testConfig = getHPEntity(testURL);
			return testConfig.getField("name").getValue();
		} catch (ClientRuntimeException e)
		{
			throw new RESTException(MessageFormat.format("Failed to get {0} test config {1}", context, id) + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
