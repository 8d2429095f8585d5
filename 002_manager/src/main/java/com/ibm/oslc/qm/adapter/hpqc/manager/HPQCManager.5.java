package com.ibm.oslc.qm.adapter.hpqc.manager;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLockStatus;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.LockingException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.VersionControlException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Set;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientRuntimeException;

public class HPQCManager implements IHPConstants
{
    public enum Type {
        REQUIREMENTS("requirements"),
        TEST_PLANS("test-folders"),
        TEST_CASES("tests"),
        TEST_SETS("test-sets"),
        TEST_INSTANCES("test-instances"),
        TEST_RUNS("runs"),
        DEFECTS("defects");

        public final String type;
        public final String types;
        Type(String types) {
            this.types = types;
            // singular form: strip the trailing "s"
            this.type = types.replaceAll("s$", "");
        }
    }
    private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

    // Internal members
    private HPQCSession session;
    private HPQCClient userClient;
    private static HPServerProperties serverProperties;

    // Methods for managing version control

    void unlockEntity (URI entityURI) throws LockingException
    {
        final HPLockStatus.Status lockStatus = getLockStatus(entityURI.toString());
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Currnet lock status " +lockStatus);
        LOGGER.debug("Unlocking entity " + entityURI.toString());
		if (lockStatus.equals(HPLockStatus.Status.UNLOCKED)) {
            throw new LockingException(Messages.getString("HPQCManager.VCNotLocked"), lockStatus);
		}
		// Unlock can only be called on resources locked by ourselves not someone else
		else if (lockStatus.equals(HPLockStatus.Status.LOCKED_BY_OTHER)) {
            throw new LockingException(Messages.getString("HPQCManager.VCLockedByOther"), lockStatus);
		}
		else if (lockStatus.equals(HPLockStatus.Status.LOCKED_BY_ME)) {
			URI lockURI = UriBuilder.fromUri(entityURI).segment("lock").build();
			HPQCRequest request = userClient.newDeleteRequest(lockURI.toString());
			HPQCResponse response = userClient.doRequest(request);
            if (LOGGER.isDebugEnabled()) {
            	HPLockStatus.Status lockStatusCheck = getLockStatus(entityURI.toString());
            	LOGGER.debug("Current lock status " + lockStatusCheck);
            }

            if (response.getStatusCode() != 200) {
            	try {
				handleClientResponseException(response);
            	}
            	catch(Exception e) {
            		throw new LockingException(e);
            	}
			}
		}
		else {
            throw new LockingException(MessageFormat.format(Messages.getString("HPQCManager.VCUnknownLockStatus"), lockStatus.getValue()), lockStatus);
		}
	}


	/**
	 * @param entityURL Absolute url
	 * @return True if Artifact status is checked out otherwise false
	 */

	private boolean isCheckedOut(String entityURL) {
		HPEntity entity = getHPEntity(entityURL);
        final String vcStatus = entity.getField("vc-status").getValue();
        return vcStatus.equals("Checked_Out");
	}


    public boolean isALMVersion11() {
	    return serverProperties.getVersion().equals(HPServerProperties.Version.V11_0);
    }

    public boolean isALMVersion115() {
        return serverProperties.getVersion().equals(HPServerProperties.Version.V11_5);
    }

