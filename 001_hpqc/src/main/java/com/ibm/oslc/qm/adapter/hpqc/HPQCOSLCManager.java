/*
 * Translates between the raw entities that HPQCManager returns and the OSLC resource classes the
 * adapter serves. Raw entities are HPEntity records of named HPField values, plus HPLinks link
 * lists. The resource classes are test cases, plans, sets, execution records, results, run steps,
 * requirements, requirement collections and change requests. Each public getter asks the manager
 * for entities in a ProjectContext (a domain plus a project) and loads the Mapping that ties OSLC
 * property URIs to server field names. It then runs a to* converter per entity, and usually logs
 * and skips any entity that fails. When no mapping is stored, one is built from fixed defaults or
 * from the server's field customization, and test case and requirement defaults may first be read
 * from the HTTP session. Link-editing methods read the current link list, merge or remove entries,
 * then write the whole list back. REST URLs come from UriUtils; a separate family of methods
 * builds td or tds URLs from the server URL.
 */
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
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.PropertyMapping;
import com.ibm.oslc.qm.adapter.hpqc.data.RequirementFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestFolderTree;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomain;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.utils.Utils;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.lyo.oslc4j.core.model.Link;
import com.ibm.oslc.qm.adapter.hpqc.client.OAuthRedirectException;
import com.ibm.oslc.qm.adapter.hpqc.client.RMClientManager;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementFieldLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFieldDefinition;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import javax.xml.namespace.QName;
import net.oauth.OAuthException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.wink.json4j.JSONException;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPChildLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorites;
import java.util.Collection;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import com.ibm.oslc.qm.adapter.hpqc.data.QMResource;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypeDefinition;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPItem;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPList;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLists;
import com.ibm.oslc.qm.adapter.hpqc.persistence.MappingManager;
import java.net.URLEncoder;



/**
 * Implements the three constant interfaces so their constants can be used unqualified. Each
 * instance binds one HPQCSession, the HPQCManager built on it, and optionally the servlet request
 * whose session may hold cached mappings. Everything an instance fetches is therefore seen through
 * that one session's user.
 */
