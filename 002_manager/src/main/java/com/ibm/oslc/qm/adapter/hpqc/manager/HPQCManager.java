package com.ibm.oslc.qm.adapter.hpqc.manager;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomain;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomains;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLists;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProject;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProjects;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPUser;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPUsers;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.common.http.HttpStatus;

public class HPQCManager implements IHPConstants {
    public enum Type {
        REQUIREMENTS("requirements"), TEST_PLANS("test-folders"), TEST_CASES("tests"), TEST_SETS("test-sets"), TEST_INSTANCES("test-instances"), TEST_RUNS(
                "runs"), DEFECTS("defects");
        public final String type;
        public final String types;

        Type(String types) {
            this.types = types;
            this.type = types.replaceAll("s$", "");
        }
    }

    private static final Type[] LOCK_TYPES = { Type.DEFECTS, Type.REQUIREMENTS, Type.TEST_CASES };
    private static final Type[] VERSION_CONTROL_TYPES = { Type.REQUIREMENTS, Type.TEST_CASES };

    private static final int HP_FIELD_NAME_MAX_LENGTH = 255;

    private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

    private static String REQUIREMENTS_FOLDER_NAME = "Rational Requirements Composer";

    private static String baseURL;

    private final Map<String, String> domainNames = new HashMap<String, String>();
    private final Map<String, Map<String, String>> projectNames = new HashMap<String, Map<String, String>>();
    private HPQCSession session;
    private HPQCClient userClient;
    private static HPServerProperties serverProperties;
    private static Object serverPropertiesLock = new Object();

    private boolean useCachedFieldCollections = true;
    private HPCustomization requirementFieldsCollection;
    private HPLists requirementLists;
    private HPCustomization testFieldsCollection;
    private HPLists testLists;
    private HPCustomization defectFieldsCollection;

    private boolean useCachedDomains;
    private HPDomains myDomains;
    private Map<String, String> folderNameCache;
    private JAXBContext jaxbContext;
    private final static int DEFAULT_PAGE_SIZE = 25;

    private final static String QC_SERVER_VERSION_SYSTEM_PROPERTY = "com.ibm.oslc.qm.adapter.hpqc.server.version"; //$NON-NLS-1$
    private final static String SERVER_VERSION_11_PROPERTY_VALUE = "11"; //$NON-NLS-1$
    private final static String USE_DYNAMIC_AUTH_POINT = "com.ibm.oslc.qm.adapter.hpqc.dynamic_auth_point"; //$NON-NLS-1$

