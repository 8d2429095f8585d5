package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.Group;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.ResourceContainer;
import com.ibm.oslc.qm.adapter.hpqc.data.RunStep;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.QueryParameters;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorite;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFilter;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProject;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypes;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPUser;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.persistence.ProjectAssociationManager;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.oslc.qm.adapter.hpqc.utils.BuildProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import org.apache.log4j.Logger;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {

    private static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";

    private static final String LONG_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";

    private static final String DISABLE_SESSION_MAPPING_CACHE = "com.ibm.oslc.qm.adapter.hpqc.disableSessionMappingCache";

    private static final String TRUE_PROPERTY_VALUE = "true";

    private static final String TEST_CASE_MAPPING_SESSION_KEY = "com.ibm.oslc.qm.adapter.hpqc.testCaseMapping";

    private static final String REQUIREMENT_MAPPING_SESSION_KEY = "com.ibm.oslc.qm.adapter.hpqc.requirementMapping";
    
    private static final String GENERATED_TEST_DEFAULT_VALUE_PROPERTY_PROPERTY_NAME =
            "com.ibm.oslc.qm.adapter.hpqc.reconcile.test.defaultValue";
    
    private static final String GENERATED_REQUIREMENT_DEFAULT_VALUE_PROPERTY_NAME =
            "com.ibm.oslc.qm.adapter.hpqc.reconcile.requirement.defaultValue";
    
    private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
    private static final BuildProperties buildProperties = new BuildProperties();
    
    private String baseURL;
    private HPQCSession session;
    private HPQCManager manager;
    private HttpServletRequest request;
    private HPServerProperties serverProperties;

    private static void logBuildInformation() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(HPQCOSLCManager.class.getSimpleName()+" Build Information: "+
                         buildProperties.getVersion()+" "+
                         buildProperties.getTimestamp());
        }
    }
    
    /**
     * Create a manager for the services base URI of the request.
     * 
     * @param request
     */
    public HPQCOSLCManager(HttpServletRequest request) {
        this(HPConfiguration.getServicesBaseURI(request), request);
    }
    
    /**
     * Create a manager that uses the session stored in the request.
     * 
     * @param baseURL
     * @param request
     */
    public HPQCOSLCManager(String baseURL, HttpServletRequest request) {
        this.baseURL = baseURL;
        this.request = request;
        this.session = (HPQCSession) request.getAttribute("com.ibm.oslc.qc.client.session");
        this.manager = new HPQCManager(session);
        this.serverProperties = HPQCManager.getServerProperties();
        if (HPConfiguration.getInstance().getServerProperties() == null) {
            HPConfiguration.getInstance().setServerProperties(this.serverProperties);
        }
        logBuildInformation();
    }
    
    /**
     * Create a manager by authenticating with the given credentials.
     * 
     * @param userId
     * @param userPwd
     * @throws RESTException
     */
    public HPQCOSLCManager(String userId, String userPwd) throws RESTException {
        this.baseURL = HPConfiguration.getInstance().getBaseURI();
        HPQCManager.setBaseURL(HPConfiguration.getInstance().getHPServerURL());
        this.session = HPQCManager.authenticate(userId, userPwd);
        this.manager = new HPQCManager(session);
        logBuildInformation();
    }
    
    public String getCurrentUserId() {
        return session.getUser();
    }
    
    /**
     * Get the current user.
     * 
     * @param context
     * @return
     * @throws UnsupportedEncodingException
     * @throws RESTException
     * @throws URISyntaxException
     */
    public Person getCurrentUser(ProjectContext context) throws UnsupportedEncodingException, RESTException, URISyntaxException {
        HPUser hpUser = manager.getUser(context, getCurrentUserId());
        return toPerson(context, hpUser);
    }

    /**
     * Get a specified user.
     * 
     * @param context
     * @param id
     * @return
     * @throws UnsupportedEncodingException
     * @throws RESTException
     * @throws URISyntaxException
     */
    public Person getUser(ProjectContext context, String id) throws UnsupportedEncodingException, RESTException, URISyntaxException {
        HPUser hpUser = manager.getUser(context, id);
        return toPerson(context, hpUser);
    }

    /**
     * Get all defined users.
     * 
     * @param context
     * @return
     * @throws UnsupportedEncodingException
     * @throws RESTException
     * @throws URISyntaxException
     */
    public List<Person> getAllUsers(ProjectContext context) throws UnsupportedEncodingException, RESTException, URISyntaxException {
        List<Person> persons = new ArrayList<Person>();
        List<HPUser> hpUsers = manager.getAllUsers(context).getUsers();
        for (HPUser hpUser : hpUsers) {
            persons.add(toPerson(context, hpUser));
        }
        return persons;
    }
    
    /**
     * Get the project.
     * 
     * @param context
     * @return
     * @throws RESTException
     * @throws URISyntaxException
     */
    public Project getProject(ProjectContext context) throws RESTException, URISyntaxException {
        HPProject entity = manager.getProject(context);
        if (entity != null) {
            return toProject(context.getDomain(), entity);
        }
        return null;
    }
    
    /**
     * Get the Resource container for this HPQC OSLC Adapter.
     * 
     * @param webBase
     * @param pContext
     * @return
     */
    public ResourceContainer getResourceContainer(String webBase, ProjectContext pContext)throws WebApplicationException {
        try{
            Project project = getProject(pContext);
            ResourceContainer rContainer = new ResourceContainer();
            rContainer.setAbout(project.getAbout());
            rContainer.setTitle(project.getTitle());
            rContainer.setDescription(project.getDescription());
            URI containerIconURI = new URI(webBase + "theme/hpqc-resource-container_52.png");
            rContainer.setImage(containerIconURI);
            rContainer.setIdentifier(pContext.getDomain() +"/" +project.getIdentifier());
            
            URI admin = new URI(webBase + "admin");
            rContainer.setAdminHomepage(admin);
            
            URI activity = new URI(webBase + "rest/activities");
            rContainer.setActivityStream(activity);
            
            rContainer.setMemberHomepage(project.getAbout());
            
            URI qmServiceURL = getURI(pContext, "services");
            URI cmServiceURL = getURI(pContext, "cm", "services");
            URI rmServiceURL = getURI(pContext, "rm", "services");
            
            rContainer.setServiceProviders(new URI[] { qmServiceURL, cmServiceURL, rmServiceURL });
            
            List<URI> types = Arrays.asList(new URI[]
            		{   new URI("http://jazz.net/ns/lc#ResourceContainer"),
                        new URI("https://jazz.net/ns/hpqm#Project"),
                        new URI("http://www.w3.org/ns/ldp#Container")
            		});
            
            rContainer.setTypes(types);
                                                
            List<ProjectAssociation> associations  = ProjectAssociationManager.getInstance().getAssociationsForProject(pContext);
            List<URI> found = new ArrayList<URI>();
            for(ProjectAssociation projectAssociation: associations) {
            	URI aProject = projectAssociation.getProvider().getDetails();
            	if(!found.contains(aProject)) {
            		found.add(aProject);
            	}
            }
            
            rContainer.setUses(found.toArray(new URI[found.size()]));

            List<Person> persons = getAllUsers(pContext);
            Group users = new Group();
	        rContainer.setMembers(users);
            for(Person person: persons) {
            	URI user= person.getAbout();
            	users.getMembers().add(user);
            }
            
            // Define the admins for the project.
            // The admin user URIs are built from the project URL and the
            // configured admin ids, without looking the users up.
            String[] adminsIds = HPConfiguration.getInstance().getAdmins();
            Group admins = new Group();
            rContainer.setAdmins(admins);
            for (String adminId: adminsIds) {
                String url = project.getAbout() + "users/" + adminId;
            	URI user = new URI(url);
                admins.getMembers().add(user);
            }
            
            return rContainer;
        }catch(Exception e) {
        	throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).type("text/plain").build());
        }
    }

    /**
     * Get a specified number of the project's most recent test cases.
     * 
     * @param context
     * @param pageSize
     * @return a list of test cases
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<TestCase> getRecentTestCases(ProjectContext context, int pageSize) throws RESTException, URISyntaxException, IOException {
        List<TestCase> testCases = new ArrayList<TestCase>();
        HPEntities entities = manager.getRecentTestCases(context, pageSize);
        List<HPEntity> entityList = entities.getEntities();
        Mapping mapping = getTestCaseMapping(context);
        for (HPEntity entity : entityList) {
            try {
                TestCase testCase = toTestCase(context, entity, null, mapping, false);
                testCases.add(testCase);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return testCases;
    }

    /**
     * Get my test cases.
     * 
     * @param context
     * @return the list test cases
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<TestCase> getMyTestCases(ProjectContext context) throws RESTException, URISyntaxException, IOException {
        List<TestCase> testCases = new ArrayList<TestCase>();
        HPEntities entities = manager.getMyTestCases(context);
        List<HPEntity> entityList = entities.getEntities();
        Mapping mapping = getTestCaseMapping(context);
        for (HPEntity entity : entityList) {
            try {
                TestCase testCase = toTestCase(context, entity, null, mapping, false);
                testCases.add(testCase);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return testCases;
    }

    /**
     * Get a specified number of the project's most recent test plans.
     * 
     * @param context
     * @param pageSize
     * @return a list of test plans
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public List<TestPlan> getRecentTestPlans(ProjectContext context, int pageSize) throws RESTException, UnsupportedEncodingException {
        HPEntities entities = manager.getRecentTestFolders(context, pageSize);
        List<HPEntity> entityList = entities.getEntities();
        List<TestPlan> testPlans = new ArrayList<TestPlan>();
        for (HPEntity entity : entityList) {
            try {
                TestPlan plan = toTestPlan(context, entity);
                testPlans.add(plan);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return testPlans;
    }

    /**
     * Get all requirement collections.
     * 
     * @param context
     * @return a list of requirement collections
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<RequirementCollection> getAllRequirementFolders(ProjectContext context) throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getAllRequirementFolders(context, "0");
        return toRequirementCollectionList(context, entities);
    }
    
    private List<RequirementCollection> toRequirementCollectionList(ProjectContext context, HPEntities entities) throws URISyntaxException, IOException, RESTException {
        List<HPEntity> entityList = entities.getEntities();
        List<RequirementCollection> collections = new ArrayList<RequirementCollection>();
        Mapping mapping = getRequirementMapping(context);
        for (HPEntity entity : entityList) {
            try {
                RequirementCollection collection = toRequirementCollection(context, entity, mapping, false);
                collections.add(collection);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return collections;
    }

    /**
     * Get most recent requirement collections.
     * 
     * @param context
     * @return the list of requirement collections
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<RequirementCollection> getRecentRequirementFolders(ProjectContext context) throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getRecentRequirementFolders(context);
        return toRequirementCollectionList(context, entities);
    }

    /**
     * Get most recent requirements.
     * 
     * @param context
     * @return the list of requirements
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<Requirement> getRecentRequirements(ProjectContext context) throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getRecentRequirements(context);
        return toRequirementList(context, entities);
    }

    /**
     * Get requirements owned by the current user.
     * 
     * @param context
     * @return a list of requirements
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<Requirement> getMyRequirements(ProjectContext context) throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getMyRequirements(context);
        return toRequirementList(context, entities);
    }

    /**
     * Get the recent requirements.
     * 
     * @param context
     * @return a list of requirements
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public List<Requirement> getRecents(ProjectContext context) throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getRecentRequirements(context);
        return toRequirementList(context, entities);
    }

    /**
     * Get a specified requirement within a submitted context.
     * 
     * @param pContext
     * @param id
     * @return
     * @throws RESTException
     * @throws JAXBException
     */
    public Requirement getRequirement(ProjectContext pContext, String id) throws RESTException, JAXBException {
        return getRequirement(pContext, id, false);
    }

    /**
     * Get a specified requirement within the submitted context.
     * 
     * @param pContext
     * @param id
     * @param includeInternalLinks
     * @return
     * @throws RESTException
     * @throws JAXBException
     */
    public Requirement getRequirement(ProjectContext pContext, String id,
            boolean includeInternalLinks) throws RESTException, JAXBException {

        HPEntity entity = manager.getRequirementFolder(pContext, id);
        try {
            Mapping mapping = getRequirementMapping(pContext);
            HPTypes types = null;
            try {
                types = manager.getRequirementTypes(pContext);
            } catch (RESTException e) {
                LOGGER.error(MessageFormat.format(Messages.getString("CouldNotFetchTypes"), "requirement"), e);
            }
            Requirement ret = toRequirement(pContext, entity, null, mapping, types, includeInternalLinks);
            return ret;
        } catch (Exception e) {
            LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            return null;
        }

    }
    
    /**
     * Get the requirement folder for the submitted ID.
     * 
     * @param context
     * @param id
     * @return
     * @throws RESTException
     * @throws JAXBException
     */
    public RequirementCollection getRequirementFolder(ProjectContext context, String id) throws RESTException, JAXBException {
        return getRequirementFolder(context, id, false);
    }
    
    /**
     * Get the requirement folder for the submitted ID. This query will
     * retrieve children information for the folder, when the flag
     * <b>includeInternalLinks</b> is set to <b>true</b>.
     * 
     * @param context
     * @param id
     * @param includeInternalLinks
     * @return
     * @throws RESTException
     * @throws JAXBException
     */
    public RequirementCollection getRequirementFolder(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException, JAXBException {
        HPEntity entity = manager.getRequirementFolder(context, id);
        try {
            return toRequirementCollection(context, entity, includeInternalLinks);
        } catch (Exception e) {
            LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            return null;
        }
    }
    
    /**
     * Get the test sets of a specified favorite.
     * 
     * @param context
     * @param favoriteName
     * @param startIndex
     * @param pageSize
     * @return
     * @throws URISyntaxException
     * @throws IOException
     */
    public QueryResponse<TestSet> getTestSetsUsingFavorite(ProjectContext context, String favoriteName,
            int startIndex, int pageSize) throws URISyntaxException, IOException {
        try {
            HPFavorite favorite = manager.findFavorite(context, favoriteName);
            if (favorite == null) {
                throw new RESTException(
                        MessageFormat.format(
                                Messages.getString("HPQCOSLCManager.InvalidFavoriteName"), favoriteName));
            }
            if( !favorite.getFilter().getEntity().equals("test-set")) {
                throw new RESTException(
                        MessageFormat.format(
                                Messages.getString("HPQCOSLCManager.FavoriteIsNotForTestSets"), favoriteName));
            }
            HPFilter filter = favorite.getFilter();
            QueryParameters p = new QueryParameters();
            p.setStartIndex(startIndex);
            p.setPageSize(pageSize);
            p.setFilter(filter.getWhere().getQueryParamString());
            p.setOrderBy(filter.getSort().getOrderBy());
            HPEntities entities = manager.getTestSets(context, p);
            
            QueryResponse<TestSet> response = new QueryResponse<TestSet>();
            response.setTotalResults(entities.getTotalResults());
            List<TestSet> testSets = toTestSets(context, entities);
            response.setResources(testSets);
            
            return response;
        } catch (RESTException e) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).type("text/plain").build());
        }
    }
    
    /**
     * Get the child test folders for the specified test folder.
     * 
     * @param context
     * @param testPlanId
     * @return
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public List<TestPlan> getChildTestPlans(ProjectContext context, String testPlanId) throws RESTException,
            UnsupportedEncodingException {
        HPEntities entities = manager.getChildTestFolders(testPlanId, context);
        List<HPEntity> entityList = entities.getEntities();
        List<TestPlan> testPlans = new ArrayList<TestPlan>();
        for (HPEntity entity : entityList) {
            try {
                TestPlan plan = toTestPlan(context, entity);
                testPlans.add(plan);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return testPlans;
    }
    
    /**
     * Get the child requirement folders.
     *  
     * @param context
     * @param requirementFolderId
     * @return
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public List<RequirementCollection> getChildRequirementFolders
        (ProjectContext context, String requirementFolderId) throws RESTException, UnsupportedEncodingException {
        HPEntities entities = manager.getChildRequirementFolders(requirementFolderId, context);
        List<HPEntity> entityList = entities.getEntities();
        List<RequirementCollection> requirementsCollection = new ArrayList<RequirementCollection>();
        for (HPEntity entity : entityList) {
            try {
                RequirementCollection plan = toRequirementCollection(context, entity, false);
                requirementsCollection.add(plan);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToReadRequirementCollection"), entity.getUrl()), e);
            }
        }
        return requirementsCollection;
    }

	public List<TestCase> getTestCoverageForRequirement(ProjectContext context, String requirementId) throws RESTException, URISyntaxException, IOException {
		if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_5)) {
			String testCoverageQuery = "connected-to-requirement.id[" + requirementId + "]";
			HPEntities testCases = manager.query(context, testCoverageQuery, HPQCManager.Type.TEST_CASES, 10);
			return toTestCaseList(context, testCases);
		}
		return null;
	}

    /**
     * Get the steps associated to the specified run.
     * 
     * @param context
     * @param testRunId
     * @return
     * @throws RESTException
     */
    public List<RunStep> getRunStepsForTestRun (ProjectContext context, String testRunId) throws RESTException {
        HPEntities entities = manager.getRunStepsForTestRun(context, testRunId);
        List<HPEntity> entityList = entities.getEntities();
        List<RunStep> runSteps = new ArrayList<RunStep>();
        for (HPEntity entity : entityList) {
            try {
                // Skip the step with id 0.
                if( entity.getField("id").getValue().equals("0")){
                    continue;
                }
                RunStep step = toRunStep(context, entity, false);
                runSteps.add(step);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return runSteps;
    }
    
    /**
     * Get all test sets for a project context.
     * 
     * @param context
     * @return
     * @throws RESTException
     */
    public List<TestSet> getAllTestSets(ProjectContext context) throws RESTException {
        HPEntities entities = manager.getAllTestSets(context);
        List<HPEntity> entityList = entities.getEntities();
        List<TestSet> testSets = new ArrayList<TestSet>();
        for (HPEntity entity : entityList) {
            try {
                TestSet set = toTestSet(context, entity, false);
                testSets.add(set);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return testSets;
    }

    /**
     * Get the most recent test sets.
     * 
     * @param context
     * @param pageSize
     * @return
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public List<TestSet> getRecentTestSets(ProjectContext context, int pageSize) throws RESTException, UnsupportedEncodingException {

        HPEntities entities = manager.getRecentTestSets(context, pageSize);
        List<HPEntity> entityList = entities.getEntities();
        List<TestSet> testSets = new ArrayList<TestSet>();
        for (HPEntity entity : entityList) {
            try {
                TestSet set = toTestSet(context, entity, false);
                testSets.add(set);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        return testSets;
    
    }

    /**
     * Get the most recent test runs.
     * 
     * @param context
     * @param startIndex
     * @param pageSize
     * @return
     * @throws RESTException
     * @throws URISyntaxException
     * @throws IOException
     */
    public QueryResponse<TestResult> getRecentTestRuns(ProjectContext context, int startIndex, int pageSize) throws RESTException, URISyntaxException, IOException {
        List<TestResult> testRuns = new ArrayList<TestResult>();
        HPEntities entities = manager.getRecentTestRuns(context, startIndex, pageSize);
        List<HPEntity> entityList = entities.getEntities();
        
        QueryResponse<TestResult> response = new QueryResponse<TestResult>();
        response.setTotalResults(entities.getTotalResults());

        Mapping mapping = getTestRunMapping(context);
        for (HPEntity entity : entityList) {
            try {
                TestResult run = toTestResult(context, entity, mapping, false);
                testRuns.add(run);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        
        response.setResources(testRuns);
        
        return response;
    }
    
}