public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {

    private static final String SHORT_DATE_FORMAT = "yyyy-MM-dd";

    private static final String LONG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String DISABLE_SESSION_MAPPING_CACHE = "com.ibm.oslc.qm.adapter.hpqc.disableSessionMappingCache";

    private static final String TRUE_PROPERTY_VALUE = "true";

    private static final String TEST_CASE_MAPPING_SESSION_KEY = "com.ibm.oslc.qm.adapter.hpqc.testCaseMapping";

    private static final String REQUIREMENT_MAPPING_SESSION_KEY = "com.ibm.oslc.qm.adapter.hpqc.requirementMapping";
    
    private static final String GENERATED_TEST_DEFAULT_VALUE_PROPERTY_PROPERTY_NAME =
            "com.ibm.oslc.qm.adapter.hpqc.reconcile.test.defaultValue";
    
    private static final String GENERATED_REQUIREMENT_DEFAULT_VALUE_PROPERTY_NAME =
            "com.ibm.oslc.qm.adapter.hpqc.reconcile.requirement.defaultValue";
    
    private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);
    /**
     * Read only by logBuildInformation, to report the version and timestamp in the debug log.
     */
    private static final BuildProperties buildProperties = new BuildProperties();
    
    private String baseURL;
    /**
     * Source of the current user id. It is used for the default owner of required user-list
     * fields, the detected-by field of new defects and the owner of defect links.
     */
    private HPQCSession session;
    /**
     * Performs every server call; this class only shapes requests and converts results.
     */
    private HPQCManager manager;
    /**
     * Stays null when the credentials constructor is used, and getCachedMapping then skips the
     * session cache.
     */
    private HttpServletRequest request;
    /**
     * Its version selects version-specific behaviour: the requirement description field name,
     * whether coverage queries run, and which linked-defect query form is used.
     */
    private HPServerProperties serverProperties;

    /**
     * Logs the build version and timestamp once per constructed manager, and only when debug
     * logging is on, so the string is not built otherwise.
     */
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
        // Derives the services base URI from the request and hands both to the two-argument
        // constructor. The resulting manager has the same request, session and session-cache
        // behaviour.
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
        // The session is read from this request attribute rather than created here. Whatever is
        // found is passed to the new HPQCManager, so the attribute has to be populated before this
        // constructor runs.
        this.session = (HPQCSession) request.getAttribute("com.ibm.oslc.qc.client.session");
        this.manager = new HPQCManager(session);
        // Server properties come from a static call. The configuration singleton receives them
        // only if it holds none yet, so the first manager constructed fixes the shared value and
        // later ones leave it untouched.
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
        // Builds a manager without a servlet request; the base URI comes from configuration. The
        // server URL is set statically first, so that the static authenticate call that follows
        // targets the configured server. With request left null, mapping lookups never consult a
        // session cache.
        this.baseURL = HPConfiguration.getInstance().getBaseURI();
        HPQCManager.setBaseURL(HPConfiguration.getInstance().getHPServerURL());
        this.session = HPQCManager.authenticate(userId, userPwd);
        this.manager = new HPQCManager(session);
        this.serverProperties = HPQCManager.getServerProperties();
        logBuildInformation();
    }
    
    /**
     * Returns the user name of the bound session, which default owners, defect creation and link
     * ownership rely on.
     */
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
        // Looks up the current user in the project context and converts it. toPerson returns null
        // when the manager yields no user, so a missing user gives null rather than an exception.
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
        // Same conversion as getCurrentUser for an arbitrary id; a null HPUser becomes a null
        // Person.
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
        // Each HPUser becomes a Person whose URI is the project's users segment plus the user
        // name. There is no per-item catch here, so one URI that fails to build aborts the whole
        // list.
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
        // A null project from the manager is returned as null. getResourceContainer relies on its
        // catch-all to turn that into an error response.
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
        // Assembles the container describing a project: identity, icon, admin and activity links
        // under webBase, and the QM, CM and RM service provider URIs. It also sets the container
        // types, the providers of associated projects, all users as members and the configured
        // admins. Every failure, checked or not, becomes a 500 response whose plain-text body is
        // the exception message.
        try{
            Project project = getProject(pContext);
            ResourceContainer rContainer = new ResourceContainer();
            // If getProject returned null, this dereference throws and the catch at the end
            // answers 500.
            rContainer.setAbout(project.getAbout());
            rContainer.setTitle(project.getTitle());
            rContainer.setDescription(project.getDescription());
            // webBase is used as a prefix with nothing inserted, so it must end with a slash. A
            // base of .../web/ yields .../web/theme/... here and .../web/admin below.
            URI containerIconURI = new URI(webBase + "theme/hpqc-resource-container_52.png");
            rContainer.setImage(containerIconURI);
            // Combines domain and project, for example D/P for domain D and project P.
            rContainer.setIdentifier(pContext.getDomain() +"/" +project.getIdentifier());
            
            URI admin = new URI(webBase + "admin");
            rContainer.setAdminHomepage(admin);
            
            URI activity = new URI(webBase + "rest/activities");
            rContainer.setActivityStream(activity);
            
            rContainer.setMemberHomepage(project.getAbout());
            
            // UriUtils builds each provider URI from the context plus extra segments: services for
            // QM, cm/services for CM and rm/services for RM, listed in that order.
            URI qmServiceURL = getURI(pContext, "services");
            URI cmServiceURL = getURI(pContext, "cm", "services");
            URI rmServiceURL = getURI(pContext, "rm", "services");
            
            rContainer.setServiceProviders(new URI[] { qmServiceURL, cmServiceURL, rmServiceURL });
            
            // The three RDF types the container declares; Arrays.asList keeps their order.
            List<URI> types = Arrays.asList(new URI[]
            		{   new URI("http://jazz.net/ns/lc#ResourceContainer"),
                        new URI("https://jazz.net/ns/hpqm#Project"),
                        new URI("http://www.w3.org/ns/ldp#Container")
            		});
            
            rContainer.setTypes(types);
                                                
            // Collects the provider URI of every stored association for this project, dropping
            // duplicates while keeping first-seen order. List.contains does the check, so the cost
            // grows with the square of the association count.
            List<ProjectAssociation> associations  = ProjectAssociationManager.getInstance().getAssociationsForProject(pContext);
            List<URI> found = new ArrayList<URI>();
            for(ProjectAssociation projectAssociation: associations) {
            	URI aProject = projectAssociation.getProvider().getDetails();
            	if(!found.contains(aProject)) {
            		found.add(aProject);
            	}
            }
            
            // An empty association list yields an empty array, not null.
            rContainer.setUses(found.toArray(new URI[found.size()]));

            // Members are all users the server reports for the project. The Group is attached
            // before it is filled, so the container sees the members added below through the same
            // object.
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
            // Admins follow the same attach-then-fill order; an empty admin list from
            // configuration gives an empty group.
            Group admins = new Group();
            rContainer.setAdmins(admins);
            for (String adminId: adminsIds) {
                // For project URI .../projects/P and admin id a1 the member URI is
                // .../projects/P/users/a1.
                String url = project.getAbout() + "/users/" + adminId;
            	URI user = new URI(url);
                admins.getMembers().add(user);
            }
            
            return rContainer;
        }catch(Exception e) {
        	// Wraps any failure, including a NullPointerException from a missing project, as a 500
        	// with the message as plain text; the cause itself is not put in the response.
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
        // The test case mapping is loaded once and reused for every entity. Links are passed as
        // null, so the converted tests carry no link properties. includeInternalLinks is false, so
        // no coverage or defect queries run.
        List<TestCase> testCases = new ArrayList<TestCase>();
        HPEntities entities = manager.getRecentTestCases(context, pageSize);
        List<HPEntity> entityList = entities.getEntities();
        Mapping mapping = getTestCaseMapping(context);
        for (HPEntity entity : entityList) {
            try {
                TestCase testCase = toTestCase(context, entity, null, mapping, false);
                testCases.add(testCase);
            } catch (Exception e) {
                // A bad entity is logged with its URL and skipped while the rest is still
                // returned, so the list can be shorter than pageSize.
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
        // Same conversion as getRecentTestCases over the manager's current-user query: one mapping
        // load, no links, and failures logged and skipped.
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
        // Test plans are test folders on the server. toTestPlan loads the test plan mapping for
        // each entity, and folders that fail to convert are logged and left out.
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
        // Passes 0 as the parent folder id, the same argument getRequirementFolderTree receives as
        // parentId, so this lists the folders below folder 0.
        HPEntities entities = manager.getAllRequirementFolders(context, "0");
        return toRequirementCollectionList(context, entities);
    }
    
    /**
     * Shared conversion for folder lists: loads the requirement mapping once and converts each
     * entity without internal links. Entities that throw are skipped and their URLs are logged.
     */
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
        // Only the manager query differs from getAllRequirementFolders; conversion uses the shared
        // helper.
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
        // Converted by toRequirementList, which fetches requirement types once so that each result
        // can carry a readable type name.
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
        // Same conversion as getRecentRequirements, over the current-user query.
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
        // Issues the same manager query as getRecentRequirements and returns the same kind of
        // list.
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
        // Delegates with includeInternalLinks false, so no coverage or linked-defect queries are
        // issued.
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

        // The entity is fetched through manager.getRequirementFolder before the try block. A
        // RESTException from the fetch therefore reaches the caller, while every failure during
        // conversion is logged and turns into null.
        HPEntity entity = manager.getRequirementFolder(pContext, id);
        try {
            Mapping mapping = getRequirementMapping(pContext);
            HPTypes types = null;
            // A failure to read requirement types is logged and tolerated. types stays null, and
            // toRequirement then records the type id without a readable name.
            try {
                types = manager.getRequirementTypes(pContext);
            } catch (RESTException e) {
                LOGGER.error(MessageFormat.format(Messages.getString("CouldNotFetchTypes"), "requirement"), e);
            }
            // With includeInternalLinks true, toRequirement also runs the coverage query and the
            // linked-defect query for this requirement.
            return toRequirement(pContext, entity, null, mapping, types, includeInternalLinks);
        } catch (Exception e) {
            // The requirement is reported as absent by returning null; only the log keeps the
            // cause.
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
        // Delegates with includeInternalLinks false, so the collection carries no affected-by
        // defect links.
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
        // As in getRequirement, fetch errors propagate and conversion errors give null. With
        // includeInternalLinks true, the defects linked to the folder are added as affected-by
        // links.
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
        // Looks up a saved favorite by name, checks that its filter targets test sets, then reruns
        // its where clause and sort order as a paged query. Every RESTException in this block
        // becomes a 404 with the message as plain text. That covers the ones raised here for a
        // missing or mismatched favorite and those from the query itself.
        try {
            HPFavorite favorite = manager.findFavorite(context, favoriteName);
            if (favorite == null) {
                throw new RESTException(
                        MessageFormat.format(
                                Messages.getString("HPQCOSLCManager.InvalidFavoriteName"), favoriteName));
            }
            // The filter's entity must be exactly test-set, so a favorite saved for another entity
            // type is refused rather than run against test sets.
            if( !favorite.getFilter().getEntity().equals("test-set")) {
                throw new RESTException(
                        MessageFormat.format(
                                Messages.getString("HPQCOSLCManager.FavoriteIsNotForTestSets"), favoriteName));
            }
            HPFilter filter = favorite.getFilter();
            // The favorite supplies only the where clause and ordering; paging comes from the
            // caller's startIndex and pageSize.
            QueryParameters p = new QueryParameters();
            p.setStartIndex(startIndex);
            p.setPageSize(pageSize);
            p.setFilter(filter.getWhere().getQueryParamString());
            p.setOrderBy(filter.getSort().getOrderBy());
            HPEntities entities = manager.getTestSets(context, p);
            
            QueryResponse<TestSet> response = new QueryResponse<TestSet>();
            // The total is the server's count for the whole query, not the size of this page or of
            // the converted list.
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
        // Lists the direct child folders of one test folder and converts each with toTestPlan;
        // folders that fail conversion are logged and skipped.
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
        // Converts each child folder without internal links, so no defect queries run per folder;
        // failures are logged with a requirement-collection message.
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

	/**
	 * Coverage is queried only when the server reports version V11_5, and every other version
	 * returns null. Callers such as buildTestCaseIDFilterForRequirement and toRequirement check
	 * for null rather than for an empty list.
	 */
	public List<TestCase> getTestCoverageForRequirement(ProjectContext context, String requirementId) throws RESTException, URISyntaxException, IOException {
		if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_5)) {
			// For requirement 42 the query is connected-to-requirement.id[42], with 10 as the last
			// query argument.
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
        // Fetches every step of the run and converts each with toRunStep, without internal links.
        // An entity whose id field is missing throws inside the try and is logged and skipped like
        // a conversion error.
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
        // Converts every test set without internal links; toTestSet loads the test set mapping for
        // each entity.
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

        // Same conversion as getAllTestSets, over the manager's recent query bounded by pageSize.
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
        // Returns one page of recent runs together with the server's total count. Runs that fail
        // to convert are dropped from resources without reducing the total, so the total can
        // exceed what the pages actually contain.
        List<TestResult> testRuns = new ArrayList<TestResult>();
        HPEntities entities = manager.getRecentTestRuns(context, startIndex, pageSize);
        List<HPEntity> entityList = entities.getEntities();
        
        QueryResponse<TestResult> response = new QueryResponse<TestResult>();
        response.setTotalResults(entities.getTotalResults());

        // The run mapping is resolved once for the page here; getMyTestRuns goes through the
        // three-argument toTestResult, which resolves it for each run.
        Mapping mapping = getTestRunMapping(context);
        for (HPEntity entity : entityList) {
            try {
                // Each conversion may make further server calls, because toTestResult fetches the
                // run's test case to find its test plan.
                TestResult run = toTestResult(context, entity, mapping, false);
                testRuns.add(run);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
            }
        }
        
        response.setResources(testRuns);
        
        return response;
    }
	
	/**
	 * Converts the current user's runs. The three-argument toTestResult loads the run mapping for
	 * each entity, and failing entities are logged and skipped.
	 */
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
	
	/**
	 * Delegates with includeInternalLinks false.
	 */
	public TestSet getTestSet(ProjectContext context, String id) throws RESTException {
		return getTestSet(context, id, false);
	}
	
	/**
	 * Fetch errors from manager.getTestSetByID propagate. A conversion error is logged and leaves
	 * testSet null, which is what the caller receives.
	 */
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
	
	/**
	 * Builds the execution record, then replaces its placeholder title and link labels with names
	 * read from the server. Each fill step catches its own errors, so a failed lookup leaves the
	 * title as Test Instance followed by the id.
	 */
	public TestExecutionRecord getTestInstance(ProjectContext context, String id) throws RESTException, URISyntaxException, IOException {
		
		// includeInternalLinks is false, so no linked-defect query runs for the instance.
		TestExecutionRecord ter = getTestInstance(context, id, false);
		
		fillInTestInstanceTitle(context, ter);
		
		fillInTestSetTitle(context, ter);
	
		return ter;
	}
	
	/**
	 * Returns the record with only what toTestExecutionRecord derives itself: the title keeps the
	 * Test Instance placeholder and the link labels stay unset.
	 */
	public TestExecutionRecord getTestInstance(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException, URISyntaxException, IOException {
		
		// Both fetch and conversion errors propagate, because this overload has no catch.
		HPEntity entity = manager.getTestInstance(context, id);
		return toTestExecutionRecord(context, entity, includeInternalLinks);
	}

	/**
	 * Labels the test set link as id: title. The link exists only if the entity had a cycle-id
	 * field; a missing link or a failed title lookup throws inside the try and is logged with the
	 * test set id.
	 */
	private void fillInTestSetTitle(ProjectContext context, TestExecutionRecord ter) {
		try {
			ter.getTestSet().setLabel(getLinkLabel(ter.getTestSetID(),
					getTestSetTitle(context, ter.getTestSetID())));
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToReadTestSetTitle"), ter.getTestSetID()), e);
		}
	}

	/**
	 * Finds the execution record that produced a run by using the run's test cycle id, its
	 * testcycl-id field, as a test instance id. A missing instance is logged as a warning and
	 * yields null instead of an exception.
	 */
	public TestExecutionRecord getTestInstanceFromRun(ProjectContext context, TestResult run) throws RESTException, URISyntaxException, IOException {
		TestExecutionRecord ter = null;
			HPEntity entity = manager.getTestInstance(context, run.getTestCycleID());
			if (entity == null) {
				LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotFindTestInstanceForRun"), context, run.getIdentifier()));
			}
			else {
				// Only the instance title and test case label are filled here, not the test set
				// label that the two-argument getTestInstance adds.
				ter = toTestExecutionRecord(context, entity, false);
				fillInTestInstanceTitle(context, ter);
			}
		
		return ter;
	}

	/**
	 * Sets the title to [instance] configuration name and the test case link label to id: name.
	 * For instance 2 of test 12 named Login under configuration Win, the title is [2] Win and the
	 * label is 12: Login. It makes two server calls per record; toTestExecutionRecords does the
	 * same work in bulk.
	 */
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
	
	/**
	 * Converts a batch of instances, then names them with two bulk lookups instead of two calls
	 * per record: one query for all distinct test ids and one for all distinct configuration ids.
	 * The sets remove duplicates, so ten instances of the same test cost a single test lookup.
	 */
	private List<TestExecutionRecord> toTestExecutionRecords(ProjectContext context, HPEntities entities) {
		List<HPEntity> entityList = entities.getEntities();
		List<TestExecutionRecord> testExecutionRecords = new ArrayList<TestExecutionRecord>();
		// An empty input returns early, so the bulk queries are never sent with empty id sets.
		if (entityList.size() == 0)
			return testExecutionRecords;
		Set<String> testIDs = new HashSet<String>();
		HashMap<String, String> testIDToTitle = new HashMap<String, String>();
		Set<String> testConfigIDs = new HashSet<String>();
		HashMap<String, String> testConfigIDToTitle = new HashMap<String, String>();
		for (HPEntity entity : entityList) {
			try {
				// includeInternalLinks is false, so no defect query runs per instance in the
				// batch.
				TestExecutionRecord ter = toTestExecutionRecord(context, entity, false);
				testExecutionRecords.add(ter);
				// Ids are collected only from records that converted; a record that threw is
				// absent from the list and contributes no ids.
				testIDs.add(ter.getTestCaseID());
				testConfigIDs.add(ter.getTestConfigID());
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		try {
			// Any failure in the naming phase is logged once, and the converted records are still
			// returned. Records that were not yet renamed keep their placeholder titles.
			HPEntities tests = manager.getTests(context, testIDs);
			for (HPEntity testEntity : tests.getEntities()) {
				String testID = testEntity.getField("id").getValue();
				String testCaseName = testEntity.getField("name").getValue();
				testIDToTitle.put(testID, testCaseName);
			}
			// Configuration names are fetched the same way, in one query over all distinct
			// configuration ids.
			HPEntities testConfigs = manager.getTestConfigs(context, testConfigIDs);
			for (HPEntity testEntity : testConfigs.getEntities()) {
				String testConfgID = testEntity.getField("id").getValue();
				String testConfigName = testEntity.getField("name").getValue();
				testConfigIDToTitle.put(testConfgID, testConfigName);
			}
			// An id that the bulk queries did not return gives a null lookup result, which
			// concatenation renders as the text null, for example [2] null.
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
	
	/**
	 * Joins id and name with a colon and a space, so 12 and Login give 12: Login. It is protected
	 * so that subclasses can change every label the instance and test set fills produce.
	 */
	protected String getLinkLabel(String id, String name) {
		return id + ": " + name;
	}

	/**
	 * Converts every run in the project through toTestResults, which loads the run mapping for
	 * each entity.
	 */
	public List<TestResult> getAllTestRuns(ProjectContext context)
			throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getAllTestRuns(context);
		return toTestResults(context, entities);
	}

	/**
	 * Selects the runs of one test instance by test id, instance number and test cycle id, passing
	 * all three to the manager.
	 */
	public List<TestResult> getRunsForTestInstance(ProjectContext context,
			String testCaseID, String testInstance, String testCyclId) throws RESTException, UnsupportedEncodingException {
		HPEntities entities = manager.getRunsForTestInstance(context, testCaseID, testInstance, testCyclId);
		return toTestResults(context, entities);
	}
	
	public TestResult getTestRun(ProjectContext context, String id) throws RESTException, URISyntaxException, IOException {
		return getTestRun(context, id, false);
	}

	/**
	 * Converts the run and attaches the execution record that produced it. A missing record is
	 * logged and the run is returned without it.
	 */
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
	
	/**
	 * A run that fails to convert is logged with its entity URL and skipped.
	 */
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
	
	/**
	 * Resolves the run mapping on every call; callers that already hold a mapping use the
	 * four-argument form.
	 */
	private TestResult toTestResult(ProjectContext context, HPEntity entity, boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		Mapping mapping = getTestRunMapping(context);
		return toTestResult(context, entity, mapping, includeInternalLinks);
	}
	
	/**
	 * Maps a run entity to a TestResult. Id, title, last-modified, status and owner come through
	 * the run mapping; the other properties are read from fixed field names and copied only when
	 * present and non-empty. includeInternalLinks adds the defects linked to the run as
	 * affected-by links.
	 */
	private TestResult toTestResult(ProjectContext context, HPEntity entity, Mapping mapping, boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		HPFields fields = entity.getFields();
		HPField field;
		
		// The identifier mapping and its field are required. Without either, this dereference
		// throws and list callers log and skip the run.
		PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
		String idField = idMapping.getFieldType();
		field = fields.getFieldByName(idField);
		String id = field.getValue();
		
		// The resource URL is built from the id before any optional field is read, so every
		// returned result has its URI.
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
		// Unlike parseHPQCDate, this parse accepts only the long yyyy-MM-dd HH:mm:ss format, so a
		// date-only value fails, is logged and leaves modified unset.
		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
		if (lastModifiedField != null) {
			String modifiedString = lastModifiedField.getValue();
			if (! Utils.isEmpty(modifiedString)) {
				DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date modifiedDate = f.parse(modifiedString);
					testResult.setModified(modifiedDate);
				} catch (ParseException e) {
					String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Run", lastModifiedField.getName());
					LOGGER.error(message);
				}
			}
		}
		
		// A run with a test-id gets a link to its test case and, through a full getTestCase call,
		// that test's plan. This adds a fetch of the test and its links for every run converted.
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
		
		// Status and owner are looked up through the mapping but guarded for null, since a stored
		// mapping may omit them.
		PropertyMapping statusMapping = mapping.getPropertyMapping("http://open-services.net/ns/qm#status");
		if (statusMapping != null) {
			HPField status = fields.getFieldByName(statusMapping.getFieldType());
			if (status != null)
				testResult.setStatus(status.getValue());
		}
		PropertyMapping ownerMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
		if (ownerMapping != null) {
			HPField owner = fields.getFieldByName(ownerMapping.getFieldType());
			// toPerson returns null for an empty owner value, so the contributor may be set to
			// null.
			if (owner != null)
				testResult.setContributor(toPerson(context, owner));
		}
		
		// Execution date and time are separate fields, joined with a space before parsing. A
		// yyyy-MM-dd value plus an HH:mm:ss value forms the long format; with no time,
		// parseHPQCDate falls back to the date alone.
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
			// Comments pass through Utils.cleanHtml before being stored, as descriptions do
			// elsewhere in this class.
			String commentHtml = Utils.cleanHtml(comments.getValue(), true);
			testResult.setComments(commentHtml);
		}
		
		// From here on, each field is copied only when present and non-empty, so an empty server
		// value leaves the property unset instead of storing an empty string.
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
		
		// testcycl-id is the value getTestInstanceFromRun later uses as the test instance id.
		field = fields.getFieldByName("testcycl-id");
		if (field != null && !"".equals(field.getValue()))
			testResult.setTestCycleID(field.getValue());
		
		field = fields.getFieldByName("cycle-name");
		if (field != null && !"".equals(field.getValue()))
			testResult.setCycleName(field.getValue());
		
		// Keeps only the text after the last dot of the subtype id, so a.b.MANUAL becomes MANUAL.
		// A value with no dot is kept whole, because lastIndexOf gives -1 and substring starts at
		// 0.
		field = fields.getFieldByName("subtype-id");
		if (field != null && field.getValue() != null && !"".equals(field.getValue())) {
			String subTypeID = field.getValue();
			testResult.setSubType(subTypeID.substring(subTypeID.lastIndexOf(".") + 1));
		}
		
		// Linked defects are added as affected-by links labelled id: title. How they are queried
		// depends on the server version, as getHPLinkedDefectsForResource shows.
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


	/**
	 * Converts the domain, and any projects it lists, into a Domain holding Project resources.
	 */
	public Domain getDomain(String name) throws RESTException, URISyntaxException {
		HPDomain entity = manager.getDomain(name);
		return toDomain(entity);
	}


	/**
	 * Adds the links of type validatesRequirementCollection to the plain plan conversion; links of
	 * any other type in the list are not copied onto the plan.
	 */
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
	/**
	 * List form of toTestPlan without links: each entity is converted on its own, and failures are
	 * logged and skipped.
	 */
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


	/**
	 * Builds a tree object created with parentId from the manager's folder list under that parent;
	 * folders that fail to convert are left out.
	 */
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


	/**
	 * Requirement counterpart of getTestPlanFolders. Folders are converted without internal links,
	 * so no defect queries run while the tree is built.
	 */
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


	/**
	 * Delegates with includeInternalLinks false.
	 */
	public TestCase getTestCase(ProjectContext context, String id) throws RESTException, JAXBException {
		return getTestCase(context, id, false);
	}

	public TestCase getTestCase(ProjectContext context, String id, boolean includeInternalLinks) throws RESTException,
			JAXBException {
		// Test and links are both fetched outside the try, so fetch errors propagate; only
		// conversion errors are logged and turned into null.
		HPEntity entity = manager.getTest(context, id);
		HPLinks links = manager.getLinksForTest(context, id);
		try {
			// This overload resolves the test case mapping itself.
			return toTestCase(context, entity, links, includeInternalLinks);
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()),
					e);
			return null;
		}
	}
	
	/**
	 * Title lookups go straight to the manager; the single-record fill methods use them one record
	 * at a time.
	 */
	public String getTestCaseTitle(ProjectContext context, String id) throws RESTException, JAXBException{
		return manager.getTestTitle(context, id);		
	}
	
	public String getTestConfigTitle(ProjectContext context, String id) throws RESTException, JAXBException{
		return manager.getTestConfigTitle(context, id);
	}
	
	public String getTestSetTitle(ProjectContext context, String id) throws RESTException, JAXBException {
		return manager.getTestSetTitle(context, id);
	}

	/**
	 * Resolves a test case from its REST URI by reading path segments from the end. For
	 * .../domains/D/projects/P/testCases/7 the id is 7, the text before the last /testCases ends
	 * in P, and the text before the last /projects ends in D. Both markers must be present;
	 * without /testCases, lastIndexOf returns -1 and substring throws.
	 */
	public TestCase getTestCaseFromUri(String uri) throws UnsupportedEncodingException, RESTException,
			URISyntaxException, JAXBException {
		// .../some_test
		String id = Utils.getLastPathSegment(uri);
		// .../project/testCases
		int index = uri.lastIndexOf("/testCases");
		String striped = uri.substring(0, index);
		// project
		String projectName = Utils.getLastPathSegment(striped);
		index = striped.lastIndexOf("/projects");
		striped = striped.substring(0, index);

		// domain
		String domainName = Utils.getLastPathSegment(striped);
		// getCaseProjectContext corrects the casing of the names and answers 404 through a
		// WebApplicationException when the domain or project does not exist.
		ProjectContext context = this.getCaseProjectContext(domainName, projectName);
		return getTestCase(context, id);
	}

	public TestPlan getTestPlan(ProjectContext context, String id) throws RESTException, JAXBException {
		// Test plans are test folders. The folder and its link list are both fetched before
		// conversion, and only conversion errors are logged and turned into null.
		HPEntity entity = manager.getTestFolder(context, id);
		HPLinks links = manager.getLinksForPlan(context, id);
		try {
			return toTestPlan(context, entity, links);
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()),
					e);
			return null;
		}
	}

	/**
	 * Same path parsing as getTestCaseFromUri with /testPlans as the marker:
	 * .../domains/D/projects/P/testPlans/3 gives id 3.
	 */
	public TestPlan getTestPlanFromUri(String uri) throws UnsupportedEncodingException, RESTException,
	URISyntaxException, JAXBException {
		// .../some_plan
		String id = Utils.getLastPathSegment(uri);
		// .../project/testPlans
		int index = uri.lastIndexOf("/testPlans");
		String striped = uri.substring(0, index);
		// project
		String projectName = Utils.getLastPathSegment(striped);
		index = striped.lastIndexOf("/projects");
		striped = striped.substring(0, index);

		// domain
		String domainName = Utils.getLastPathSegment(striped);
		ProjectContext context = this.getCaseProjectContext(domainName, projectName);
		return getTestPlan(context, id);
	}

	/**
	 * Creates a manual test under the given folder. Its title comes from the requirement with
	 * illegal characters replaced, and its description is the requirement's rich content wrapped
	 * in html and body tags. Returns the REST URL of the created test.
	 */
	public String createTestForRequirement(RMClientManager rmClient, ProjectContext context,
			String testPlanId, Requirement req) throws RESTException, KeyManagementException, NoSuchAlgorithmException,
			IOException, OAuthException, URISyntaxException, JAXBException, PersistenceException {
		TestCase testCase = new TestCase();
		testCase.setTitle(getTestTitleForRequirement(req));
		String description = getRequirementRichContent(rmClient, req);
		testCase.setDescription("<html><body>"+description+"</body></html>");
		testCase.setParentId(testPlanId);
		return createTestCase(context, testCase);
	}

	/**
	 * Creates a local requirement that mirrors a remote one: title sanitised, description copied,
	 * and rich content taken from the remote primary text with link ids stripped. Two field links
	 * carry the remote URI and id. createRequirement sets about and identifier on hpReq, which is
	 * why the same object is returned.
	 */
	public Requirement createRelatedRequirement(RMClientManager rmClient, ProjectContext context, String requirementFolderId,
			Requirement remoteReq) throws RESTException, KeyManagementException,
			NoSuchAlgorithmException, IOException, OAuthException,
			URISyntaxException, JAXBException, PersistenceException {
		Requirement hpReq = new Requirement();
		hpReq.setTitle(this.getTitleForRelatedRequirement(remoteReq));
		String description = remoteReq.getDescription();

		hpReq.setDescription(description);
		hpReq.setParentId(requirementFolderId);

		String richContent = "<html><body>" + getRequirementRichContent(rmClient, remoteReq) + "</body></html>";

		try {
			// If stripping the link ids fails, the unstripped rich content is kept and only a
			// warning is logged.
			richContent = Utils.removeLinkIDs(richContent);
		} catch (Exception e) {
			LOGGER.warn(MessageFormat.format(Messages.getString("HPQCOSLCManager.CouldNotCleanLinks"), remoteReq));
		}

		hpReq.setRichContent(richContent);

		// The physical field name is left null here. createRequirement fills it from the field
		// definition whose label matches, and a label with no matching definition is not written.
		hpReq.getFieldLinks().add(new RequirementFieldLink(null, "RRC URI", remoteReq.getAbout().toString()));
		hpReq.getFieldLinks().add(new RequirementFieldLink(null, "RRC ID", remoteReq.getIdentifier()));
		createRequirement(context, hpReq);
		return hpReq;
	}

	/**
	 * Creates the references link on the remote side, then records the remote requirement as a URL
	 * attachment on the local one with a [references] summary. Both steps share one catch, so any
	 * failure, even after the remote link exists, is only logged as a warning. hpReq must already
	 * carry the identifier that createRequirement sets.
	 */
	public void createReferencesLink(ProjectContext context, RMClientManager rmClient, Requirement remoteReq, Requirement hpReq) throws KeyManagementException,
	OAuthRedirectException, NoSuchAlgorithmException, IOException,
	OAuthException, URISyntaxException, PersistenceException, RESTException {
		try {
			rmClient.createReferencesLink(remoteReq.getAbout().toString(), hpReq);
			// The local requirement URL comes from the manager, built from that identifier.
			String entityURL = manager.getRequirementURL(context, hpReq.getIdentifier());
			String summary = "[references] " + remoteReq.getIdentifier() + ": " + remoteReq.getTitle();
			manager.createURLAttachment(entityURL, "original", remoteReq.getAbout().toString(), summary);
		} catch (Exception e) {
			LOGGER.warn(MessageFormat.format(com.ibm.oslc.qm.adapter.hpqc.manager.Messages.getString("HPQCManager.CouldNotCreateURLAttachment"),
					remoteReq.getIdentifier(), remoteReq.getAbout().toString()), e);
		}

	}

	/**
	 * Resolves the remote requirement's status as a display label: null when no status value is
	 * found, otherwise the RM client's label for the status URI.
	 */
	public String getStatusLabel(RMClientManager rmClient, Requirement req) throws KeyManagementException,
			OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		URI value = this.getRequirementStatus(rmClient, req);
		if (value == null) {
			return null;
		}
		return rmClient.getLabel(value);
	}

	/**
	 * Discovers which property holds status, then scans the requirement's extended properties. A
	 * QName matches when its namespace and local part concatenated equal the property URI, so
	 * namespace .../ns# with local part status matches .../ns#status. Only URI values count, and
	 * null is returned when nothing matches.
	 */
	public URI getRequirementStatus(RMClientManager rmClient, Requirement req) throws KeyManagementException,
	OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
		// Discover the status property's URI.
		URI[] serviceProviders = req.getServiceProviders();
		if (serviceProviders != null && serviceProviders.length > 0) {
			// Only the first service provider is consulted; any others are ignored.
			URI serviceProvider = serviceProviders[0];
			URI statusProperty = rmClient.discoverStatusPropertyURI(serviceProvider.toString());
			if (statusProperty != null) {
				// See if the requirement has a value for the status property's URI.
				for (Map.Entry<QName, Object> entry : req.getExtendedProperties().entrySet()) {
					QName key = entry.getKey();
					if (statusProperty.toString().equals(key.getNamespaceURI() + key.getLocalPart())) {
						if (entry.getValue() instanceof URI) {
							return (URI)entry.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds HTML for a remote requirement, starting from an HTML-escaped description. If the
	 * first service provider names a primary-text property and the requirement holds a string for
	 * it, that string is returned instead of the description. It is wrapped in a paragraph when a
	 * description exists and returned bare otherwise. Discovery errors are logged and the escaped
	 * description is returned.
	 */
	public String getRequirementRichContent(RMClientManager rmCM, Requirement req) {
		String description = req.getDescription();
		if (description != null) {
			description = StringEscapeUtils.escapeHtml(description);
		}
		URI[] serviceProviders = req.getServiceProviders();
		if (serviceProviders != null && serviceProviders.length > 0) {
			try {
				URI serviceProvider = serviceProviders[0];
				URI primaryTextProperty = rmCM.discoverPrimaryTextPropertyURI(serviceProvider.toString());
				if (primaryTextProperty != null) {
					// See if the requirement has a value for the primary text property's URI.
					for (Map.Entry<QName, Object> entry : req.getExtendedProperties().entrySet()) {
						QName key = entry.getKey();
						// The property is matched by the same namespace plus local part
						// concatenation as in getRequirementStatus.
						if (primaryTextProperty.toString().equals(key.getNamespaceURI() + key.getLocalPart())) {
							Object value = entry.getValue();
							if (!(value instanceof String)) {
								LOGGER.warn(MessageFormat.format(
										Messages.getString("HPQCOSLCManager.ValueForFieldIsNotString"),
										primaryTextProperty.toString()));
							} else {
								
								String str = (String)value;
								// With no description the primary text is returned as is; with
								// one, the description is dropped and the primary text is wrapped
								// in p tags.
								if (description == null) return (String)value;
								return "<p>"+str+"</p>";
							}
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error(Messages.getString("HPQCOSLCManager.ErrorDiscoveringPrimaryTextProperty"), e);
			}
		}
		return description;
	}

	/**
	 * A null or blank title becomes Validate Requirement followed by the identifier; otherwise the
	 * characters refused in test titles are replaced.
	 */
	public String getTestTitleForRequirement(Requirement requirement) {
		String title = requirement.getTitle();
		if (title == null || title.trim().equals("")) {
			title = "Validate Requirement " + requirement.getIdentifier();
		} else {
			title = this.replaceIllegalTestTitleChars(title);
		}
		return title;
	}

	private String replaceIllegalTestTitleChars(String title) {
		// Each of the nine characters backslash, slash, colon, double quote, question mark,
		// less-than, greater-than, asterisk and percent becomes an underscore in place. a/b:c?
		// becomes a_b_c_, and the length is unchanged.
		title = StringUtils.replaceChars(title, "\\/:\"?<>*%", "_________");

		return title;
	}

	/**
	 * Same pattern as getTestTitleForRequirement, with a different fallback text and a smaller set
	 * of replaced characters.
	 */
	public String getTitleForRelatedRequirement(Requirement remote) {
		String title = remote.getTitle();
		if (title == null || title.trim().equals("")) {
			title = "Original Requirement " + remote.getIdentifier();
		} else {
			title = this.replaceIllegalRequirementTitleChars(title);
		}
		return title;
	}

	private String replaceIllegalRequirementTitleChars(String title) {
		// Backslash, caret and asterisk map one to one onto underscores, so a^b*c becomes a_b_c.
		title = StringUtils.replaceChars(title, "\\^*", "___");
		return title;
	}

	/**
	 * Creates a manual test from createDefaultTest's entity. That entity has name, description,
	 * parent-id, subtype-id and an empty field for each mapping property marked for create. This
	 * method fills the fixed fields, resolves the mapped ones, posts the entity and returns the
	 * new test's REST URL.
	 */
	public String createTestCase(ProjectContext context, TestCase testCase) throws RESTException,
			URISyntaxException, IOException {
		Mapping mapping = getTestCaseMapping(context);
		HPEntity test = createDefaultTest(mapping);

		// getField is dereferenced directly; createDefaultTest guarantees that these three fields
		// exist.
		HPField nameField = test.getField("name");
		nameField.setValue(testCase.getTitle());

		HPField descriptionField = test.getField("description");
		descriptionField.setValue(testCase.getDescription());

		HPField parentIdFeild = test.getField("parent-id");
		parentIdFeild.setValue(testCase.getParentId());

		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		for (PropertyMapping propertyMapping : propMappings) {
			// getDisplayForCreate returns a Boolean, and null means the property is not marked for
			// create.
			if (propertyMapping.getDisplayForCreate() != null
					&& propertyMapping.getDisplayForCreate() == true) {
				// If it's subtype-id don't bother mapping it again.
				if (propertyMapping.getFieldType().equals("subtype-id")) {
					// Skipping subtype-id keeps the MANUAL value set by createDefaultTest from
					// being replaced by a custom or default value.
					continue;
				}
				String fieldName = propertyMapping.getFieldType();
				URI propURI = propertyMapping.getPropertyType();

				// Every create-marked field name exists on the entity, either as a fixed field or
				// one that createDefaultTest added, so field is not null here.
				HPField field = test.getField(fieldName);

				String fieldValue = field.getValue();
				if (testCase.getCustomFields().containsKey(propURI)) {
					String value = testCase.getCustomFields().get(propURI);
					field.setValue(value);
				} else if (fieldValue == null || fieldValue.length() <= 0) {
					String value = propertyMapping.getDefaultValue();
					field.setValue(value);
				} // If the field already has a value - keep it.
			}
		}

		// The manager returns the new test's id, which becomes the adapter's REST URL rather than
		// a server URL.
		String testID = manager.createTest(context, test);
		return getTestCaseURL(context, testID);
	}

	/**
	 * Builds a requirement on createDefaultRequirement's entity: fixed fields first, then physical
	 * fields matched by label, then create-marked mapped fields, and posts it. On success the
	 * requirement object passed in receives the new URL and id, which createRelatedRequirement and
	 * createReferencesLink rely on.
	 */
	public String createRequirement(ProjectContext context, Requirement requirement) throws RESTException,
			URISyntaxException, IOException {
		Mapping mapping = getRequirementMapping(context);
		HPEntity hpRequirement = createDefaultRequirement(mapping);

		HPField nameField = hpRequirement.getField("name");
		nameField.setValue(requirement.getTitle());

		HPField descriptionField = null;
		// The description field name must match the one createDefaultRequirement added, since
		// getField is dereferenced directly: req-comment on V11_0 here, description otherwise.
		if (this.serverProperties.getVersion().equals(HPServerProperties.Version.V11_0)) {
			descriptionField= hpRequirement.getField("req-comment");
		} else {
			descriptionField = hpRequirement.getField("description");	
		}
		descriptionField.setValue(requirement.getDescription());

		HPField parentIdFeild = hpRequirement.getField("parent-id");
		parentIdFeild.setValue(requirement.getParentId());

		// req-rich-content is added on demand, because createDefaultRequirement includes it only
		// when the mapping marks it for create.
		HPField richContentField = hpRequirement.getField("req-rich-content");
		if(richContentField==null)
		{
			richContentField=new HPField();
			richContentField.setName("req-rich-content");
			hpRequirement.getFields().getFields().add(richContentField);
		}
		richContentField.setValue(requirement.getRichContent());

		List<RequirementFieldLink> fieldLinks = requirement.getFieldLinks();
		// Field links are matched by label against the project's requirement field definitions.
		// The first definition with an equal label wins: a new field with its physical name is
		// appended and the link learns that name. Labels without a matching definition are
		// skipped.
		HPCustomization cust = manager.getRequirementFields(context);
		List<HPFieldDefinition> fieldDefs = cust.getFields();
		for (RequirementFieldLink fieldLink : fieldLinks) {
			for (HPFieldDefinition fieldDef : fieldDefs) {
				if (fieldDef.getLabel() != null && fieldDef.getLabel().equals(fieldLink.getLabel())) {
					HPField linkField = new HPField();
					linkField.setName(fieldDef.getName());
					linkField.setValue(fieldLink.getValue());
					hpRequirement.getFields().getFields().add(linkField);
					fieldLink.setName(fieldDef.getName());
					break;
				}
			}
		}

		List<PropertyMapping> propMappings = mapping.getPropertyMappings();
		// Unlike createTestCase, no existing value is kept here. A create-marked property takes
		// its custom value if one is supplied and otherwise the mapping default, overwriting
		// anything set above for the same field.
		for (PropertyMapping propertyMapping : propMappings) {
			if (propertyMapping.getDisplayForCreate() != null
					&& propertyMapping.getDisplayForCreate() == true) {

				String fieldName = propertyMapping.getFieldType();
				URI propURI = propertyMapping.getPropertyType();
				HPField field = hpRequirement.getField(fieldName);
				if (requirement.getCustomFields().containsKey(propURI)) {
					String value = requirement.getCustomFields().get(propURI);
					field.setValue(value);
				} else {
					//Use the default value in the mapping
					String value = propertyMapping.getDefaultValue();
					field.setValue(value);
				}
			}
		}
		// about and identifier are set on the caller's object only after the server returns an id,
		// so a failed post leaves the object unchanged.
		String reqID = manager.createRequirement(context, hpRequirement);
		String reqURL = this.getRequirementURL(context, reqID);
		requirement.setAbout(new URI(reqURL));
		requirement.setIdentifier(reqID);
		return reqURL;
	}

	/**
	 * Rewrites the run's affectedByChangeRequest links to match testRun. updateLinkList keeps the
	 * existing link objects for URIs still present and drops the rest. A JAXB failure is logged
	 * and the update is abandoned, while a RESTException propagates.
	 */
	public void updateTestRun(ProjectContext context, String testRunId, TestResult testRun) throws RESTException {

		HPEntity entity = manager.getTestRun(context, testRunId);
		try {
			// validatesRequirementCollection

			HPLinks updatedLinks = updateLinkList("affectedByChangeRequest", manager
					.getLinksForTestRun(context, testRunId), testRun.getAffectedByChangeRequest());

			manager.updateOSLCLinks(entity, updatedLinks);
		} catch (JAXBException e) {
			String message = MessageFormat.format(Messages.getString("Common.FailedToUpdate"), context, testRunId,
					"Run");
			LOGGER.error(message);
		}
	}

	/**
	 * Builds a fresh list that holds only the incoming links of one type. An incoming URI that
	 * already exists with this type reuses that HPLink with a refreshed label; any other incoming
	 * URI gets a new HPLink. Existing links absent from the incoming list are not copied, so
	 * writing the result back removes them.
	 */
	private HPLinks updateLinkList(String linkType, HPLinks existingLinks, List<Link> incomingLinks)
			throws JAXBException {

		HPLinks newLinks = new HPLinks();

		if (incomingLinks != null) {

			for (Link link : incomingLinks) {
				String toStr = link.getValue().toString();

				// Existing links are found by exact URI text and type, so a URI that differs only
				// in case counts as new. A null label falls back to the URI text, and a null
				// incoming list yields an empty result.
				HPLink hpLink = existingLinks.getLink(toStr, linkType);

				String label = link.getLabel();
				if (label == null) {
					label = link.getValue().toString();
				}

				// There is no existing link - we've added a new one
				if (hpLink == null) {
					hpLink = new HPLink();
					hpLink.setResource(toStr);
					hpLink.setLabel(label);
					hpLink.setType(linkType);
				} else {

					// set the label - if they changed it for some reason
					hpLink.setLabel(label);
				}

				newLinks.getLinks().add(hpLink);
			}
		}
		return newLinks;
	}

	/**
	 * Replaces the folder's validatesRequirementCollection and testsDevelopmentPlan links
	 * together. The link list is fetched once per type, and the two results are concatenated
	 * before a single write.
	 */
	public void updateTestPlan(ProjectContext context, String testPlanId, TestPlan testPlan) throws RESTException {

		HPEntity entity = manager.getTestFolder(context, testPlanId);
		try {
			// validatesRequirementCollection

			HPLinks updatedLinks = updateLinkList("validatesRequirementCollection", manager
					.getLinksForPlan(context, testPlanId), testPlan.getValidatesRequirementCollections());

			updatedLinks.getLinks().addAll(
					updateLinkList("testsDevelopmentPlan", manager.getLinksForPlan(context, testPlanId), testPlan
							.getTestsDevelopmentPlan()).getLinks());

			manager.updateOSLCLinks(entity, updatedLinks);
		} catch (JAXBException e) {
			String message = MessageFormat.format(Messages.getString("Common.FailedToUpdate"), context, testPlanId,
					"Test Folder");
			LOGGER.error(message);
		}
	}

	/**
	 * Replaces three link types on a test in one write: validatesRequirement, testsChangeRequest
	 * and relatedChangeRequest, all computed from the same fetched list. WebApplicationException
	 * and RESTException are rethrown unchanged so that callers see their original status. Anything
	 * else is logged and wrapped in a RESTException carrying the update message.
	 */
	public void updateTestCase(ProjectContext context, String testCaseId, TestCase testCase) throws RESTException {
		try {
			HPLinks existingLinks = manager.getLinksForTest(context, testCaseId);

			HPLinks updatedLinks = updateLinkList("validatesRequirement", existingLinks, testCase
					.getValidatesRequirements());

			updatedLinks.getLinks().addAll(
					updateLinkList("testsChangeRequest", existingLinks, testCase.getTestsChangeRequest()).getLinks());

			updatedLinks.getLinks().addAll(
					updateLinkList("relatedChangeRequest", existingLinks, testCase.getRelatedChangeRequest())
							.getLinks());

			manager.updateLinksForTest(context, testCaseId, updatedLinks);
		} catch (WebApplicationException e) {
			throw e;
		} catch (RESTException e) {
			throw e;
		} catch (Exception e) {
			String message = MessageFormat.format(Messages.getString("Common.FailedToUpdate"), context, testCaseId,
					"Test Case");
			LOGGER.error(message, e);
			throw new RESTException(message, e);
		}

	}

	
	/**
	 * oslcProperties names the one relationship to synchronise (relatedChangeRequest,
	 * tracksChangeSet or affectsPlanItem); updateDefectLinks does the work.
	 */
	public void updateDefect(ProjectContext context, String defectId, ChangeRequest changeRequest, String oslcProperties) throws RESTException,
			JAXBException {
		updateDefectLinks(context, defectId, changeRequest, oslcProperties);
	}

    /**
     * Synchronises one relationship type on a defect with the ChangeRequest. Incoming links are
     * added or relabelled in the fetched list. Existing links of that type whose URI is absent
     * from the incoming array are then removed, while links of other types stay. A null array,
     * which includes any unrecognised relationship name, removes every link of that type.
     */
    private void updateDefectLinks(final ProjectContext context, final String defectId, final ChangeRequest changeRequest, final String oslcRelationshipType)
            throws RESTException, JAXBException {
        HPEntity entity = manager.getDefect(context, defectId);

        // first collect all links in OSLC form
        HPLinks links = manager.getLinksForDefect(context, defectId);

        // then use our POJO model to sync links
        Link[] linksArray = null;
        // Relationship names compare case-insensitively, and the name given is also used as the
        // type of newly created links.
        if ("relatedChangeRequest".equalsIgnoreCase(oslcRelationshipType)) {
            linksArray = changeRequest.getRelatedChangeRequests();
        } else if ("tracksChangeSet".equalsIgnoreCase(oslcRelationshipType)) {
            linksArray = changeRequest.getTracksChangeSets();
        } else if ("affectsPlanItem".equalsIgnoreCase(oslcRelationshipType)) {
            linksArray = changeRequest.getAffectsPlanItems();
        }

        if (linksArray != null) {
            for (Link link : linksArray) {

                String toStr = link.getValue().toString();
                // An existing link is found by exact URI and type, whereas the removal pass below
                // compares URIs ignoring case.
                HPLink hpLink = links.getLink(toStr, oslcRelationshipType);

                String label = link.getLabel();
                if (label == null) {
                    label = link.getValue().toString();
                }
                if (hpLink == null) {
                    hpLink = new HPLink();
                    hpLink.setResource(toStr);
                    hpLink.setLabel(label);
                    hpLink.setType(oslcRelationshipType);
                    links.getLinks().add(hpLink);
                } else {
                    hpLink.setLabel(label);
                }
            }

            // go get links from HP to check if the ones that exist in HP are in pojo if not remove them
            List<HPLink> hpLinks = links.getLinks();
            // Iterates over an array copy because links are removed from the list inside the loop;
            // removing while iterating the list itself would throw
            // ConcurrentModificationException.
            for (HPLink hpLink : hpLinks.toArray(new HPLink[hpLinks.size()])) {
                if (hpLink.getType().equalsIgnoreCase(oslcRelationshipType)) {

                    String hpLinkedUri = hpLink.getResource();
                    boolean pojoModelHasLink = false;
                    // check to see if the pojo model has a corresponding link. If not delete
                    for (Link link : linksArray) {
                        String currentPojoUri = link.getValue().toString();
                        if (currentPojoUri.equalsIgnoreCase(hpLinkedUri)) {
                            pojoModelHasLink = true;
                            break;
                        }
                    }
                    if (!pojoModelHasLink) {
                        links.getLinks().remove(hpLink);
                    }
                }

            }

        } else { // if the linksArray on the Pojo is null then we need to find and delete links here
            List<HPLink> hpLinks = links.getLinks();
            // Same copy-then-remove pattern, applied to every link of this type.
            for (HPLink hpLink : hpLinks.toArray(new HPLink[hpLinks.size()])) {
                if (hpLink.getType().equalsIgnoreCase(oslcRelationshipType)) {
                    links.getLinks().remove(hpLink);
                }
            }

        }

        // now re-persist updated links
        try {
            manager.updateOSLCLinks(entity, links);
        } catch (final Exception e) {
            // an entity-not-found error here is reported as missing permission
            // to create attachments, with a 'nicer' error
            final Throwable detail = e.getCause() == null ? e : e.getCause();
            // One level of cause is unwrapped before the message check. A null message counts as
            // no match and takes the 409 path, which carries the original exception.
            if (detail.getMessage() == null || !detail.getMessage().contains("qccore.entity-not-found")) {
                throw new WebApplicationException(
                        e,
                        Response.Status.CONFLICT);
            } else {
                throw new WebApplicationException(detail,
                        Response.status(Response.Status.FORBIDDEN)
                                .entity(Messages.getString("HPQCOSLCManager.NeedCreateAttachmentPermission"))
                                .type("text/plain").build());
            }
        }
    }

    /**
     * Builds a td or tds URL rather than a REST URL: the base from getBaseTDURL, then the Test
     * Plan module and a FindTest action with the id.
     */
    public String getHPQCTestCaseURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        final StringBuffer b = getBaseTDURL(context, hpServerURL);
        b.append("/Test%20Plan?Action=FindTest&TestID=").append(id);
        return b.toString();
    }

    protected StringBuffer getBaseTDURL(final ProjectContext context, final String hpServerURL) throws URISyntaxException {
        StringBuffer b = new StringBuffer();
        if (hpServerURL.startsWith("https://")) {
            b.append("tds://");
        } else {
            b.append("td://");
        }
        b.append(context.getProject()).append(".").append(context.getDomain());
        b.append(".");
        URI uri = new URI(hpServerURL);
        b.append(uri.getHost());
        if (uri.getPort() != -1) {
            b.append(":").append(uri.getPort());
        }
        b.append(uri.getRawPath());
        return b;
    }

    /**
     * Each module helper appends its path to a fresh base buffer, so callers can keep appending
     * query parameters.
     */
    protected StringBuffer getTDRequirementsURL(final ProjectContext context, final String hpServerURL)
            throws URISyntaxException {
        return getBaseTDURL(context, hpServerURL).append("/Requirements");
    }

    protected StringBuffer getTDDefectsURL(final ProjectContext context, final String hpServerURL) throws URISyntaxException {
        return getBaseTDURL(context, hpServerURL).append("/Defects");
    }

    protected StringBuffer getTestLabURL(final ProjectContext context, final String hpServerURL) throws URISyntaxException {
        return getBaseTDURL(context, hpServerURL).append("/Test%20Lab");
    }

    public String getHPQCDefectURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTDDefectsURL(context, hpServerURL).append("?Action=FindDefect&DefectID=").append(id).toString();
    }

    public String getHPQCTestSetURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTestLabURL(context, hpServerURL).append("?Action=FindTestSet&TestSetID=").append(id).toString();
    }

    public String getHPQCRequirementURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTDRequirementsURL(context, hpServerURL).append("?Action=FindRequirement&ReqID=").append(id).toString();
    }

    /**
     * Test instances and runs are located through the Test Lab module, like test sets.
     */
    public String getHPQCTestInstanceURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTestLabURL(context, hpServerURL).append("?Action=FindTestInstance&TestInstanceID=").append(id)
                .toString();
    }

    public String getHPQCTestRunURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTestLabURL(context, hpServerURL).append("?Action=FindRun&RunID=").append(id).toString();
    }

    /**
     * Converts every test in the plan by passing -1 as the page size to the three-argument
     * overload.
     */
    public List<TestCase> getTestCasesForPlan(final ProjectContext context, final TestPlan plan) throws RESTException,
            URISyntaxException, IOException {
        return getTestCasesForPlan(context, plan.getIdentifier(), -1);
    }

    /**
     * Paged form that also returns the server total. Conversion runs with includeInternalLinks
     * true, so each test also triggers the coverage and linked-defect queries. A page therefore
     * costs several server calls per test, the OSLC link fetch included.
     */
    public QueryResponse<TestCase> getTestCasesForPlan(final ProjectContext context, final String planID, final int startIndex,
            final int pageSize) throws RESTException, URISyntaxException, IOException {

        List<TestCase> testCases = new ArrayList<TestCase>();
        HPEntities entities = manager.getTestsForPlan(context, planID, startIndex, pageSize);
        List<HPEntity> entityList = entities.getEntities();

        QueryResponse<TestCase> response = new QueryResponse<TestCase>();
        response.setTotalResults(entities.getTotalResults());

        Mapping mapping = getTestCaseMapping(context);
        for (HPEntity entity : entityList) {
            try {
                HPLinks links = new HPLinks();
                // Entities without a URL keep an empty link list instead of triggering a link
                // fetch.
                if (entity.getUrl() != null) {
                    links = manager.getOSLCLinks(entity);
                }
                TestCase run = toTestCase(context, entity, links, mapping, true);
                testCases.add(run);
            } catch (Exception e) {
                LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e); //$NON-NLS-1$
            }
        }
        response.setResources(testCases);
        return response;
    }

    /**
     * Starts at index 1, the first-page value that the other paged calls in this class also pass.
     */
    public List<TestCase> getTestCasesForPlan(final ProjectContext context, final String planID, final int pageSize) throws RESTException,
            URISyntaxException, IOException {

        HPEntities entities = manager.getTestsForPlan(context, planID, 1, pageSize);
        return toTestCases(context, entities);
    }

    /**
     * planID is the requirement folder id; conversion goes through toRequirementList, which adds
     * no links.
     */
    public List<Requirement> getRequirementsForCollection(final ProjectContext context, final String planID, final int pageSize)
            throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getRequirementsForCollection(context, planID, pageSize);
        return toRequirementList(context, entities);
    }

    /**
     * Returns the manager's link objects as they are; nothing is written back.
     */
    public Collection<HPLink> getLinksForPlan(final ProjectContext context, final String planId) throws RESTException,
            JAXBException, URISyntaxException {
        return manager.getLinksForPlan(context, planId).getLinks();
    }

    /**
     * Blocked-by links are not stored on the instance itself but as child links of its test case,
     * grouped under the instance id with type test-instance. Only blockedByChangeRequest links are
     * returned, as ChangeRequests holding just a URI and a title.
     */
    public List<ChangeRequest> getBlockedByLinksForTestInstance(final ProjectContext context, final TestExecutionRecord testInstance)
            throws RESTException, JAXBException, URISyntaxException {

        List<ChangeRequest> defects = new ArrayList<ChangeRequest>();

        HPLinks testCaseLinks = manager.getLinksForTest(context, testInstance.getTestCaseID());
        HPChildLinks testInstanceLinks = testCaseLinks.getLinksForChild(testInstance.getIdentifier(),
                "test-instance");
        if (testInstanceLinks != null) {
            List<HPLink> instanceLinkList = testInstanceLinks.getLinks();
            for (HPLink entity : instanceLinkList) {
                if ("blockedByChangeRequest".equals(entity.getType())) {
                    ChangeRequest defect = new ChangeRequest();
                    defect.setAbout(new URI(entity.getResource()));
                    defect.setTitle(entity.getLabel());
                    defects.add(defect);
                }
            }
        }
        return defects;
    }

    /**
     * Reads the link list of the test whose id is passed and returns its relatedChangeRequest
     * links. For the same id this gives the same result as
     * getRelatedChangeRequestLinksForTestCase.
     */
    public List<ChangeRequest> getAffectedByLinksForTestCase(final ProjectContext context, final String testRunID)
            throws RESTException, JAXBException, URISyntaxException {
        List<ChangeRequest> defects = new ArrayList<ChangeRequest>();

        HPLinks links = manager.getLinksForTest(context, testRunID);
        List<HPLink> entityList = links.getLinks();
        for (HPLink entity : entityList) {
            if ("relatedChangeRequest".equals(entity.getType())) {
                ChangeRequest defect = new ChangeRequest();
                defect.setAbout(new URI(entity.getResource()));
                defect.setTitle(entity.getLabel());
                defects.add(defect);
            }
        }
        return defects;
    }

    /**
     * Run counterpart: reads the run's own link list and keeps the affectedByChangeRequest links.
     */
    public List<ChangeRequest> getAffectedByLinksForTestRun(final ProjectContext context, final String testRunID)
            throws RESTException, JAXBException, URISyntaxException {
        List<ChangeRequest> defects = new ArrayList<ChangeRequest>();

        HPLinks links = manager.getLinksForTestRun(context, testRunID);
        List<HPLink> entityList = links.getLinks();
        for (HPLink entity : entityList) {
            if ("affectedByChangeRequest".equals(entity.getType())) {
                ChangeRequest defect = new ChangeRequest();
                defect.setAbout(new URI(entity.getResource()));
                defect.setTitle(entity.getLabel());
                defects.add(defect);
            }
        }
        return defects;
    }

    /**
     * Each relatedChangeRequest link becomes a ChangeRequest with only about and title set.
     */
    public List<ChangeRequest> getRelatedChangeRequestLinksForTestCase(final ProjectContext context, final String testCaseId)
            throws RESTException, JAXBException, URISyntaxException {
        List<ChangeRequest> defects = new ArrayList<ChangeRequest>();

        HPLinks links = manager.getLinksForTest(context, testCaseId);
        List<HPLink> entityList = links.getLinks();
        for (HPLink entity : entityList) {
            if ("relatedChangeRequest".equals(entity.getType())) {
                ChangeRequest defect = new ChangeRequest();
                defect.setAbout(new URI(entity.getResource()));
                defect.setTitle(entity.getLabel());
                defects.add(defect);
            }
        }
        return defects;
    }

    /**
     * The filter name must equal an enum constant name exactly; valueOf throws
     * IllegalArgumentException for anything else, before any server call.
     */
    public QueryResponse<ChangeRequest> getDefectsUsingPredefinedFilter(final ProjectContext context, final String predefinedFilterName,
            final int startIndex, final int pageSize) throws RESTException, URISyntaxException, IOException {
        HPQCManager.DefectPredefinedFilter predefinedFilter = HPQCManager.DefectPredefinedFilter.valueOf(predefinedFilterName);
        HPEntities entities = manager.getDefectsUsingPredefinedFilter(context, predefinedFilter, startIndex, pageSize);

        QueryResponse<ChangeRequest> response = new QueryResponse<ChangeRequest>();
        response.setTotalResults(entities.getTotalResults());

        // The total is the server's, while the resources may be fewer if some defects fail to
        // convert.
        response.setResources(toChangeRequests(context, entities));
        return response;
    }

    public QueryResponse<TestCase> getTestCasesUsingPredefinedFilter(final ProjectContext context, final String predefinedFilterName,
            final int startIndex, final int pageSize) throws RESTException, URISyntaxException, IOException {
        HPQCManager.TestCasePredefinedFilter predefinedFilter = HPQCManager.TestCasePredefinedFilter.valueOf(predefinedFilterName);
        HPEntities entities = manager.getTestCasesUsingPredefinedFilter(context, predefinedFilter, startIndex, pageSize);

        QueryResponse<TestCase> response = new QueryResponse<TestCase>();
        response.setTotalResults(entities.getTotalResults());

        List<TestCase> testCases = toTestCases(context, entities);

        response.setResources(testCases);
        return response;
    }

    public QueryResponse<TestSet> getTestSetsUsingPredefinedFilter(final ProjectContext context, final String predefinedFilterName,
            final int startIndex, final int pageSize) throws RESTException, URISyntaxException, IOException {
        HPQCManager.TestSetPredefinedFilter predefinedFilter = HPQCManager.TestSetPredefinedFilter.valueOf(predefinedFilterName);
        HPEntities entities = manager.getTestSetsUsingPredefinedFilter(context, predefinedFilter, startIndex, pageSize);

        QueryResponse<TestSet> response = new QueryResponse<TestSet>();
        response.setTotalResults(entities.getTotalResults());

        List<TestSet> testSets = toTestSets(context, entities);

        response.setResources(testSets);
        return response;
    }

    /**
     * The recent, mine and unassigned lists all start at index 1 and convert through
     * toChangeRequests, which loads the defect mapping once.
     */
    public List<ChangeRequest> getRecentDefects(final ProjectContext context, final int pageSize) throws RESTException,
            URISyntaxException, IOException {
        HPEntities entities = manager.getRecentDefects(context, 1, pageSize);
        return toChangeRequests(context, entities);
    }

    public List<ChangeRequest> getMyDefects(final ProjectContext context, final int pageSize) throws RESTException,
            URISyntaxException, IOException {
        HPEntities entities = manager.getMyDefects(context, 1, pageSize);
        return toChangeRequests(context, entities);
    }

    public List<ChangeRequest> getUnassignedDefects(final ProjectContext context, final int pageSize) throws RESTException,
            URISyntaxException, IOException {
        HPEntities entities = manager.getUnassignedDefects(context, 1, pageSize);
        return toChangeRequests(context, entities);
    }

    // Lists the favorites whose filter targets the given entity type as label/name/id objects
    public JSONArray getFavoritesForEntityType(final ProjectContext context, final String entityTypeName) throws RESTException, JSONException {
        HPFavorites favorites = manager.getAllFavorites(context);
        JSONArray response = new JSONArray();

        // A favorite matches only when its filter entity equals entityTypeName exactly. Each match
        // becomes an object with label id: name, plus its name and id.
        for (HPFavorite currentFavorite : favorites.getFavorites()) {
            if (entityTypeName.equals(currentFavorite.getFilter().getEntity())) {
                JSONObject o = new JSONObject();
                final String label = currentFavorite.getId() + ": " + currentFavorite.getName();
                o.put("label", label); //$NON-NLS-1$
                o.put("name", currentFavorite.getName()); //$NON-NLS-1$
                o.put("id", currentFavorite.getId()); //$NON-NLS-1$
                response.add(o);
            }
        }

        return response;
    }

    /**
     * Id-based lookup. Unlike the name-based overload, RESTExceptions for a missing or non-defect
     * favorite are thrown as they are, not turned into 404 responses.
     */
    public QueryResponse<ChangeRequest> getDefectsUsingFavorite(final ProjectContext context, final int favoriteId, final int startIndex,
            final int pageSize) throws RESTException, URISyntaxException, IOException {
        HPFavorite favorite = manager.getFavorite(context, favoriteId);
        if (favorite == null) {
            throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.InvalidFavoriteID"), favoriteId)); //$NON-NLS-1$
        }
        if (!favorite.getFilter().getEntity().equals("defect")) { //$NON-NLS-1$
            throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.FavoriteIsNotForDefects"), favorite.getName())); //$NON-NLS-1$
        }

        HPFilter filter = favorite.getFilter();
        QueryParameters p = new QueryParameters();
        p.setStartIndex(startIndex);
        p.setPageSize(pageSize);
        p.setFilter(filter.getWhere().getQueryParamString());
        p.setOrderBy(filter.getSort().getOrderBy());
        HPEntities entities = manager.getDefects(context, p);

        QueryResponse<ChangeRequest> response = new QueryResponse<ChangeRequest>();
        response.setTotalResults(entities.getTotalResults());

        List<ChangeRequest> defects = toChangeRequests(context, entities);

        response.setResources(defects);
        return response;
    }

    /**
     * Name-based lookup that turns every RESTException in the block, whether from validation or
     * from the query, into a 404 with a plain-text message.
     */
    public QueryResponse<ChangeRequest> getDefectsUsingFavorite(final ProjectContext context, final String favoriteName,
                                                                final int startIndex,
                                                                final int pageSize) throws URISyntaxException, IOException {
        try {
            HPFavorite favorite = manager.findFavorite(context, favoriteName);
            if (favorite == null) {
                throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.InvalidFavoriteName"), favoriteName));
            }
            if (!favorite.getFilter().getEntity().equals("defect")) {
                throw new RESTException(MessageFormat.format(Messages.getString("HPQCOSLCManager.FavoriteIsNotForDefects"), favoriteName));
            }

            HPFilter filter = favorite.getFilter();
            QueryParameters p = new QueryParameters();
            p.setStartIndex(startIndex);
            p.setPageSize(pageSize);
            p.setFilter(filter.getWhere().getQueryParamString());
            p.setOrderBy(filter.getSort().getOrderBy());
            HPEntities entities = manager.getDefects(context, p);

            QueryResponse<ChangeRequest> response = new QueryResponse<ChangeRequest>();
            response.setTotalResults(entities.getTotalResults());

            List<ChangeRequest> defects = toChangeRequests(context, entities);

            response.setResources(defects);
            return response;
        } catch (RESTException e) {
            throw new WebApplicationException(Response    .status(Response.Status.NOT_FOUND)
                                                          .entity( e.getMessage() )
                                                          .type("text/plain")
                                                          .build());
        }
    }

    public List<ChangeRequest> getChangeRequests(final ProjectContext context) throws RESTException, URISyntaxException,
            IOException {
        // No paging... just return 100
        HPEntities entities = manager.getRecentDefects(context, 1, 100);
        return toChangeRequests(context, entities);
    }

    public ChangeRequest getChangeRequest(final ProjectContext context, final String id) throws RESTException,
            JAXBException {
        return doGetChangeRequest(context, id, false);
    }

    public ChangeRequest getChangeRequestWithLinks(final ProjectContext context, final String id) throws RESTException,
            JAXBException {
        return doGetChangeRequest(context, id, true);
    }

    /**
     * Fetch errors propagate; conversion errors are logged and yield null. With bLoadLinks, the
     * link list is fetched and the four-argument toChangeRequest also resolves the defect's entity
     * links. Without it, only mapped fields are converted.
     */
    private ChangeRequest doGetChangeRequest(final ProjectContext context, final String id, boolean bLoadLinks) throws RESTException,
            JAXBException {

        ChangeRequest cr = null;
        HPEntity entity = manager.getDefect(context, id);
        try {
            Mapping mapping = getChangeRequestMapping(context);
            if(bLoadLinks) {
                HPLinks links = manager.getLinksForDefect(context, id);
                cr = toChangeRequest(context, entity, mapping, links);
            } else {
                cr = toChangeRequest(context, entity, mapping);
            }
        } catch (Exception e) {
            LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e); //$NON-NLS-1$
        }

        return cr;
    }

    /**
     * Maps a REST collection segment to the manager's entity type; search uses it to turn a scope
     * into a type. Both maps are public, static and mutable, and every entry here needs its mirror
     * in TYPE_TO_OSLC_CONTEXT.
     */
    public static final Map<String, HPQCManager.Type> OSLC_CONTEXT_TO_TYPE = new HashMap<String, HPQCManager.Type>();

	/**
	 * Reverse of OSLC_CONTEXT_TO_TYPE, filled with the same seven pairs.
	 */
	public static final Map<HPQCManager.Type,String> TYPE_TO_OSLC_CONTEXT = new HashMap<HPQCManager.Type,String>();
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

	/**
	 * Holds search results. As an inner class, each instance is tied to the manager instance that
	 * created it. The page size is not stored; it is derived from the resources.
	 */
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

		/**
		 * Always the current resource count, so replacing the list changes it.
		 */
		public int getPageSize()
		{
			return resources.size();
		}
	}

	/**
	 * Finds the requirements connected to a test, using the query test.id[7] for test 7 with 10 as
	 * the last argument, and converts them without links.
	 */
	public List<Requirement> getReqCoverageForTestCase(ProjectContext context, String testId)
		throws RESTException, URISyntaxException, IOException
	{
		String reqCoverageQuery = "test.id" + "[" + testId + "]";
		HPEntities requirements = manager.query(context, reqCoverageQuery, HPQCManager.Type.REQUIREMENTS, 10);
		return toRequirementList(context, requirements);
	}

	/**
	 * Landing-page entry: defects on the entity itself are labelled direct and all others all.
	 */
	public JSONArray getHPLinkedDefectsForLandingPage(String entityId, String entityType, ProjectContext context)
		throws RESTException, URISyntaxException, IOException, JSONException
	{
		return getHPLinkedDefectsForLandingPage(entityId, entityType, context, false);
	}

	/**
	 * Collects defects linked to an entity, and for some types to related entities, as JSON
	 * objects with uri, label and typeoflink. The entity's own defects are labelled direct unless
	 * this is a nested call, where everything is all. addLink keeps the first entry for a URI, so
	 * direct entries added first are not downgraded by later duplicates.
	 */
	private JSONArray getHPLinkedDefectsForLandingPage(String entityId, String entityType,
			ProjectContext context, boolean nested)
		throws RESTException, URISyntaxException, IOException, JSONException
	{
		JSONArray linked = new JSONArray();

		// The query carries a fields parameter after an ampersand so that only id and name come
		// back: for run 12 it reads run.id[12]&fields=id,name.
		String linkedDefectQuery = entityType + "." + "id" + "[" + entityId + "]&fields=" +
			"id" + "," + "name";
		List<ChangeRequest> defects = queryLinkedDefects(context, linkedDefectQuery);

		// Entity types compare exactly, and each branch adds the entity's own defects first.
		if (entityType.equals("test-instance"))
		{
			for (ChangeRequest defect : defects)
			{
				addLink(defect, linked, (nested ? "all" : "direct"));
			}

			// For a test instance, each of its runs is visited with nested true. Defects on the
			// runs, and through them on their steps, are therefore added as all.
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
			// Step defects are labelled all even in a non-nested call.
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
			// An empty filter means no covering tests, or a server version without coverage
			// queries, and no nested query is sent. Otherwise the test ids are joined with or, so
			// tests 7 and 9 give test.id[7 or 9] in the nested call.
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
			// For other types, such as test or test-set, a non-nested call asks isDirectDefectLink
			// about each defect, which costs one read of that defect's links per defect.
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

	/**
	 * Builds the JSON entry, with the label in the id: title form used for link labels elsewhere.
	 */
	private void addLink(ChangeRequest defect, JSONArray links, String type) throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("uri", defect.getAbout().toString());
		o.put("label", defect.getIdentifier() + ": " + defect.getTitle());
		o.put("typeoflink", type);

		addLink(o, links);
	}

	/**
	 * Linear duplicate check on uri; the first entry for a URI wins, so its typeoflink is never
	 * replaced.
	 */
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

	/**
	 * Returns the defects linked directly to one entity. On V11_5 the query names the link
	 * endpoints; for run 12 it is
	 * linked-defect-link.second-endpoint-id[12];linked-defect-link.second-endpoint-type[run].
	 */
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
			// Other versions query by entity id, for test 7 test.id[7]. For tests and test sets
			// only, the loop below keeps just the defects whose own links name this entity, at one
			// extra read per defect.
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

	/**
	 * Finds defects linked to any step of a run. Step ids are joined with or and combined with the
	 * run as parent: steps 3 and 4 of run 12 give run-step.id[3 or 4];run-step.parent-id[12]. The
	 * order of the ids follows the HashSet. A run without steps returns an empty list without
	 * querying.
	 */
	private List<ChangeRequest> gatherIndirectLinkedDefectsForRun(ProjectContext context, String runId)
			throws RESTException, UnsupportedEncodingException, URISyntaxException, IOException
	{
		HPEntities entities = manager.getRunStepsForTestRun(context, runId);
		List<HPEntity> entityList = entities.getEntities();

		Set<String> runStepIDs = new HashSet<String>();

		for (HPEntity entity : entityList)
		{
			// Id 0 is skipped, as in getRunStepsForTestRun.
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
			// Trims the trailing separator, so 3 or 4 or becomes 3 or 4.
			runStepIDFilter = runStepIDFilter.substring(0,runStepIDFilter.lastIndexOf(" or "));
			linkedDefectQuery = "run-step" + "." + "id" + "[" + runStepIDFilter + "];" +
			"run-step" + "." + "parent-id" + "[" + runId + "]";
			return queryLinkedDefects(context, linkedDefectQuery);
		}

		return new ArrayList<ChangeRequest>();
	}

	/**
	 * Returns the covering test ids joined with or, or an empty string when coverage is null or
	 * empty; the caller treats the empty string as no indirect query.
	 */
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
		// -1 goes in the same argument position where getTestRunForRunStep passes 1 and the
		// coverage queries pass 10.
		HPEntities defects = manager.query(context, linkedDefectQuery, HPQCManager.Type.DEFECTS, -1);
		return toChangeRequests(context, defects);
	}

	/**
	 * True when any link of the defect names this entity as second endpoint with exactly this
	 * type. The endpoint id is an int rendered as text, so entityId must be in plain decimal form:
	 * 12 matches, 012 does not.
	 */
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

	/**
	 * Delegates with myAssignmentsOnly false.
	 */
	public SearchResults search(ProjectContext context, String terms, String scope)
		throws RESTException, UnsupportedEncodingException, URISyntaxException
	{
		return search(context, terms, scope, false);
	}
	
	/**
	 * Searches one scope and returns lightweight QMResources holding only URL, id and title. scope
	 * must be a key of OSLC_CONTEXT_TO_TYPE and is also used directly as the URL path segment. A
	 * null result from the manager becomes a 404.
	 */
	public SearchResults search(ProjectContext context, String terms, String scope, boolean myAssignmentsOnly)
		throws RESTException, UnsupportedEncodingException, URISyntaxException
	{
		SearchResults searchResults = new SearchResults();
		// An unknown scope yields a null type, which is passed to the manager as it is.
		HPEntities entities = manager.search(context, terms, OSLC_CONTEXT_TO_TYPE.get(scope), myAssignmentsOnly);
		if (entities == null)
		{
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		// The server total is stored apart from the resources, so it can exceed the number of
		// entries returned.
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

	/**
	 * Returns test cases carrying only URL, id, title and parent id, without the mapping or the
	 * extra queries of toTestCase. parentIds and searchSubfolders are passed through to the
	 * manager.
	 */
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

	/**
	 * Requirement counterpart of searchTestCases, with the same minimal fields.
	 */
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

    /**
     * Runs a saved test favorite's filter as a paged query. Missing or non-test favorites and
     * query errors all become 404 responses.
     */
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

    /**
     * Same flow for favorites whose entity is requirement; results are converted by
     * toRequirementList, without links.
     */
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

	/**
	 * Loads the test case mapping once and, for each entity with a URL, its OSLC links. The tests
	 * thus carry validates-requirement and change request links, but internal links are not
	 * queried.
	 */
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

	/**
	 * Fetches requirement types once for the whole list. A types failure is logged and conversion
	 * continues without readable type names; each requirement gets an empty link list.
	 */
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

	/**
	 * Passes null links, so tests converted here carry no link properties; the coverage queries
	 * use this helper.
	 */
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
		
	/**
	 * Loads the defect mapping once and uses the three-argument toChangeRequest, so no link or
	 * defect-link reads are made per defect.
	 */
	public List<ChangeRequest> toChangeRequests(ProjectContext context, HPEntities entities) throws URISyntaxException, IOException,
			RESTException {
		List<ChangeRequest> defects = new ArrayList<ChangeRequest>();
		Mapping mapping = getChangeRequestMapping(context);
		for (HPEntity entity : entities.getEntities()) {
			try {
				ChangeRequest defect = toChangeRequest(context, entity, mapping);
				defects.add(defect);
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(
						Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			} 
		}
		return defects;
	}

	/**
	 * Creates a local defect for a remote change request and links it to a test case. hpURL must
	 * end in .../domains/D/projects/P/testCases/ID. The defect's name is the label and its
	 * description the remote defect URL. After creation the defect is read back for its numeric
	 * id, and a defect link to the test is created with the current user as owner.
	 */
	public void createDefectTestLink(String cmDefectURL, String label, String hpURL) throws RESTException, UnsupportedEncodingException, URISyntaxException {
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("createDefectTestLink(" + cmDefectURL + ", " + label + ", " + hpURL + ")");
		}
		
		//Extract domain, project and testCaseId from hpUrl
		//e.g. .../qcbin/rest/domains/DEFAULT/projects/<project>/testCases/10
		String testId = Utils.getLastPathSegment(hpURL);
		int index = hpURL.lastIndexOf("/testCases");
		String striped = hpURL.substring(0, index);
		String projectName = Utils.getLastPathSegment(striped);
		index = striped.lastIndexOf("/projects");
		striped = striped.substring(0, index);
		String domainName = Utils.getLastPathSegment(striped);
		
		HPEntity defect = initDefectForCreate(label, cmDefectURL);
		
		ProjectContext context = getCaseProjectContext(domainName, projectName);
		String defectID = manager.createDefect(context, defect);
		defect = manager.getDefect(context, defectID);
			
		//Link the defect to the test case
		HPDefectLink defectLink = new HPDefectLink();
		defectLink.setComment("This was created by testCreateDefectLink()");
		Date now = new Date();
		// The link timestamp uses the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		String creationTime = format.format(now);
		defectLink.setCreationTime(creationTime);
		HPField defectField = defect.getField("id");
		// Both ids are parsed as int. A non-numeric test id throws NumberFormatException, and by
		// then the defect has already been created.
		int defectId = Integer.parseInt(defectField.getValue());
		defectLink.setFirstEndPointId(defectId);
		defectLink.setOwner(session.getUser());
		int testIdInt = Integer.parseInt(testId);
		defectLink.setSecondEndPointId(testIdInt);
		defectLink.setSecondEndPointType("test");
		manager.createDefectLink(context, defectID, defectLink);
		
	}

	/**
	 * Builds a new defect entity with five fields: name, description, detected-by set to the
	 * session user, creation-time set to now, and a fixed severity value.
	 */
	private HPEntity initDefectForCreate(String name, String description) {
		HPEntity newDefect = new HPEntity();
		HPFields fields = newDefect.getFields();
		
		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(name);
		fields.getFields().add(nameField);
		
		HPField descriptionField = new HPField();
		descriptionField.setName("description");
		descriptionField.setValue(description);
		fields.getFields().add(descriptionField);
		
		HPField detectedByField = new HPField();
		detectedByField.setName("detected-by");
		detectedByField.setValue(session.getUser());
		fields.getFields().add(detectedByField);
		
		//Creation time is now
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyPattern("yyyy-MM-dd HH:mm:ss");
		String creationTime = format.format(now);
		HPField creationTimeField = new HPField();
		creationTimeField.setName("creation-time");
		creationTimeField.setValue(creationTime);
		fields.getFields().add(creationTimeField);
		
		HPField severityField = new HPField();
		severityField.setName("severity");
		severityField.setValue("2-Medium");
		fields.getFields().add(severityField);
		
		
		return newDefect;
	}
	
	private Domain toDomain(HPDomain entity) throws URISyntaxException {
		// Domain URIs sit directly under baseURL, while project URIs come from UriUtils.
		String URL = baseURL + "domains" + '/' + entity.getName();
		URI uri = new URI(URL);
		Domain domain = new Domain(uri);
		domain.setIdentifier(entity.getName());
		domain.setTitle(entity.getName());
		// Projects are listed only when the domain entity carried them; otherwise the domain has
		// none.
		if (entity.getProjects() != null) {
			List<HPProject> projectEntities = entity.getProjects().getProjects();
			for (HPProject projectEntity : projectEntities) {
				Project p = toProject(domain.getTitle(), projectEntity);
				domain.getProjects().add(p);
			}
		}
		return domain;
	}
	
	/**
	 * Merges new links into a folder's list by resource URI only. A URI already present, whatever
	 * its type, just receives the new label; otherwise the link is appended. The whole merged list
	 * is written back, so the existing links are preserved.
	 */
	public void createRequirementCollectionLinks(ProjectContext context,
			String planID, List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createRequirementCollectionLinks(" + context
					+ ", " + planID + ", " + links + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForPlan(context, planID);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					exists = true;
					break;
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForPlan(context, planID, existingLinks);
	}

	/**
	 * Removes the first link whose resource equals the given one, regardless of type, and writes
	 * the list back only then. The break right after the removal keeps the for-each loop from
	 * continuing over the modified list.
	 */
	public void removeRequirementCollectionLink(ProjectContext context,
			String testPlanID, HPLink toDelete) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testPlanID + ", " + toDelete + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForPlan(context, testPlanID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			String deleteRef = toDelete.getResource();

			if (deleteRef.equals(existingRef)) {
				existingList.remove(existingLink);
				manager.updateLinksForPlan(context, testPlanID, existingLinks);
				break;
			}
		}
		
	}

	/**
	 * Removes the test's first link with this URI, of any type; nothing is written when no link
	 * matches.
	 */
	public void removeRequirementLink(ProjectContext context, String testCaseID,
			String requirementURI) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testCaseID + ", " + requirementURI + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			if (requirementURI.equals(existingRef)) {
				existingList.remove(existingLink);
				manager.updateLinksForTest(context, testCaseID, existingLinks);
				break;
			}
		}

	}

	/**
	 * Like removeRequirementLink, but the type must also be testsChangeRequest, so a related link
	 * to the same URI is kept.
	 */
	public void removePlanItemLink(ProjectContext context, String testCaseID,
			String changeRequestURI) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testCaseID + ", " + changeRequestURI + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			if (changeRequestURI.equals(existingRef) && 
					"testsChangeRequest"
					.equals(existingLink.getType())) {
				existingList.remove(existingLink);
				manager.updateLinksForTest(context, testCaseID, existingLinks);
				break;
			}
		}

	}
	
	/**
	 * Same as removePlanItemLink, for relatedChangeRequest links.
	 */
	public void removeRelatedChangeRequestLink(ProjectContext context, String testCaseID,
			String changeRequestURI) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRequirementCollectionLink(" + context
					+ ", " + testCaseID + ", " + changeRequestURI + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			if (changeRequestURI.equals(existingRef) && 
					"relatedChangeRequest"
					.equals(existingLink.getType())) {
				existingList.remove(existingLink);
				manager.updateLinksForTest(context, testCaseID, existingLinks);
				break;
			}
		}
	}
	
	/**
	 * Merges links into a test's list, matching on URI and type: a link is appended unless one
	 * with the same URI and type exists. Every same-URI link met before a type match is
	 * relabelled, even one of another type, because the label is set before the type check.
	 */
	public void createTestCaseLinks(ProjectContext context, String testCaseID, 
			List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createTestsChangeRequestLink(" + context
					+ ", " + testCaseID + ", " + links + ")");
		}
		
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseID);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForTest(context, testCaseID, existingLinks);
	}
	
	/**
	 * Blocked-by links are child links of the test case under the instance id; the child group is
	 * created and attached when absent. Links are then merged by URI and type as in
	 * createTestCaseLinks, and the test case's whole link list is written back.
	 */
	public void createBlockedByLinks(ProjectContext context,
			TestExecutionRecord testInstance, List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createBlockedByLinks(" + context
					+ ", " + testInstance.getIdentifier() + ", " + links + ")");
		}
		
		HPLinks testCaseLinks = manager.getLinksForTest(context, testInstance.getTestCaseID());
		HPChildLinks testInstanceLinks = testCaseLinks.getLinksForChild(testInstance.getIdentifier(), "test-instance");
		if(testInstanceLinks == null) {
			testInstanceLinks = new HPChildLinks();
			testInstanceLinks.setType("test-instance");
			testInstanceLinks.setId(testInstance.getIdentifier());
			testCaseLinks.getChildren().add(testInstanceLinks);
			
		}
		List<HPLink> instanceLinkList = testInstanceLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: instanceLinkList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				instanceLinkList.add(newLink);
			}
		}
		manager.updateLinksForTest(context, testInstance.getTestCaseID(), testCaseLinks);
	}
	
	/**
	 * Removes a blocked-by link that matches both URI and type. When the instance has no child
	 * group, a warning is logged and nothing is written.
	 */
	public void removeBlockedByLink(ProjectContext context, TestExecutionRecord testInstance, HPLink toDelete) 
			throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeBlockedByLink(" + context
					+ ", " + testInstance.getIdentifier() + ", " + toDelete + ")");
		}
				
		HPLinks testCaseLinks = manager.getLinksForTest(context, testInstance.getTestCaseID());
		HPChildLinks testInstanceLinks = testCaseLinks.getLinksForChild(testInstance.getIdentifier(), "test-instance");
		if(testInstanceLinks != null) {
			List<HPLink> instanceLinkList = testInstanceLinks.getLinks();
			for (HPLink existingLink : instanceLinkList) {
				String existingRef = existingLink.getResource();
				String deleteRef = toDelete.getResource();
	
				if (deleteRef.equals(existingRef)) {
					if(toDelete.getType().equals(existingLink.getType())){
						instanceLinkList.remove(existingLink);
						manager.updateLinksForTest(context, testInstance.getTestCaseID(), testCaseLinks);
						break;
					}
				}
			}
		} else {
			LOGGER.warn(MessageFormat.format(Messages
					.getString("HPQCOSLCManager.WarnNoBlockedByLinksForTestInstance"),
					context, testInstance.getIdentifier()));
			return;
		}
	}

	/**
	 * Run counterpart of createTestCaseLinks, merging by URI and type into the run's link list.
	 */
	public void createAffectByLinks(ProjectContext context, String testRunID, List<HPLink> links) throws RESTException, UnsupportedEncodingException,
			URISyntaxException, JAXBException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createAffectByLink(" + context
					+ ", " + testRunID + ", " + links + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForTestRun(context, testRunID);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForTestRun(context, testRunID, existingLinks);
	}
	
	/**
	 * Removes the first run link equal in URI and type, and writes only when one was found.
	 */
	public void removeAffectedByLink(ProjectContext context, String testRunId, HPLink toDelete) throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeAffectedByLink(" + context
					+ ", " + testRunId + ", " + toDelete + ")");
		}

		HPLinks existingLinks = manager.getLinksForTestRun(context, testRunId);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			String deleteRef = toDelete.getResource();

			if (deleteRef.equals(existingRef)) {
				if(toDelete.getType().equals(existingLink.getType())){
					existingList.remove(existingLink);
					manager.updateLinksForTestRun(context, testRunId, existingLinks);
					break;
				}
			}
		}
		
	}
	
	/**
	 * Returns the defect's link objects as read; nothing is written back.
	 */
	public List<HPLink> getDefectLinks(ProjectContext context,
			String defectId) throws RESTException, UnsupportedEncodingException,
			URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getDefectLinks(" + context
					+ ", " + defectId + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForDefect(context, defectId);
		return existingLinks.getLinks();
		
	}
	
	public List<HPLink> getTestCaseLinks(ProjectContext context,
			String testCaseId) throws RESTException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getTestCaseLinks(" + context
					+ ", " + testCaseId + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForTest(context, testCaseId);
		return existingLinks.getLinks();
		
	}
	
	
	/**
	 * Defect counterpart of createTestCaseLinks: merges by URI and type, then writes the whole
	 * list.
	 */
	public void createRelatedDefectLink(ProjectContext context,
			String defectId, List<HPLink> links) throws RESTException, UnsupportedEncodingException,
			URISyntaxException, JAXBException {
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createRelatedDefectLink(" + context
					+ ", " + defectId + ", " + links + ")");
		}
	
		HPLinks existingLinks = manager.getLinksForDefect(context, defectId);
		List<HPLink> existingList = existingLinks.getLinks();
		for(HPLink newLink: links) {
			boolean exists = false;
			for(HPLink existingLink: existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					if (newLink.getType().equals(existingLink.getType())) {
						// a link of our type exists, we should not create another
						exists = true;
						break;
					}
				}
			}
			if(!exists) {
				existingList.add(newLink);
			}
		}
		
		manager.updateLinksForDefect(context, defectId, existingLinks);
	}
	
	/**
	 * Removes one defect link equal in URI and type; the list is written only on a match.
	 */
	public void removeRelatedDefectLink(ProjectContext context, String defectId, HPLink toDelete) 
			throws RESTException, JAXBException, UnsupportedEncodingException, URISyntaxException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("removeRelatedDefectLink(" + context
					+ ", " + defectId + ", " + toDelete + ")");
		}

		HPLinks existingLinks = manager.getLinksForDefect(context, defectId);
		List<HPLink> existingList = existingLinks.getLinks();
		for (HPLink existingLink : existingList) {
			String existingRef = existingLink.getResource();
			String deleteRef = toDelete.getResource();

			if (deleteRef.equals(existingRef)) {
				if(toDelete.getType().equals(existingLink.getType())){
					existingList.remove(existingLink);
					manager.updateLinksForDefect(context, defectId, existingLinks);
					break;
				}
			}
		}
		
	}
	
	/**
	 * Accepts a test case URI or a bare id, taking the text after the last slash of the path. For
	 * .../testCases/7 that is 7. For 7 alone, lastIndexOf gives -1 and the whole path is used,
	 * which is why createRequirementLink can pass a plain id. Links merge by URI only, as for
	 * requirement collections.
	 */
	public void createRequirementsLinks(ProjectContext context, String testCaseUri,
			List<HPLink> links) throws RESTException,
			UnsupportedEncodingException, URISyntaxException, JAXBException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createRequirementsLinks("
					+ testCaseUri + ", " + links + ")");
		}

		URI uri = new URI(testCaseUri);
		String id = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);

		HPLinks existingLinks = manager.getLinksForTest(context, id);
		List<HPLink> existingList = existingLinks.getLinks();
		
		for (HPLink newLink : links) {
			boolean exists = false;
			for (HPLink existingLink : existingList) {
				String existingRef = existingLink.getResource();
				String newRef = newLink.getResource();
				if (newRef.equals(existingRef)) {
					existingLink.setLabel(newLink.getLabel());
					exists = true;
					break;
				}
			}
			if (!exists) {
				existingList.add(newLink);
			}
		}

		manager.updateLinksForTest(context, id, existingLinks);
	}

	/**
	 * Prefers id: title, then the id alone, then the title alone, and finally the resource URI
	 * when both are null or empty.
	 */
	public String getLinkLabel(CommonResource resource) {
		String identifier = resource.getIdentifier();
		String title = resource.getTitle();
		
		if (identifier != null && !"".equals(identifier)) {
			if (title != null && !"".equals(title)) {
				return identifier + ": " +title;
			}
			return identifier;			
		} 
		
		if (title != null && !"".equals(title)) {
			return title;
		}
		
		return resource.getAbout().toString();
	}
	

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
        // Parses id, project and domain from the test case URI exactly as getTestCaseFromUri does,
        // so the same path shape is required.
        String testId = Utils.getLastPathSegment(testCaseURI);
        int index = testCaseURI.lastIndexOf("/testCases");
        String striped = testCaseURI.substring(0, index);
        String projectName = Utils.getLastPathSegment(striped);
        index = striped.lastIndexOf("/projects");
        striped = striped.substring(0, index);
        String domainName = Utils.getLastPathSegment(striped);
        
        // Carries only URI, title and id; that is all the backlink call receives about the test
        // case.
        TestCase dummyTest = new TestCase(new URI(testCaseURI));
        dummyTest.setTitle(title);
        dummyTest.setIdentifier(testId);

        // The remote requirement is read so that the link can be labelled id: title.
        Requirement req = rmClientManager.getRequirement(rmURL);
        
        HPLinks links = new HPLinks();
        HPLink link = new HPLink();
        link.setLabel(getLinkLabel(req));
        link.setResource(rmURL);
        link.setType("validatesRequirement");
        links.getLinks().add(link);

        ProjectContext context = getCaseProjectContext(domainName, projectName);
        // The local link is written before the remote backlink, so a failure in the backlink
        // leaves the local link in place.
        createRequirementsLinks(context, testId, links.getLinks());

        rmClientManager.createValidatedByBacklink(rmURL, dummyTest);
    }

	/**
	 * Build a manual test entity with the default fields and the fields marked for creation in the mapping.
	 * @param mapping The test case mapping.
	 * @return The test entity.
	 */
	private HPEntity createDefaultTest(Mapping mapping) {
		// Builds an empty manual test entity. name, description and parent-id are always present,
		// subtype-id is fixed to MANUAL, and each other create-marked mapping property gets an
		// empty field. defaultFields prevents a second field with a fixed name, so createTestCase
		// finds each name once.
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

	/**
	 * Requirement counterpart: name, a description field named by version (description on V11_5,
	 * req-comment otherwise), parent-id, and an empty field for each create-marked property. There
	 * is no skip set here, so a create-marked mapping for one of the fixed names adds another
	 * field of that name.
	 */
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
	
	/**
	 * Creates a test folder and turns the returned server URL into a REST test plan URL by keeping
	 * the text after the last slash, so .../1005 gives id 1005.
	 */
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
	
	/**
	 * Same last-segment extraction for requirement folders, giving a requirementCollections URL.
	 */
	public String createRequirementFolder(ProjectContext context, String parentId, String folderName, String description) throws RESTException {
		String requirementFolderURL = manager.createRequirementFolder(context, parentId, folderName, description);
		String lastPart = requirementFolderURL.substring(requirementFolderURL.lastIndexOf('/') + 1);
		return getRequirementsCollectionURL(context, lastPart);
	}

	/**
	 * Resolves domain and project names to the server's casing, so d and D reach the same context.
	 * An unknown name answers 404 with a plain-text message naming it.
	 */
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
		return new ProjectContext(casedDomain, casedProject);
	}
	
	/**
	 * A domain that fails to convert is logged and left out.
	 */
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
	
	/**
	 * A project that fails to convert is logged with its domain and name and skipped.
	 */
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

	/**
	 * Every REST URL comes from UriUtils.restURI with the context and the segments appended in
	 * order; getUri only converts the result to text.
	 */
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
		// The project URI is the context URI with no extra segments, and the project name serves
		// as both identifier and title.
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
	
	/**
	 * Minimal fixed mapping for test folders: identifier, title, description, parent id and last
	 * modified. It is also the fallback for test sets, whose converter reads identifier, title,
	 * description and modified.
	 */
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
	
	/**
	 * Fixed mapping for test instances. toTestExecutionRecord reads its testOrder, status,
	 * contributor and actualTester entries, each guarded in case a mapping lacks it.
	 */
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

	/**
	 * Fixed run mapping. toTestResult requires the identifier, title and modified entries and
	 * treats status and owner as optional.
	 */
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

	/**
	 * Run steps share the TestResult resource type with runs but map their own fields: expected,
	 * actual, step order, description and parent id, all of which toRunStep reads.
	 */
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
	

	
	/**
	 * The project URL is the context's REST URI with no segments.
	 */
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
		// Nested form used by toRunStep, for example testRuns/12/runSteps/3 for step 3 of run 12.
		return getUri(context, "testRuns", parentId, "runSteps", id);
	}

	/**
	 * Get the URL of a run step.
	 * @param context The project context.
	 * @param id The run step id.
	 * @return The URL.
	 */
	public String getRunStepURL(ProjectContext context, String id) {
		// Flat form used for defect links, whose endpoints give the step id but not its run.
		return getUri(context, "runSteps", id);
	}

	/**
	 * Resolves the test case mapping on every call; callers that already hold one use the
	 * five-argument form.
	 */
	private TestCase toTestCase(ProjectContext context, HPEntity entity, HPLinks links, 
			boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		Mapping mapping = getTestCaseMapping(context);
		return toTestCase(context, entity, links, mapping, includeInternalLinks);
	}
	
	/**
	 * 
	 * OSLC Resource conversion
	 * 
	 */
	
	public TestCase toTestCase(ProjectContext context, HPEntity entity, HPLinks links, Mapping mapping, boolean includeInternalLinks)
			throws URISyntaxException, IOException, RESTException {
		
		// Converts a test entity. Mapped core properties are read first and their property URIs
		// recorded in defaultMapped. Links are then copied by type, internal links are queried on
		// demand, and each remaining mapped property becomes an extended property. A few
		// fixed-name fields are copied last when non-empty.
		HPFields fields = entity.getFields();
	    
		HPField field;
		
		String id;
		Set<String> defaultMapped = new HashSet<String>();

	    // The identifier, title, description and parent mappings are required; a stored mapping
	    // lacking one throws here, and list callers skip the test.
	    PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
	    String idField = idMapping.getFieldType();
	    field = fields.getFieldByName(idField);
	    id = field.getValue();
	    defaultMapped.add("http://purl.org/dc/terms/identifier");
		
		// create test case object
		String url = getTestCaseURL(context, id);
		TestCase testCase = new TestCase(new URI(url));
		testCase.setIdentifier(id);
		testCase.addServiceProvider(new URI(getQMServiceProviderURL(context)));
	
		// get test case's name
		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
	    String titleFieldName = titleMapping.getFieldType();
		HPField titleField = fields.getFieldByName(titleFieldName);
		if (titleField != null){
			String title = titleField.getValue();
			testCase.setTitle(title);
		}
		defaultMapped.add("http://purl.org/dc/terms/title");
	
		// get test case's description
		PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
	    String descriptionFieldName = descriptionMapping.getFieldType();
	    HPField descriptionField = fields.getFieldByName(descriptionFieldName);
	    if (descriptionField != null) {
	    		String description = descriptionField.getValue();
	    		// An empty description is not stored, but the property still counts as mapped, so
	    		// it is not exported again as an extended property.
	    		if (!Utils.isEmpty(description)) {
	    			String scrubbedDescription = Utils.cleanHtml(description, true);
	    			testCase.setDescription(scrubbedDescription);
	    		}
	    		defaultMapped.add("http://purl.org/dc/terms/description");
	    }
		
		// get test case's parent id, and determine its associated test plan URI
	    PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
	    String parentFieldName = parentMapping.getFieldType();
	    HPField parentField = fields.getFieldByName(parentFieldName);
	    if (parentField != null) {
	    		String parentId = parentField.getValue();
	    		if (!Utils.isEmpty(parentId)){
					testCase.setParentId(parentId);
					
					// The parent folder becomes the test plan link, the testPlans/3 URL for parent
					// 3.
					String parentURL = getTestPlanURL(context, parentId);
					URI parentURI = new URI(parentURL);
					testCase.setTestPlan(parentURI);
				}
	    		defaultMapped.add("https://jazz.net/ns/hpqm#parentId");
	    }
	
		// get test case's owner
	    PropertyMapping contributorMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
	    if (contributorMapping != null) {
	    		String contributorName = contributorMapping.getFieldType();
	    		HPField contributorField = fields.getFieldByName(contributorName);
	    		if (contributorField != null) {
	    			Person owner = toPerson(context, contributorField);
	    			if (owner != null) {
	    				testCase.getContributors().add(owner);
	    			}
	    		}
	    }
	    // Contributor, created and modified are marked as mapped even when the mapping lacks them,
	    // so they never appear among the extended properties.
	    defaultMapped.add("http://purl.org/dc/terms/contributor");
	
	    // get test case's created timestamp
	    PropertyMapping createdMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/created");
	    if (createdMapping != null) {
	    		String createdFieldName = createdMapping.getFieldType();
	    		HPField createdField = fields.getFieldByName(createdFieldName);
	    		if (createdField != null) {
					String createdString = createdField.getValue();
					if (!Utils.isEmpty(createdString)){
						try {
						// Created and modified go through parseHPQCDate, which accepts date-only
						// values, unlike the long-format-only parse in toTestResult.
						Date createdDate = parseHPQCDate(createdString);
						testCase.setCreated(createdDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, createdString, id, "Test Case", createdField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/created");
	    
	    // get test case's last modified timestamp
	    PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
	    if (lastModifiedMapping != null) {
	    		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
	    		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
	    		if (lastModifiedField != null) {
		    		String modifiedString = lastModifiedField.getValue();
		    		if (!Utils.isEmpty(modifiedString)){
						try {
							Date modifiedDate = parseHPQCDate(modifiedString);
							testCase.setModified(modifiedDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Test Case", lastModifiedField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/modified");
	    
		// get remaining links
		if (links != null) {
			for (HPLink link : links.getLinks()) {
				URI target = new URI(link.getResource());
				// Only three link types are copied; any other type stored on the test is not
				// exposed.
				if ("validatesRequirement".equals(link.getType())) { 
					testCase.getValidatesRequirements().add(new Link(target, link.getLabel()));
				} else if ("testsChangeRequest".equals(link.getType())) {
					testCase.getTestsChangeRequest().add(new Link(target, link.getLabel()));
				} else if ("relatedChangeRequest".equals(link.getType())) {
					testCase.getRelatedChangeRequest().add(new Link(target, link.getLabel()));
				} // other link types are ignored
			}
		}
		
		if (includeInternalLinks) {
			// Get the requirements validated by the test case
			List<Requirement> requirements = getReqCoverageForTestCase(context, id);
			// Covered requirements go into the same validatesRequirements list as the stored
			// links, each labelled id: title.
			if (requirements != null){
				for (Requirement qmResource : requirements) {
					URI link = qmResource.getAbout();
					String label = qmResource.getIdentifier() + ": " + qmResource.getTitle();
					testCase.getValidatesRequirements().add(new Link(link, label));
				}
			}
			// Get the related change requests
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "test");
			// Defects come through getHPLinkedDefectsForResource with type test, so on servers
			// other than V11_5 only defects linked directly to this test remain.
			if (defects != null){
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					testCase.getRelatedChangeRequest().add(new Link(link, label));
				}
			}
		}
		
		for (PropertyMapping property : mapping.getPropertyMappings()) {
			if (!defaultMapped.contains(property.getPropertyType().toString())) {
				// Each unmapped property is exported under the hpqm namespace with the field name
				// as local part and oslc_hpqm as prefix, so field user-01 becomes
				// oslc_hpqm:user-01. Null values are skipped; empty strings are kept.
				QName propertyQName = new QName("https://jazz.net/ns/hpqm#", property.getFieldType(), "oslc_hpqm");
				HPField next = entity.getField(property.getFieldType());
				if (next != null && next.getValue() != null) {
					testCase.getExtendedProperties().put(propertyQName, next.getValue());
				}
			}
		}
		
		// dev-comments, subtype-id and status are read by fixed name, independent of the mapping.
		field = fields.getFieldByName("dev-comments");
		if (field != null && !"".equals(field.getValue())) {
			testCase.setComments(field.getValue());
		}

		field = fields.getFieldByName("subtype-id");
		if (field != null && !"".equals(field.getValue())) {
			testCase.setSubtypeID(field.getValue());
		}

		field = fields.getFieldByName("status");
		if (field != null && !"".equals(field.getValue())) {
			testCase.setStatus(field.getValue());
		}

		return testCase;
	}

	/**
	 * Converts a requirement along the lines of toTestCase. Differences: an RM service provider, a
	 * requirement collection as parent, readable type names from types, and two field links read
	 * from the project's requirement field definitions. Those definitions are fetched once for
	 * every requirement converted.
	 */
	public Requirement toRequirement(ProjectContext context, HPEntity entity, HPLinks links, Mapping mapping, HPTypes types, boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		
		HPFields fields = entity.getFields();
	    
		HPField field;
		
		String id;
		Set<String> defaultMapped = new HashSet<String>();

	    PropertyMapping idMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/identifier");
	    String idField = idMapping.getFieldType();
	    field = fields.getFieldByName(idField);
	    id = field.getValue();
	    defaultMapped.add("http://purl.org/dc/terms/identifier");
		
		String url = getRequirementURL(context, id);
		Requirement requirement = new Requirement(new URI(url));
		requirement.setIdentifier(id);
		// Requirements are listed under the RM service provider, while tests, runs and instances
		// use the QM one.
		requirement.addServiceProvider(new URI(getRMServiceProviderURL(context)));

		PropertyMapping titleMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/title");
	    String titleFieldName = titleMapping.getFieldType();
	    HPField titleField = fields.getFieldByName(titleFieldName);
	    if (titleField != null) {
	    		String title = titleField.getValue();	
	    		requirement.setTitle(title);
	    }

	    defaultMapped.add("http://purl.org/dc/terms/title");
		
	    PropertyMapping descriptionMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/description");
	    String descriptionFieldName = descriptionMapping.getFieldType();
	    HPField descriptionField = fields.getFieldByName(descriptionFieldName);
	    if (descriptionField != null) {
	    		String description = descriptionField.getValue();
	    		if (!Utils.isEmpty(description)) {
	    			String scrubbedDescription = Utils.cleanHtml(description, true);
	    			requirement.setDescription(scrubbedDescription);
	    		}
	    		defaultMapped.add("http://purl.org/dc/terms/description");
	    }
		
	    PropertyMapping parentMapping = mapping.getPropertyMapping("https://jazz.net/ns/hpqm#parentId");
	    String parentFieldName = parentMapping.getFieldType();
	    HPField parentField = fields.getFieldByName(parentFieldName);
	    if (parentField != null) {
	    		String parentId = parentField.getValue();
	    		if (!Utils.isEmpty(parentId)) {
					// The parent becomes a requirementCollections URL as well as a parent id.
					String parentURL = getRequirementsCollectionURL(context, parentId);
					URI parentURI = new URI(parentURL);
					requirement.setParent(parentURI);
					requirement.setParentId(parentId);
	    		}
	    		defaultMapped.add("https://jazz.net/ns/hpqm#parentId");
	    }

	    PropertyMapping contributorMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/contributor");
	    if (contributorMapping != null) {
	    		String contributorName = contributorMapping.getFieldType();
	    		HPField contributorField = fields.getFieldByName(contributorName);
	    		if (contributorField != null) {
	    			Person owner = toPerson(context, contributorField);
	    			if (owner != null) {
	    				requirement.getContributors().add(owner);
	    			}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/contributor");
	    
	    PropertyMapping createdMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/created");
	    if (createdMapping != null) {
	    		String createdFieldName = createdMapping.getFieldType();
	    		HPField createdField = fields.getFieldByName(createdFieldName);
	    		if (createdField != null) {
					String createdString = createdField.getValue();
					if (!Utils.isEmpty(createdString)){
						try {
						Date createdDate = parseHPQCDate(createdString);
						requirement.setCreated(createdDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, createdString, id, "Requirement", createdField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/created");
	    
	    PropertyMapping lastModifiedMapping = mapping.getPropertyMapping("http://purl.org/dc/terms/modified");
	    if (lastModifiedMapping != null) {
	    		String lastModifiedFieldName = lastModifiedMapping.getFieldType();
	    		HPField lastModifiedField = fields.getFieldByName(lastModifiedFieldName);
	    		if (lastModifiedField != null) {
		    		String modifiedString = lastModifiedField.getValue();
		    		if (!Utils.isEmpty(modifiedString)){
						try {
							Date modifiedDate = parseHPQCDate(modifiedString);
							requirement.setModified(modifiedDate);
						} catch(ParseException e){
							String message = MessageFormat.format(Messages.getString("HPQCOSLCManager.FailedToParseDate"), context, modifiedString, id, "Requirement", lastModifiedField.getName());
							LOGGER.error(message);
						}
					}
	    		}
	    }
	    defaultMapped.add("http://purl.org/dc/terms/modified");

	    // Prefer the "comments" field and fall back to "dev-comments".
		field = fields.getFieldByName("comments");
		if (field != null && !"".equals(field.getValue())) {
	    		requirement.setComments(field.getValue());
	    } else {
			field = fields.getFieldByName("dev-comments");
			if (field != null && !"".equals(field.getValue())) {
				requirement.setComments(field.getValue());
			}
		}
		
		field = fields.getFieldByName("status");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setStatus(field.getValue());
		}
		
		// When types is null the readable name stays unset, while the type id is still recorded.
		// If several definitions share the id, the last one wins, since the loop does not stop at
		// a match.
		field = fields.getFieldByName("type-id");
		if (field != null && !"".equals(field.getValue())) {
			String typeId = field.getValue();
			
			// Import human-readable type value as well...
			if (types != null) {
				for (HPTypeDefinition typeDefinition : types.getTypeDefinitions()) {
					if (typeId.equals(typeDefinition.getId())) {
						requirement.setType(typeDefinition.getName());
					}
				}
			}
			
			requirement.setTypeId(typeId);
		}
		
		field = fields.getFieldByName("req-priority");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setPriority(field.getValue());
		}
		
		field = fields.getFieldByName("req-rich-content");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setRichContent(field.getValue());
		}
		
		field = fields.getFieldByName("target-rel");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setTargetRel(field.getValue());
		}
		
		field = fields.getFieldByName("target-rcyc");
		if (field != null && !"".equals(field.getValue())) {
			requirement.setTargetCycle(field.getValue());
		}
		
	    for (PropertyMapping property : mapping.getPropertyMappings()) {
	    		if (!defaultMapped.contains(property.getPropertyType().toString())) {
	    			QName propertyQName = new QName("https://jazz.net/ns/hpqm#", property.getFieldType(), "oslc_hpqm");
	    			HPField next = entity.getField(property.getFieldType());
	    			if (next != null && next.getValue() != null){
	    				requirement.getExtendedProperties().put(propertyQName, next.getValue());
	    			}
	    		}
	    }
	        
		// Fields labelled RRC URI or RRC ID are read back as field links, the counterpart of what
		// createRequirement writes from RequirementFieldLinks; the physical name comes from the
		// definition.
		HPCustomization cust = manager.getRequirementFields(context);
		List<HPFieldDefinition> fieldDefs = cust.getFields();
		for (HPFieldDefinition fieldDef : fieldDefs) {
			if (fieldDef.getLabel()!= null && (fieldDef.getLabel().equals("RRC URI") || fieldDef.getLabel().equals("RRC ID"))) {
				field = fields.getFieldByName(fieldDef.getName());
				requirement.addFieldLink(new RequirementFieldLink(fieldDef.getName(), fieldDef.getLabel(), field.getValue()));
			}
		}
		
		if (includeInternalLinks) {
			// get the test cases validated by the requirement
			List<TestCase> testCases = getTestCoverageForRequirement(context, id);
			// Coverage comes back null on servers other than V11_5, which leaves validatedBy
			// empty.
			if (testCases != null) {
				for (TestCase tc : testCases) {
					URI link = tc.getAbout();
					String label = tc.getIdentifier() + ": " + tc.getTitle();
					requirement.getValidatedBy().add(new Link(link, label));
				}
			}
			// get the defects affecting the requirement
			List<ChangeRequest> defects = getHPLinkedDefectsForResource(context, id, "requirement");
			if (defects != null) {
				for (ChangeRequest cmResource : defects) {
					URI link = cmResource.getAbout();
					String label = cmResource.getIdentifier() + ": " + cmResource.getTitle();
					requirement.getAffectedBy().add(new Link(link, label));
				}
			}
		}
		
		return requirement;
	}

	/**
	 * Converts each entity with its OSLC links loaded when it has a URL. Requirement types are
	 * fetched inside the loop, once per entity. A failure there skips that requirement, whereas
	 * toRequirementList only drops its type name.
	 */
	protected List<Requirement> toRequirements(ProjectContext context, HPEntities entities) throws URISyntaxException, IOException, RESTException {
		List<Requirement> reqs = new ArrayList<>();
		Mapping mapping = getRequirementMapping(context);
		for (HPEntity entity : entities.getEntities()) {
			try {
				HPLinks links = new HPLinks();
				if (entity.getUrl() != null){
					links = manager.getOSLCLinks(entity);
				}				
				HPTypes types = manager.getRequirementTypes(context);
				Requirement req = toRequirement(context, entity, links, mapping, types, false);
				reqs.add(req);
			} catch (Exception e) {
				// log and skip entities that cannot be converted
				 LOGGER.error(MessageFormat.format(Messages.getString("Common.FailedToGetEntityWithURL"), entity.getUrl()), e);
			}
		}
		return reqs;
	}
	
	/**
	 * Adds link properties to the mapped conversion in two passes: stored OSLC links by type, then
	 * the server's defect links. Each defect link becomes a REST URL chosen by the second
	 * endpoint's type. The defect-link read happens on every call of this overload.
	 */
	public ChangeRequest toChangeRequest(ProjectContext context, HPEntity entity, Mapping mapping, HPLinks links) throws URISyntaxException, IOException, RESTException {

		// we call toChangeRequest without links, and then add the links ourselves if they exist
		ChangeRequest changeRequest = toChangeRequest(context, entity, mapping);
		
		if (links != null) {
			for (HPLink link : links.getLinks()) {
				if ("relatedChangeRequest".equals(link.getType())) {
					URI target = new URI(link.getResource());
					changeRequest.addRelatedChangeRequest(new Link(target, link.getLabel()));
				} else if ("tracksChangeSet".equals(link.getType())) {
					URI target = new URI(link.getResource());
					changeRequest.addTracksChangeSet(new Link(target, link.getLabel()));
				} else if ("affectsPlanItem".equals(link.getType())) {
					URI target = new URI(link.getResource());
					changeRequest.addAffectsPlanItem(new Link(target, link.getLabel()));
				} // ignore anything unknown
			}
		}
		HPDefectLinks defectLinks = getHPDefectLinks(context, changeRequest.getIdentifier());
		if (defectLinks!=null){
			for (HPDefectLink link : defectLinks.getDefectLinks()) {
				// Labels use the endpoint id and name, such as 12: Login for test 12 named Login.
				// Type names compare case-insensitively, and run steps use the flat runSteps URL
				// because only the step id is known.
				String secondEndpointId = Integer.toString(link.getSecondEndPointId());
				String secondEndpointLabel = secondEndpointId + ": " + link.getSecondEndPointName();
				if (link.getSecondEndPointType().equalsIgnoreCase("test")){
					changeRequest.addRelatedTestCase(new Link(new URI(getTestCaseURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("test-set")){
					changeRequest.addRelatedTestSet(new Link(new URI(getTestSetURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("test-instance")){
					changeRequest.addRelatedTestExecutionRecord(new Link(new URI(getTestInstanceURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("run")){
					changeRequest.addAffectsTestResult(new Link(new URI(getTestRunURL(context, secondEndpointId)), secondEndpointLabel));				
				} else if (link.getSecondEndPointType().equalsIgnoreCase("run-step")){
					changeRequest.addAffectsRunStep(new Link(new URI(getRunStepURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("defect")){
					changeRequest.addRelatedChangeRequest(new Link(new URI(getDefectURL(context, secondEndpointId)), secondEndpointLabel));
				} else if (link.getSecondEndPointType().equalsIgnoreCase("requirement")){
					changeRequest.addAffectsRequirement(new Link(new URI(getRequirementURL(context, secondEndpointId)), secondEndpointLabel));
				} else {
					// Unknown endpoint types are logged and skipped rather than failing the
					// conversion.
					LOGGER.warn("unsupported second endpoint type " + link.getSecondEndPointType() + " on defect " + changeRequest.getIdentifier());
				}
			}
		}
		return changeRequest;
	}

	

	

	/**
	 * Raw defect links, whose second endpoint describes the linked entity by id, type and name.
	 */
	public HPDefectLinks getHPDefectLinks(ProjectContext context, String id) throws RESTException, UnsupportedEncodingException
	{
		return this.manager.getDefectLinks(context, id);
	}
	

	
	/**
	 * Maps defect fields to a ChangeRequest. Id, title, description, dates, contributor and
	 * creator come through the mapping; status sets several boolean flags; severity and priority
	 * follow. Every other mapped property becomes an extended property, and the URIs handled
	 * explicitly go into defaultMapped so the final loop skips them.
	 */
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

		// Defects are listed under the CM service provider.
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

		// The close date is parsed by parseHPQCDate, like created and modified.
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

		// The status mapping is looked up by the plain key status, which is the property URI
		// createDefaultChangeRequestMapping gives it. A stored mapping that uses another URI for
		// status sets no flags.
		PropertyMapping statusMapping = mapping.getPropertyMapping("status");
		if (statusMapping != null)
		{
			String statusFieldName = statusMapping.getFieldType();
			HPField statusField = fields.getFieldByName(statusFieldName);
			if (statusField != null)
			{

				String status = statusField.getValue();

				defect.setStatus(status);

				// Flags derive from the exact status text: Closed sets verified and closed; Open
				// or Reopen sets in progress; Fixed sets fixed; approved and reviewed are always
				// false. So Reopen gives in progress true, closed false and fixed false, and New
				// leaves every flag false.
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
		// The status mapping's URI is not added to defaultMapped, so the final loop also exports
		// the status field as an extended property named status.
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
			
			// Unmapped fields that are missing from the entity or hold null are skipped; an empty
			// string is still exported.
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
	
	/**
	 * Lookup order: first the stored mapping at the URL MappingManager derives from baseURL,
	 * context and the requirement kind, where a read failure is only logged. Then the
	 * session-cached default, and finally a default built from the server's requirement field
	 * customization.
	 */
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

	/**
	 * Same order for test cases: stored mapping, then session cache, then a default built from the
	 * test fields and lists.
	 */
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
	
	/**
	 * Defect mappings skip the session cache, so without a stored mapping a default is rebuilt
	 * from the server's defect fields on every call.
	 */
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
	
	/**
	 * Tries yyyy-MM-dd HH:mm:ss first and falls back to yyyy-MM-dd. Parsing ignores text after the
	 * matched pattern, so a value with hours and minutes but no seconds fails the long format and
	 * is read as that date at midnight. Formats are created per call, which keeps concurrent calls
	 * from sharing a SimpleDateFormat; that class is not thread-safe.
	 */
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
	
	/**
	 * Builds a Person from a user-name field without a server lookup: the URI is the context's
	 * users segment plus the name, and the name is the raw value. A null field or an empty value
	 * gives null.
	 */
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
	
	/**
	 * Builds a full Person from a server user. The name becomes identifier and nickname, and full
	 * name, email and phone are copied when non-empty. The mbox URI URL-encodes the address, so
	 * user@host becomes mailto:user%40host; if that fails, a warning is logged and the plain email
	 * is still set.
	 */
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
	
	/**
	 * Uses the session-cached default if present, else a freshly built mapping, which this method
	 * does not store in the session.
	 */
	private Mapping getDefaultTestCaseMapping(ProjectContext context, String mappingURL) throws URISyntaxException, RESTException
	{
		Mapping mapping = getCachedMapping(context, "com.ibm.oslc.qm.adapter.hpqc.testCaseMapping");
		if (mapping == null)
		{
			mapping = createDefaultTestCaseMapping(context, mappingURL);
		}
		return mapping;
	}
	
	/**
	 * Requirement counterpart of getDefaultTestCaseMapping, under the requirement session key.
	 */
	private Mapping getDefaultRequirementMapping(ProjectContext context, String mappingURL) throws URISyntaxException, RESTException
	{
		Mapping mapping = getCachedMapping(context, "com.ibm.oslc.qm.adapter.hpqc.requirementMapping");

		if (mapping == null)
		{
			mapping = createDefaultRequirementMapping(context, mappingURL);
		}

		return mapping;
	}
	


	/**
	 * Reads a mapping from the HTTP session under key.domain.project, for example the test case
	 * key followed by .D.P. Returns null when the disable property equals true in any case, when
	 * there is no request, or when nothing is stored. Any other property value leaves caching on,
	 * and this method only reads the attribute.
	 */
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
		// The servlet API's getSession() creates a session when the request has none.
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
	
	/**
	 * Builds a test case mapping from the server in two reads, fields and lists. There are seven
	 * fixed properties: identifier, name, description, parent folder, owner, last modified and
	 * creation time. Each remaining customization field then gets a property in the hpqm
	 * namespace, and required fields are marked for create with a default from
	 * setRequiredPropertyValues.
	 */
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
		// Unlike in the converters, this set holds field names, since it is compared with field
		// definition names.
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
			// For field user-01 the property URI is the hpqm namespace followed by user-01, and
			// its title is the field's label.
			URI propertyURI = new URI("https://jazz.net/ns/hpqm#" + fieldDefinition.getName());
			property.setPropertyType(propertyURI);
			property.setFieldType(fieldDefinition.getName());
			property.setTitle(fieldDefinition.getLabel());
			
			// Required is compared with the text true exactly; the fallback value is the
			// configured generated-test default.
			if ("true".equals(fieldDefinition.getRequired()))
			{
				setRequiredPropertyValues(listDefinitions, fieldDefinition, property, getGeneratedTestDefaultFieldValue());
			}
			
			mapping.getPropertyMappings().add(property);
		}

		return mapping;
	}
	
	/**
	 * System property override, defaulting to Generated Test Case; protected so that subclasses
	 * can change it.
	 */
	protected String getGeneratedTestDefaultFieldValue()
	{
		return System.getProperty("com.ibm.oslc.qm.adapter.hpqc.reconcile.test.defaultValue", 
				"Generated Test Case");
	}

	/**
	 * Same for requirements, defaulting to Generated Requirement.
	 */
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
		// Every required field is shown on create. Verified non-string fields need a list value:
		// user lists default to the session user, other lists to the first item of the list whose
		// id matches the field's list id. A null list id, an empty list or no matching list leaves
		// no default, the first two with a warning. All other fields get defaultValue, for example
		// Generated Test Case.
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
					
					// Every list with a matching id is visited, so if several match, the last
					// non-empty one sets the default.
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

    /**
     * Requirement counterpart of createDefaultTestCaseMapping. The description property maps to
     * description on V11_5 and to req-comment otherwise, matching createDefaultRequirement. A
     * required type-id is marked for create with default 0 instead of going through
     * setRequiredPropertyValues.
     */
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

    /**
     * Defect default mapping: ten fixed properties, close date, status, severity and priority
     * among them, then one property per remaining defect field. Required extra fields are marked
     * for create with Generated Defect, without the list handling used for tests and requirements.
     */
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
        // Status uses the relative URI status rather than a namespaced one; toChangeRequest looks
        // the mapping up by that same key.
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

    /**
     * Converts a test set through its mapping: identifier, title, description and last modified,
     * with no service provider added. includeInternalLinks adds linked defects, which on servers
     * other than V11_5 are limited to direct links.
     */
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
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Only the long format is accepted here, as in toTestResult.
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

    /**
     * Conversion failures are logged and skipped, so the list can be shorter than the entity page.
     */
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

    /**
     * Converts a test instance. The title starts as Test Instance followed by the id, for example
     * Test Instance 7, and the fill methods later replace it. Beyond the mapped id and modified
     * date, it reads test-id (required), instance number, order, status, owner, actual tester,
     * execution date, cycle, subtype, test set and configuration.
     */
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
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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

        // test-id is dereferenced directly, so an instance without it fails conversion. The test
        // case link is created without a label; the fill methods add it later.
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

        // Date and time are joined as for runs, but a time holding the literal text null counts as
        // absent, and the date alone is parsed.
        HPField executionDate = fields.getFieldByName("exec-date");
        if (executionDate != null && !"".equals(executionDate.getValue())) {
            // Combine the date and time fields to get the execution date and time
            String dateString = executionDate.getValue();
            HPField executionTime = fields.getFieldByName("exec-time");
            if (executionTime != null && !"".equals(executionTime.getValue()) && !"null".equals(executionTime.getValue()))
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
            // The cycle is taken from the field's reference value, not from its plain value.
            ter.setCycle(cycle.getReferenceValue());
        }

        HPField type = fields.getFieldByName("subtype-id");
        if (type != null && type.getValue() != null && !"".equals(type)) {
            String subTypeID = type.getValue();
            // Same last-dot rule as for runs, so x.y.z gives z.
            ter.setSubType(subTypeID.substring(subTypeID.lastIndexOf(".") + 1));
        }

        HPField cycleIdField = fields.getFieldByName("cycle-id");
        if (cycleIdField != null && !"".equals(cycleIdField)) {
            String cycleId = cycleIdField.getValue();
            // cycle-id is the test set id and drives the test set link that fillInTestSetTitle
            // labels.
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

	/**
	 * Without a stored test set mapping, the test plan default is used. Its identifier, title,
	 * description and modified entries name the same fields that toTestSet reads.
	 */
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

	/**
	 * Unlike the other mapping getters, a PersistenceException propagates here. toRunStep declares
	 * it, and its callers catch it in their general handlers.
	 */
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

	/**
	 * Resolves the requirement mapping on every call; list helpers pass in the mapping they
	 * already hold.
	 */
	private RequirementCollection toRequirementCollection(ProjectContext context, HPEntity entity,
			boolean includeInternalLinks) throws URISyntaxException, IOException, RESTException {
		Mapping mapping = getRequirementMapping(context);
		return toRequirementCollection(context, entity, mapping, includeInternalLinks);
	}

	/**
	 * Converts a requirement folder with the requirement mapping: id, title, description, parent
	 * id and last modified. The parent is kept as an id only, with no parent URI. Linked defects
	 * are added as affected-by links when requested.
	 */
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
				DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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

	/**
	 * Converts a test folder: the test plan mapping supplies id, title, description, parent and
	 * modified. The parent is kept as both an id and a testPlans URL, and the date parse accepts
	 * only the long format.
	 */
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
				DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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

	/**
	 * Tries the stored mapping first; a persistence error is logged and treated as none, giving
	 * the fixed test plan default.
	 */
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
		// Converts every requirement through toRequirements, which reads links and types per
		// entity.
		HPEntities entities = manager.getAllRequirements(context);
		return toRequirements(context, entities);
	}

	public HPEntities getAllRequirementEntities(ProjectContext context) throws RESTException, URISyntaxException,
			IOException {
		// The entity-level getters return raw server entities, selected by the types list of the
		// manager's enum constant, without conversion.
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

	/**
	 * Every test, converted with its OSLC links by toTestCases.
	 */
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

	/**
	 * Folders are fetched as raw entities and converted without links.
	 */
	public List<TestPlan> getAllTestPlans(ProjectContext context) throws RESTException, URISyntaxException, IOException {
		HPEntities entities = manager.getAllEntities(context, HPQCManager.Type.TEST_PLANS.types);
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

	/**
	 * The step's parent run is found first, by querying which run contains the step. The step is
	 * then fetched by its id and parent id, without internal links.
	 */
	public RunStep getRunStep(ProjectContext pContext, String id) throws RESTException, JAXBException,
			URISyntaxException, IOException {
		TestResult parent = getTestRunForRunStep(pContext, id);
		return getRunStep(pContext, id, parent.getIdentifier(), false);
	}

	public TestResult getTestRunForRunStep(ProjectContext pContext, String id) throws RESTException, URISyntaxException,
			IOException {
		// For step 3 the query is run-step.id[3] with 1 as the last argument. The first run
		// returned is taken, and an empty result answers 404.
		String runContainingStepQuery = "run-step.id[" + id + "]";
		HPEntities testRuns = manager.query(pContext, runContainingStepQuery, HPQCManager.Type.TEST_RUNS, 1);
		if (testRuns.getEntities().size() == 0) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		HPEntity testRun = testRuns.getEntities().get(0);

		return toTestResult(pContext, testRun, false);
	}

	/**
	 * Fetch errors propagate; conversion errors are logged and give null.
	 */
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

	/**
	 * Converts a run step. The parent id is required because the URL nests the step under its run,
	 * for step 3 of run 12 testRuns/12/runSteps/3; test-id is required too. Expected, actual and
	 * description are HTML-cleaned, and execution date and time are joined as for test instances.
	 */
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

		// The step links back to its run with an unlabelled link.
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
			// Defects linked to the step come from getHPLinkedDefectsForResource with type
			// run-step.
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