    public HPQCManager(HPQCSession session) {
        this.session = session;
        userClient = session.getClient();
        detectHPServerVersion();
        if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_0)) {
            // Reuse the domains cached on the session, or load them now
            myDomains = session.getDomains();
            if (myDomains == null) {
                try {
                    initializeDomainList();
                } catch (JAXBException e) {
                    LOGGER.error(e);
                    useCachedDomains = false;
                }
            } else {
                useCachedDomains = true;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("detected server: " + serverProperties.getProductName() + ", " + serverProperties.getVersion()); //$NON-NLS-1$
        }
    }

    public static void setBaseURL(String theBaseURL) {
        synchronized (serverPropertiesLock) {
            baseURL = theBaseURL;
            serverProperties = null;

        }
    }

    public static String getBaseURL() {
        return baseURL;
    }

    public static HPQCSession authenticate(String user, String password) throws RESTException {

        String authPoint = getAuthPoint();
        return authenticate(authPoint, user, password);
    }

    public static HPQCSession authenticate(String lwssoCookie) {

        HPQCSession session = new HPQCSession();
        HPQCClient userClient = new HPQCClient();
        userClient.setSession(session);
        session.setClient(userClient);
        session.setLWSSOCookie(lwssoCookie);
        return exchangeTokenForSession(lwssoCookie, userClient, session);
    }

    public static HPQCSession testHPUrl(String user, String password, String hpURL) throws RESTException {
        String authPoint = hpURL.endsWith("/") ? hpURL + "authentication-point" : hpURL + "/" + "authentication-point";
        return authenticate(authPoint, user, password, hpURL);
    }

    public static String getAuthPointURL() throws RESTException {
        return getAuthPoint();
    }

    public static String getAuthPointURL(String baseURL) throws RESTException {
        return getAuthPoint(baseURL);
    }

    public boolean isAuthenticated() throws RESTException {
        HPQCRequest request = userClient.newGetRequest(baseURL + "/" + "rest" + "/" + "is-authenticated");
        HPQCResponse response = userClient.doRequest(request);
        switch (response.getStatusType().getFamily()) {
        case SUCCESSFUL:
            return true;
        default:
            if (response.getStatusCode() == HttpStatus.UNAUTHORIZED.getCode()) {
                return false;
            }
            throw new RESTException(
                    MessageFormat.format(Messages.getString("HPQCManager.ErrorGettingAuthPointForHPServerURL"), baseURL));
        }

    }

    protected static String getAuthPoint(String baseURL) throws RESTException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getAuthPoint()"); //$NON-NLS-1$
            }
            if (!useDynamicAuthPoint()) {
                return baseURL + "/" + "authentication-point";
            }
            String uri = baseURL + "/" + "rest" + "/" + "is-authenticated";
            // A purely local client, not the session's userClient
            HPQCClient client = new HPQCClient();
            HPQCRequest request = client.newGetRequest(uri);
            HPQCResponse response = client.doRequest(request);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(Integer.valueOf(response.getStatusCode()));
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(response.getMessage());
            }
            if (response.getStatusCode() != HttpStatus.OK.getCode() && response.getStatusCode() != HttpStatus.UNAUTHORIZED.getCode()) {
                throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorGettingAuthPointForHPServerURL"), baseURL));
            }
            MultivaluedMap<String, String> headers = response.getHeaders();
            String value = headers.getFirst("WWW-Authenticate");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WWW-Authenticate = " + value); //$NON-NLS-1$
            }
            if (value == null) {
                throw new WebApplicationException(javax.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE);
            }
            String authPoint = value.substring("LWSSO realm=\"".length(), value.length() - 1);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Auth Point = " + authPoint); //$NON-NLS-1$
            }
            return authPoint;
        } catch (ClientRuntimeException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToGetAuthenticationPoint") + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    protected static String getAuthPoint() throws RESTException {
        return getAuthPoint(baseURL);
    }

    protected static HPQCSession authenticate(String authPoint, String userid, String password) throws RESTException {
        return authenticate(authPoint, userid, password, baseURL);
    }

    protected static HPQCSession authenticate(String authPoint, String userid, String password, String baseURL) throws RESTException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("authenticate(" + authPoint + ", " + userid + ", <password>, " + baseURL + ")"); //$NON-NLS-1$
            }

            setBaseURL(baseURL);
            // First get an LWSSO cookie
            
                HPQCSession session = new HPQCSession();
                HPQCClient userClient = new HPQCClient(userid, password, session);
                session.setClient(userClient);
                session.setUser(userid);

                LOGGER.debug("Authenticating user " + userid);
                HPQCRequest authRequest = userClient.newGetRequest(authPoint + '/' + "authenticate");
                HPQCResponse authResponse = userClient.doRequest(authRequest);
                MultivaluedMap<String, String> headers = authResponse.getHeaders();
                String tokenCookie = headers.getFirst("Set-Cookie");
                return exchangeTokenForSession(tokenCookie, userClient, session);
           
        } catch (ClientRuntimeException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToAuthenticateWithHP") + " " + e.getMessage(), e); //$NON-NLS-1$
        }

    }

    protected static HPQCSession exchangeTokenForSession(String lwSSOCookie, HPQCClient userClient, HPQCSession session) {

        session.setLWSSOCookie(lwSSOCookie);

        LOGGER.debug("Validating user is authenticated");
        HPQCRequest isAuthRequest = userClient.newGetRequest(baseURL + "/" + "rest" + "/" + "is-authenticated");
        isAuthRequest.setHeader("Cookie", lwSSOCookie);

        HPQCResponse response = userClient.doRequest(isAuthRequest);

        LOGGER.debug("Obtaining a QC site session");
        HPQCRequest siteRequest = userClient.newPostRequestNoCT(baseURL + "/" + "rest" + "/" + "site-session", "");
        siteRequest.setHeader("Cookie", lwSSOCookie);
        response = userClient.doRequest(siteRequest);
        MultivaluedMap<String, String> headers = response.getHeaders();
        String sessionCookie = headers.getFirst("Set-Cookie");
        session.setQCSessionCookie(sessionCookie);

        return session;
    }

    public void logout() throws RESTException {

        String authpoint = getAuthPoint();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("auth point = " + authpoint);
        }
        String logoutURL = authpoint + "/" + "logout";
        HPQCRequest request = userClient.newGetRequest(logoutURL);
        HPQCResponse response = userClient.doRequest(request);
        if (response.getStatusCode() != 200) {
            handleClientResponseException(response);
        }
    }

    public HPUser getUser(ProjectContext context, String id) throws RESTException, java.io.UnsupportedEncodingException {

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getUser(" + context + ", " + id + ")"); //$NON-NLS-1$
            }
            String url = getProjectURL(context) + "/" + "customization" + "/users?name=" + java.net.URLEncoder.encode(id, "UTF-8").replaceAll(" ", "%20");
            HPQCRequest request = userClient.newGetRequest(url);
            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200) {
                handleClientResponseException(response);
            }
            HPUsers users = response.getEntity(HPUsers.class);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("users = " + users); //$NON-NLS-1$
            }
            return users.getUsers().get(0);
        } catch (ClientRuntimeException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToGetUserInfo") + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    public HPUsers getAllUsers(ProjectContext context) throws RESTException, java.io.UnsupportedEncodingException {

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getAllUsers(" + context + ")"); //$NON-NLS-1$
            }
            String url = getProjectURL(context) + "/" + "customization" + "/users";
            HPQCRequest request = userClient.newGetRequest(url);
            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200) {
                handleClientResponseException(response);
            }
            HPUsers users = response.getEntity(HPUsers.class);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("users = " + users); //$NON-NLS-1$
            }
            return users;
        } catch (ClientRuntimeException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToGetUserInfo") + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    public String serializePojo(Object pojo) throws JAXBException {
        String ret = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        marshellXML(pojo, baos);
        try {
            ret = baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(Messages.getString("HPQCManager.UnsupportedCharacterEncoding"), e);
        }
        return ret;
    }

    public <T> T deserializePojo(String xml, Class<T> clazz) throws JAXBException {
        T ret = null;
        StringReader reader = new StringReader(xml);
        Source source = new StreamSource(reader);
        ret = unmarshellXML(source, clazz);
        return ret;
    }

    public String getCasedDomainName(String domainName) throws RESTException {

        String lower = domainName.toLowerCase();
        boolean exists = domainNames.containsKey(lower);
        if (!exists) {
            synchronized (domainNames) {
                HPDomain[] domains = getAllDomains();
                for (HPDomain hpDomain : domains) {
                    String value = hpDomain.getName();
                    String key = value.toLowerCase();
                    domainNames.put(key, value);
                }
            }
        }
        String ret = domainNames.get(lower);
        return ret;
    }

    public String getCasedProjectName(String domainName, String projectName) throws RESTException {
        String ret = null;
        if (domainName != null) {
            String lowerCase = domainName.toLowerCase();
            Map<String, String> projectMapping = projectNames.get(lowerCase);
            if (projectMapping == null) {
                synchronized (projectNames) {
                    projectMapping = projectNames.get(lowerCase);
                    if (projectMapping == null) {
                        projectMapping = new HashMap<String, String>();
                        projectNames.put(lowerCase, projectMapping);
                    }
                }
            }
            String lower = projectName.toLowerCase();
            boolean exists = projectMapping.containsKey(lower);
            if (!exists) {
                synchronized (projectNames) {
                    HPProject[] projects = getAllProjects(domainName);
                    for (HPProject hpProject : projects) {
                        String value = hpProject.getName();
                        String key = value.toLowerCase();
                        projectMapping.put(key, value);
                    } 
                } 
            } 
            ret = projectMapping.get(lower);
        } 
        return ret;
    } 

    public HPDomain[] getAllDomains() throws RESTException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getAllDomains()"); //$NON-NLS-1$
            }
            if (useCachedDomains) {
                List<HPDomain> list = myDomains.getDomains();
                return list.toArray(new HPDomain[list.size()]);
            }
            String resourceURL = baseURL + "/" + "rest" + "/" + "domains" + "?include-projects-info=y";
            HPQCRequest request = userClient.newGetRequest(resourceURL);
            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200) {
                handleClientResponseException(response);
            }
            HPDomains domains = response.getEntity(HPDomains.class);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("domains = " + domains); //$NON-NLS-1$
            }
            List<HPDomain> domainList = domains.getDomains();
            return domainList.toArray(new HPDomain[domainList.size()]);
        } catch (ClientWebException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToGetAllDomains") + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    public HPDomain getDomain(String domainName) throws RESTException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getDomain(" + domainName + ")"); //$NON-NLS-1$
            }
            if (useCachedDomains) {
                return myDomains.getDomain(domainName);
            }
            String url = baseURL + "/" + "rest" + "/" + "domains";
            HPQCRequest request = userClient.newGetRequest(url);
            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200) {
                handleClientResponseException(response);
            }
            HPDomains domains = response.getEntity(HPDomains.class);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("domains = " + domains); //$NON-NLS-1$
            }
            List<HPDomain> domainList = domains.getDomains();
            HPDomain ret = null;
            for (HPDomain hpDomain : domainList) {
                if (domainName.equals(hpDomain.getName())) {
                    ret = hpDomain;
                    break;
                }
            }
            if (ret == null) {
                WebApplicationException ex = new WebApplicationException(Response.Status.NOT_FOUND);
                throw ex;
            }
            return ret;
        } catch (ClientRuntimeException e) {
            throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToGetDomain"), domainName) + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    private JAXBContext getJAXBContext() throws JAXBException {
        if (jaxbContext == null) {
            JAXBContext jc = JAXBContext.newInstance("com.ibm.oslc.qm.adapter.hpqc.manager.data");
            jaxbContext = jc;
        }
        return jaxbContext;
    }

    private void marshellXML(Object pojo, OutputStream out) throws JAXBException {

        JAXBContext jc = getJAXBContext();
        Marshaller m = jc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        m.marshal(pojo, out);
    }

    @SuppressWarnings("unchecked")
    private <T> T unmarshellXML(Source in, Class<T> clazz) throws JAXBException {

        JAXBContext jc = getJAXBContext();
        Unmarshaller u = jc.createUnmarshaller();
        T pojo = (T) u.unmarshal(in);
        return pojo;
    }

    public HPProject[] getAllProjects(String domainName) throws RESTException {

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getAllProjects(" + domainName + ")"); //$NON-NLS-1$
            }
            if (useCachedDomains) {
                HPDomain domain = myDomains.getDomain(domainName);
                List<HPProject> list = domain.getProjects().getProjects();
                return list.toArray(new HPProject[list.size()]);

            }
            String projectsURL = baseURL + "/" + "rest" + "/" + "domains" + '/' + domainName + '/' + "projects";
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("domain URL = " + projectsURL); //$NON-NLS-1$
            }
            HPQCRequest request = userClient.newGetRequest(projectsURL);
            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200) {
                handleClientResponseException(response);
            }
            HPProjects projects = response.getEntity(HPProjects.class);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("projects = " + projects); //$NON-NLS-1$
            }
            List<HPProject> projectList = projects.getProjects();
            if (projectList.isEmpty()) {
                HPDomain[] domains = getAllDomains();
                for (HPDomain domain : domains) {
                    if (domain.getName().equals(domainName) && domain.getProjects() != null) {
                        projectList = domain.getProjects().getProjects();
                    }
                }
            }
            return projectList.toArray(new HPProject[projectList.size()]);
        } catch (ClientWebException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToGetAllProjects") + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    public HPEntities getRequirementsCollection(ProjectContext context) throws RESTException {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getAllRequirementCollections(" + context + ")"); //$NON-NLS-1$
            }
            String requirmentFolderURL = getProjectURL(context) + '/' + "requirements";
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("requirment folder URL = " + requirmentFolderURL); //$NON-NLS-1$
            }
            HPQCRequest request = userClient.newGetRequest(requirmentFolderURL);
            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200) {
                handleClientResponseException(response);
            }
            HPEntities requirments = response.getEntity(HPEntities.class);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("requirments = " + requirments); //$NON-NLS-1$
            }
            return requirments;
        } catch (ClientRuntimeException e) {
            throw new RESTException(
                    MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Requirement") + " " + e.getMessage(), e); //$NON-NLS-1$
        }
    }
}