    private boolean canCheckOut(String entityURL) throws VersionControlException {

        final String sessionUser = session.getUser();
        HPEntity entity = getHPEntity(entityURL);
        final String checkOutUser = entity.getField("check-out-user-name").getValue();
        final String vcStatus = entity.getField("vc-status").getValue();
        final String entityId = entity.getField("id").getValue();

        if (vcStatus.equals("Checked_Out")) {
            if (sessionUser.equals(checkOutUser)) {
                return false;
            } else {
                throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCAlreadyCheckedOut"),
                    entity.getType(), entityId, checkOutUser));
            }
        } else if (vcStatus.equals("Read_Only")) {
            throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCCheckOutReadOnly"), entity.getType(), entityId));
        } else if (!vcStatus.equals("Checked_In") && !vcStatus.equals("")) {
            throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCUnknownStatus"), vcStatus));
        }
        return true;
    }

    /**
     *
     * @param entityURL
     * @return True if it is ok to chech in
     * @throws VersionControlException
     */
    private boolean canCheckIn(String entityURL) throws VersionControlException {

        final String sessionUser = session.getUser();
        HPEntity entity = getHPEntity(entityURL);
        final String checkOutUser = entity.getField("check-out-user-name").getValue();
        final String vcStatus = entity.getField("vc-status").getValue();
        final String entityId = entity.getField("id").getValue();

        if (vcStatus.equals("Checked_In")) {
            throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCAlreadyCheckedIn"),
                    entity.getType(), entityId));
        } else if (vcStatus.equals("Read_Only")) {
            throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCCheckInReadOnly"), entity.getType(), entityId));
        } else if (vcStatus.equals("")) {
            throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCNotCheckedOut"), entity.getType(), entityId));
        } else if (vcStatus.equals("Checked_Out")) {
            if (sessionUser.equals(checkOutUser)) {
                return true;
            } else {
                throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.AlreadyCheckedOut"),
                    entity.getType(), entityId, checkOutUser));
            }
        }
        throw new VersionControlException(MessageFormat.format(Messages.getString("HPQCManager.VCUnknownStatus"), vcStatus));
    }


    /**
     * Check out the given entity
     * @param entityURI
     * @throws RESTException
     */
	private void checkOutEntity (URI entityURI) throws RESTException
	{
        if (!canCheckOut(entityURI.toString())) {
            // not needed to check out
            return;
        }
		if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        LOGGER.debug("Checking out entity " + entityURI.toString());

        URI checkoutURI = UriBuilder.fromUri(entityURI).segment("versions", "check-out").build();
		HPQCRequest request = userClient.newPostRequestNoCT(checkoutURI.toString(), "<VersionParameters><Comment>IBM Rational OSLC adapter for HPALM checking out resource</Comment></VersionParameters>");
		HPQCResponse response = userClient.doRequest(request);
		if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        if (response.getStatusCode() !=  201 &&  response.getStatusCode() !=  200) {
        	handleClientResponseException(response);
		}
	}


    private void undoCheckOutEntity(URI entityURI) throws RESTException
    {
        if (!isCheckedOut(entityURI.toString())) {
            return;
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        LOGGER.debug("Undoing check out for entity " + entityURI);

        URI undoCheckOutURI = UriBuilder.fromUri(entityURI).segment("versions", "undo-check-out").build();
        HPQCRequest request = userClient.newPostRequestNoCT(undoCheckOutURI.toString(), "");
        HPQCResponse response = userClient.doRequest(request);
		if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        // both 201 and 200 are success codes
        if (response.getStatusCode() !=  201 &&  response.getStatusCode() !=  200) {
        	handleClientResponseException(response);
		}
    }

    private void checkInEntity(URI entityURI) throws RESTException {

        if (!canCheckIn(entityURI.toString())) {
            return;
        }
        if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        LOGGER.debug("Checking in entity " + entityURI.toString());

        URI checkinURI = UriBuilder.fromUri(entityURI).segment("versions", "check-in").build();
        HPQCRequest request = userClient.newPostRequestNoCT(checkinURI.toString(), "");
		HPQCResponse response = userClient.doRequest(request);

		if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        // both 201 and 200 are success codes
        if (response.getStatusCode() !=  201 &&  response.getStatusCode() !=  200) {
        	handleClientResponseException(response);
		}
    }


	/**
	 * @param context Project context
	 * @param reqID ID of Requirement.
	 * @throws RESTException
	 */
	public void deleteRequirement (ProjectContext context, String reqID) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("deleteRequirement(" + context + ", " + reqID + ")");
			final String entityURL = getProjectURL(context) + "/" + "requirements" +"/" + reqID;
			HPQCRequest request = userClient.newDeleteRequest(entityURL);
			HPQCResponse response = userClient.doRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
		}
		catch(ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorDeletingEntity"), context, reqID, "Requirement") + " "+ e.getMessage(), e);
		}
	}

	/**
	 * Delete Test
	 * @param context  Project context
	 * @param testID  ID of Test
	 * @throws RESTException
	 */
	public void deleteTest (ProjectContext context, String testID) throws RESTException {
		try {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("deleteTest(" + context + ", " + testID + ")");
			final String entityURL = getProjectURL(context) + "/" + "tests" +"/" + testID;
			HPQCRequest request = userClient.newDeleteRequest(entityURL);
			HPQCResponse response = userClient.doRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
		}
		catch(ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorDeletingEntity"), context, testID, "Test Case") + " "+ e.getMessage(), e);
		}
	}

	/**
	 * Delete Test Folder
	 * @param context  Project context
	 * @param folderID  ID of Test folder
	 * @throws RESTException
	 */
	public void deleteTestFolder (ProjectContext context, String folderID) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("deleteTestFolder(" + context + ", " + folderID + ")");
			final String entityURL = getProjectURL(context) + "/" + "test-folders" +"/" + folderID;
			HPQCRequest request = userClient.newDeleteRequest(entityURL);
			HPQCResponse response = userClient.doRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
		}
		catch(ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorDeletingEntity"), context, folderID, "Test Folder") + " "+ e.getMessage(), e);
		}
	}

	/**
	 * Pre-defined filters about Test Case
	 */
	public enum TestCasePredefinedFilter {
		myTestCases,
		unassignedTestCases,
		recentTestCases
	}

	/**
	 * Pre-defined filters about Test Set
	 */
	public enum TestSetPredefinedFilter {
		myTestSets,
		unassignedTestSets,
		recentTestSets
	}

	/**
	 * Pre-defined filters about Defect
	 */
	public enum DefectPredefinedFilter {
		MY_DEFECTS,
		UNASSIGNED_DEFECTS,
        RECENT_DEFECTS
	}

	/**
	 * Get filter for Defect
	 * @param predefinedFilter Internal pre-defined filter
	 * @return  Filter in String
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	private String getDefectFilter (DefectPredefinedFilter predefinedFilter)
			throws  RESTException, UnsupportedEncodingException
	{
		switch (predefinedFilter) {
		case MY_DEFECTS:
			return "owner[" +session.getEncodedUser() + "]";
		case UNASSIGNED_DEFECTS:
			return "owner['']";
		case RECENT_DEFECTS:
            return null;
		}
		//This exception should never raise
		final String message = MessageFormat.format(Messages.getString("HPQCManager.UndefinedInternalFilter"), predefinedFilter.toString());
		throw new RESTException(message);
	}

	/**
	 * Get filter for Test Set
	 * @param predefinedFilter Internal pre-defined filter
	 * @return Filter in String
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	private String getTestSetFilterValue( TestSetPredefinedFilter predefinedFilter)
			throws  RESTException, UnsupportedEncodingException
	{
		switch (predefinedFilter) {
		case myTestSets:
			return "owner[" +session.getEncodedUser() + "]";
		case unassignedTestSets:
			return "owner['']";
		case recentTestSets:
            return null;
		}
		//This exception should never raise
		final String message = MessageFormat.format(Messages.getString("HPQCManager.UndefinedInternalFilter"), predefinedFilter.toString());
		throw new RESTException(message);
	}

	/**
	 * Get filter for Test case
	 * @param predefinedFilter Internal pre-defined filter
	 * @return Filter in String
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	private String getTestCaseFilter (TestCasePredefinedFilter predefinedFilter)
			throws  RESTException, UnsupportedEncodingException
	{
		switch (predefinedFilter) {
		case myTestCases:
			return "owner[" +session.getEncodedUser() + "]";
		case unassignedTestCases:
			return "owner['']";
		case recentTestCases:
            return null;
		}
		//This exception should never raise
		final String message = MessageFormat.format(Messages.getString("HPQCManager.UndefinedInternalFilter"), predefinedFilter.toString());
		throw new RESTException(message);
	}


	/**
	 * Get Defect about All pre-defined Filter
	 *
	 * @param context
	 * @param predefinedFilter Pre-defined filter (for internal use)
	 * @param startIndex The index in the entire data set of the first returned item
	 * @return Defect List
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getDefectsUsingPredefinedFilter(ProjectContext context, DefectPredefinedFilter predefinedFilter, int startIndex, int pageSize)
			throws  RESTException, UnsupportedEncodingException
	{
	    QueryParameters p = new QueryParameters();
	    p.setStartIndex(startIndex);
	    p.setPageSize(pageSize);
	    p.setFilter(getDefectFilter(predefinedFilter));
		return getEntities(context, Type.DEFECTS, p);
	}

	/**
	 * Get Test Set about All pre-defined Filter
	 *
	 * @param context
	 * @param predefinedFilter Pre-defined filter (for internal use)
	 * @param startIndex The index in the entire data set of the first returned item
	 * @return Test Set List
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getTestSetsUsingPredefinedFilter (ProjectContext context, TestSetPredefinedFilter predefinedFilter, int startIndex, int pageSize)
			throws  RESTException, UnsupportedEncodingException
	{
        QueryParameters p = new QueryParameters();
		String where = getTestSetFilterValue(predefinedFilter);
        p.setFilter(where);
	    p.setStartIndex(startIndex);
	    p.setPageSize(pageSize);
		return getEntities(context, Type.TEST_SETS, p);
	}

	/**
	 * Get Test Case about All pre-defined Filter
	 *
	 * @param context
	 * @param predefinedFilter Pre-defined filter (for internal use)
	 * @param startIndex The index in the entire data set of the first returned item
	 * @return  Test Case List
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getTestCasesUsingPredefinedFilter (ProjectContext context, TestCasePredefinedFilter predefinedFilter, int startIndex, int pageSize)
			throws  RESTException, UnsupportedEncodingException
	{
        QueryParameters p = new QueryParameters();
		p.setFilter(getTestCaseFilter(predefinedFilter));
		p.setStartIndex(startIndex);
		p.setPageSize(pageSize);

		return getEntities(context, Type.TEST_CASES, p);
	}


	/**
	 * Get List of My Defects
	 *
	 * @param context containing project and query informatioin
	 * @param startIndex The index in the entire data set of the first returned item
	 * @param pageSize the number of records to return
	 * @return HPEntities
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getMyDefects(ProjectContext context, int startIndex, int pageSize) throws RESTException, UnsupportedEncodingException {
		return getDefectsUsingPredefinedFilter(context, DefectPredefinedFilter.MY_DEFECTS, startIndex, pageSize);
	}

	/**
	 * Get List of Unassigned Defects
	 *
	 * @param context
	 * @param startIndex
	 * @param pageSize
	 * @return HPEntities
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getUnassignedDefects(ProjectContext context, int startIndex, int pageSize) throws RESTException, UnsupportedEncodingException {
		return getDefectsUsingPredefinedFilter(context, DefectPredefinedFilter.UNASSIGNED_DEFECTS, startIndex, pageSize);
	}

	/**
	 * Get List of Recent Defects
	 *
	 * @param context
	 * @param startIndex
	 * @param pageSize
	 * @return HPEntities
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getRecentDefects(ProjectContext context, int startIndex, int pageSize) throws RESTException, UnsupportedEncodingException {
		return getDefectsUsingPredefinedFilter(context, DefectPredefinedFilter.RECENT_DEFECTS, startIndex, pageSize);
	}

	/**
	 * Get List of Test Case
	 *
	 * @param context
	 * @return HPEntities
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getTestCases(ProjectContext context, QueryParameters p) throws RESTException, UnsupportedEncodingException {
		return getEntities(context, Type.TEST_CASES, p);
	}

    public HPEntities getRequirements(ProjectContext context, QueryParameters p) throws RESTException, UnsupportedEncodingException {
        return getEntities(context, Type.REQUIREMENTS, p);
    }


    public HPEntities getTestSets(ProjectContext context, QueryParameters p) throws RESTException, UnsupportedEncodingException {
        return getEntities(context, Type.TEST_SETS, p);
    }


    public HPEntities getDefects(ProjectContext context, QueryParameters p) throws RESTException, UnsupportedEncodingException {
        return getEntities(context, Type.DEFECTS, p);
    }

	/**
	 * Get List of entities.
     *
	 * @param context
	 * @param scopeType
	 * @return
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	private HPEntities getEntities (ProjectContext context, Type scopeType, QueryParameters parameters)
			throws RESTException, UnsupportedEncodingException
	{
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getEntities(" + context + ", query=" + parameters.getFilter() + ")");
            HPEntities entities = query(context, scopeType, parameters);
			return entities;
		}
		catch(ClientRuntimeException e) {
			String message;
			if (parameters.getFilter() == null)
			{
				message = MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Defect");
			} else
			{
				message = MessageFormat.format(Messages.getString("HPQCManager.ErrorRunningQuery"), context, parameters.getFilter(), "Defect");
			}
			throw new RESTException(message + " " + e.getMessage(), e);
		}
	}

	/**
	 * Get a defect with given id
	 *
	 * @param context
	 * @param defectid id of the defect to retrieve
	 * @return HPEntity defect
	 * @throws RESTException
	 */
	public HPEntity getDefectById(ProjectContext context, String defectid) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getDefectById(" + context + "," + defectid + ")");
			final String url = getProjectURL(context) + "/" + "defects" +"/" +defectid;
			return getDefect(url);
		}
		catch(ClientRuntimeException e) {
			final String message = MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Defect");
			throw new RESTException(message + " " + e.getMessage(), e);
		}
	}

	/**
	 * Get Defect for Given HP ALM defect URL
	 * @param url ALM defect URL
	 * @return Defect
	 */
	protected HPEntity getDefect(String url)  {
		final HPEntity defects = getHPEntity(url);
        if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("defects = " + defects);
		}
		return defects;
	}

	protected HPEntities getDefects(String url)  {
		HPQCRequest request = userClient.newGetRequest(url);
		HPQCResponse response = userClient.doResourceRequest(request);
		if (response.getStatusCode() !=  200) {
			handleClientResponseException(response);
		}
		HPEntities defects = response.getEntity(HPEntities.class);
        if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("defects = " + defects);
		}
		return defects;
	}


	/**
	 * Get all Test Cases within the project
	 * @param context Project context
	 * @return HPEntities
	 * @throws RESTException
	 */
	public HPEntities getAllTests(ProjectContext context) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getAllTests(" + context +")");
			final String url = getProjectURL(context) + "/" + "tests";
        	return getHPEntities(url);
		}
		catch(ClientRuntimeException e) {
			String message = MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Case");
			throw new RESTException(message + " " + e.getMessage(), e);
		}
	}

	/**
	 * Get all entities of given type,  only id and last modified and returns a hpentities containing only a list of id and last_modified.
	 * Sort order is so the most last modified defects are first
	 * @param context Project context
	 * @param entityType Type of Entity, Defects/Requirements/Tests
	 * @return HPEntities list containing only id and last modified
	 * @throws RESTException
	 */
	public HPEntities getAllEntities(ProjectContext context, String entityType) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getAllEntitiesIds(" +context + "," + entityType +")");
        	final String url = getProjectURL(context) + "/" + entityType +"?fields=id,last-modified&order-by=" + HP_URLEncoder.encode("{last-modified[DESC]}");
			return getHPEntities(url);
    	}
		catch(ClientRuntimeException e) {
        	String message = MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, entityType);
			throw new RESTException(message + " " + e.getMessage(), e);
		}
	}

	/**
	 * Get all Defects within the project
	 * @param context Project context
	 * @return HPEntities
	 * @throws RESTException
	 */
	public HPEntities getAllDefects(ProjectContext context) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getAllDefects(" + context +")");
			final String url = getProjectURL(context) + "/" + "defects";
			return getHPEntities(url);
		}
		catch(ClientRuntimeException e) {
			String message = MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Defect");
			throw new RESTException(message + " " + e.getMessage(), e);
		}
	}

	/**
	 * Get all Requirements within the project
	 * @param context Project context
	 * @return HPEntities
	 * @throws RESTException
	 */
	public HPEntities getAllRequirements(ProjectContext context) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("getAllRequirements(" + context +")");
        	final String url = getProjectURL(context) + "/" + "requirements";
            return getHPEntities(url);
		}
		catch(ClientRuntimeException e) {
			String message = MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Requirement");
			throw new RESTException(message + " " + e.getMessage(), e);
		}
	}



	/**
	 * Get names of given Tests
	 *
	 * @param context  Project context
	 * @param testIDs  List of ids of Tests
	 * @return List of test names
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getTests(ProjectContext context, Set<String> testIDs) throws UnsupportedEncodingException {
		String testsUrl = getProjectURL(context) + "/" + "tests";
		return getTestArtifactNames(testIDs, testsUrl);
	}

	/**
	 * Get names of given Test Configs
	 *
	 * @param context  Project context
	 * @param testConfigIDs  List of ids of Test configurations
	 * @return List of test configuration names
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getTestConfigs(ProjectContext context, Set<String> testConfigIDs) throws UnsupportedEncodingException {
		String testConfigsURL = getProjectURL(context) + "/" + "test-configs";
		return getTestArtifactNames(testConfigIDs, testConfigsURL);
	}
}
