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
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import javax.ws.rs.core.UriBuilder;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFields;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import java.util.HashSet;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorite;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorites;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLockStatus;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPQCRestException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.LockingException;
import org.apache.wink.client.ClientResponse;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.VersionControlException;
import java.util.Set;
import java.util.Arrays;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudits;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPTypes;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions.HPPermissions;
import java.io.InputStream;
import java.util.Iterator;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityDescriptors;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityResourceDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityResourceDescriptors;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.ForbiddenException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;




public class HPQCManager implements IHPConstants {
    public enum Type {
        REQUIREMENTS("requirements"), TEST_PLANS("test-folders"), TEST_CASES("tests"), TEST_SETS("test-sets"), TEST_INSTANCES("test-instances"), TEST_RUNS(
                "runs"), DEFECTS("defects");
        public final String type;
        public final String types;

        /**
         * The singular drops one trailing "s": "requirements" gives "requirement", "test-folders"
         * gives "test-folder", "runs" gives "run". type is compared with entity types in
         * isLockEnabled and isVersionEnabled and used in customization URLs. A plural without a
         * final "s" is kept unchanged as the singular.
         */
        Type(String types) {
            this.types = types;
            this.type = types.replaceAll("s$", "");
        }
    }

    /**
     * Entity types whose writes are locked. isLockEnabled compares the entity type with each
     * Type.type.
     */
    private static final Type[] LOCK_TYPES = { Type.DEFECTS, Type.REQUIREMENTS, Type.TEST_CASES };
    /**
     * Entity types that may be versioned. isVersionEnabled still asks the server's descriptor
     * whether versioning is on in the project.
     */
    private static final Type[] VERSION_CONTROL_TYPES = { Type.REQUIREMENTS, Type.TEST_CASES };

    /**
     * Maximum name length sent on create. truncateFieldValue cuts longer names to exactly this
     * length.
     */
    private static final int HP_FIELD_NAME_MAX_LENGTH = 255;

    private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

    private static String REQUIREMENTS_FOLDER_NAME = "Rational Requirements Composer";

    /**
     * Static, so it is shared by every manager in the JVM. Changing it through setBaseURL also
     * clears the detected server properties.
     */
    private static String baseURL;

    /**
     * Maps a lower-cased domain name to the server's casing. It is filled from getAllDomains on a
     * miss.
     */
    private final Map<String, String> domainNames = new HashMap<String, String>();
    /**
     * Maps a lower-cased domain name to a map from lower-cased project names to the server's
     * casing.
     */
    private final Map<String, Map<String, String>> projectNames = new HashMap<String, Map<String, String>>();
    private HPQCSession session;
    private HPQCClient userClient;


    ////////////////////////////////////////////////////////////////////////////
    // Static members
    ////////////////////////////////////////////////////////////////////////////

    /** Object representing the detected HP server properties. */
    private static HPServerProperties serverProperties = null;
    /**
     * Guards baseURL changes and the one-time detection of serverProperties.
     */
    private static Object serverPropertiesLock = new Object();

    /**
     * While true, the field and list getters reuse the last response as long as the project URL is
     * unchanged.
     */
    private boolean useCachedFieldCollections = true;
    private HPCustomization requirementFieldsCollection;
    private HPLists requirementLists;
    private HPCustomization testFieldsCollection;
    private HPLists testLists;
    private HPCustomization defectFieldsCollection;
    private String requirementFieldsProjectURL;
    private String requirementListsProjectURL;
    private String testFieldsProjectURL;
    private String testListsProjectURL;
    private String defectFieldsProjectURL;

    /**
     * When true, domain and project lookups answer from myDomains without a request.
     */
    private boolean useCachedDomains;
    private HPDomains myDomains;
    /**
     * Created on first use. Maps folder ids to names and is filled by the search methods.
     */
    private Map<String, String> folderNameCache;
    private JAXBContext jaxbContext;
    /**
     * Page size for the "my" and "recent" lists that take no size argument.
     */
    private final static int DEFAULT_PAGE_SIZE = 25;

    private final static String QC_SERVER_VERSION_SYSTEM_PROPERTY = "com.ibm.oslc.qm.adapter.hpqc.server.version"; //$NON-NLS-1$
    private final static String SERVER_VERSION_11_PROPERTY_VALUE = "11"; //$NON-NLS-1$
    private final static String USE_DYNAMIC_AUTH_POINT = "com.ibm.oslc.qm.adapter.hpqc.dynamic_auth_point"; //$NON-NLS-1$

    /**
     * The client must be taken from the session before detectHPServerVersion, which uses it for
     * its probe request.
     */
    public HPQCManager(HPQCSession session) {
        this.session = session;
        userClient = session.getClient();
        detectHPServerVersion();
        // serverProperties was set by the detection just above. The domain list is prepared only
        // for V11_0.
        if (serverProperties.getVersion().equals(HPServerProperties.Version.V11_0)) {
            // Reuse the domains cached on the session, or load them now
            myDomains = session.getDomains();
            if (myDomains == null) {
                try {
                    initializeDomainList();
                } catch (JAXBException e) {
                    LOGGER.error(e);
                    // If the domains file cannot be parsed, the manager falls back to asking the
                    // server for domains.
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

    /**
     * The first URL, or a different one, clears serverProperties so the next manager constructed
     * probes the new server. Setting the same URL keeps the detected properties.
     */
    public static void setBaseURL(String theBaseURL) {
        synchronized (serverPropertiesLock) {
            if (baseURL == null || !baseURL.equals(theBaseURL)) {
                serverProperties = null;
            }
            baseURL = theBaseURL;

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
        // Passing hpURL as the base URL makes this test change the shared base URL as well.
        return authenticate(authPoint, user, password, hpURL);
    }

    public static String getAuthPointURL() throws RESTException {
        return getAuthPoint();
    }

    public static String getAuthPointURL(String baseURL) throws RESTException {
        return getAuthPoint(baseURL);
    }

    /**
     * Any 2xx status means authenticated and 401 means not; any other status throws.
     */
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
            // 401 is accepted as well as 200, since this unauthenticated client is expected to be
            // refused and the refusal carries the WWW-Authenticate header.
            if (response.getStatusCode() != HttpStatus.OK.getCode() && response.getStatusCode() != HttpStatus.UNAUTHORIZED.getCode()) {
                throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorGettingAuthPointForHPServerURL"), baseURL));
            }
            MultivaluedMap<String, String> headers = response.getHeaders();
            String value = headers.getFirst("WWW-Authenticate");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WWW-Authenticate = " + value); //$NON-NLS-1$
            }
            if (value == null) {
                // Without the header the auth point cannot be found. This is reported as a 503
                // WebApplicationException, not as a RESTException.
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

            // The static base URL is set first because exchangeTokenForSession builds its URLs
            // from it. This also changes the base URL for every other manager.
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
                // Only the first Set-Cookie header is kept as the LWSSO token.
                String tokenCookie = headers.getFirst("Set-Cookie");
                return exchangeTokenForSession(tokenCookie, userClient, session);
           
        } catch (ClientRuntimeException e) {
            throw new RESTException(Messages.getString("HPQCManager.FailedToAuthenticateWithHP") + " " + e.getMessage(), e); //$NON-NLS-1$
        }

    }

    /**
     * Completes a login in three steps: store the LWSSO cookie, check it, then open a site session
     * and store that session's cookie. The cookie is sent explicitly on both requests.
     */
    protected static HPQCSession exchangeTokenForSession(String lwSSOCookie, HPQCClient userClient, HPQCSession session) {

        session.setLWSSOCookie(lwSSOCookie);

        LOGGER.debug("Validating user is authenticated");
        HPQCRequest isAuthRequest = userClient.newGetRequest(baseURL + "/" + "rest" + "/" + "is-authenticated");
        isAuthRequest.setHeader("Cookie", lwSSOCookie);

        HPQCResponse response = userClient.doRequest(isAuthRequest);
        // With a cookie-only login, the user name is taken from the Username element of the
        // is-authenticated body. If the element is absent, the user stays null.
        if (session.getUser() == null) {
            Matcher user = Pattern.compile("<Username>(.*)</Username>").matcher(response.getEntity(String.class));
            session.setUser(user.find() ? user.group(1) : null);
        }

        LOGGER.debug("Obtaining a QC site session");
        // The site session is opened with an empty POST and no content type.
        HPQCRequest siteRequest = userClient.newPostRequestNoCT(baseURL + "/" + "rest" + "/" + "site-session", "");
        siteRequest.setHeader("Cookie", lwSSOCookie);
        response = userClient.doRequest(siteRequest);
        MultivaluedMap<String, String> headers = response.getHeaders();
        String sessionCookie = headers.getFirst("Set-Cookie");
        session.setQCSessionCookie(sessionCookie);

        return session;
    }

    public void logout() throws RESTException {

        // The auth point is resolved again here, so with the dynamic property set, logout first
        // probes the server.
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
            // An empty user list throws IndexOutOfBoundsException; otherwise only the first match
            // is returned.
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
        // Returns null only if UTF-8 is unsupported, after logging the error.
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

        // Lookup ignores case, and an unknown name returns null. A miss reloads the full domain
        // list. Server domains differing only in case share one key, and the last one loaded wins.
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
        return domainNames.get(lower);
    }

    public String getCasedProjectName(String domainName, String projectName) throws RESTException {
        String ret = null;
        if (domainName != null) {
            String lowerCase = domainName.toLowerCase();
            Map<String, String> projectMapping = projectNames.get(lowerCase);
            // The per-domain map is created once under the lock and checked again inside it, so
            // two threads do not each create a map.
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
            // A miss reloads all projects of the domain into the map; an unknown project still
            // returns null, as does a null domain.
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
            // In cached mode the list held in myDomains is returned and no request is made.
            if (useCachedDomains) {
                List<HPDomain> list = myDomains.getDomains();
                return list.toArray(new HPDomain[list.size()]);
            }
            // include-projects-info makes each domain carry its projects, which getAllProjects
            // uses as a fallback.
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
                // Exact, case-sensitive match; getCasedDomainName can supply the server's casing.
                if (domainName.equals(hpDomain.getName())) {
                    ret = hpDomain;
                    break;
                }
            }
            // A missing domain is reported as a 404 WebApplicationException, which the catch below
            // does not convert.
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
        // Created on first use and kept for this manager; it covers the classes in the data
        // package.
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
        // The result is cast to T without a check, so XML whose root is another class fails with
        // ClassCastException where the value is used.
        return (T) u.unmarshal(in);
    }

    public HPProject[] getAllProjects(String domainName) throws RESTException {

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getAllProjects(" + domainName + ")"); //$NON-NLS-1$
            }
            // The domain must be present in the cached list.
            if (useCachedDomains) {
                HPDomain domain = myDomains.getDomain(domainName);
                List<HPProject> list = domain.getProjects().getProjects();
                return list.toArray(new HPProject[list.size()]);

            }
            // The domain name goes into the path as given, without encoding.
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
            // When the projects collection is empty, the projects of the matching domain from
            // getAllDomains are used instead; if several domains match, the last one wins.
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

    /**
     * Get the list of defects of the project.
     * 
     * @param qcSession the Quality Center session
     * @param context the project context
     * @return the defect entities
     * @throws RESTException
     */
    public HPEntities getDefectCollections(HPQCSession qcSession, ProjectContext context) throws RESTException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getDefectCollections(" + context + ")" );

            String requirmentFolderURL = getProjectURL( context ) + '/' + "defects";

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirment folder URL = " + requirmentFolderURL );

            HPQCRequest request = userClient.newGetRequest( requirmentFolderURL );

            HPQCResponse response = userClient.doResourceRequest( request );
            if (response.getStatusCode() != 200)
                handleClientResponseException( response );

            HPEntities requirments = response.getEntity( HPEntities.class );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirments = " + requirments );

            return requirments;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Defect" ) + " " + e.getMessage(), e);
        }
    }
    
    /**
     * Get the defect links for the specified defect
     * 
     * @param context the project context
     * @param defectId the defect Id
     * @return the defect links collection
     * @throws RESTException
     */
    public HPDefectLinks getDefectLinks(ProjectContext context, String defectId) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getDefectLinks(" + context + "," + defectId + ")" );

            // On V11_5, links are read from the defect-links collection filtered by first
            // endpoint; other versions read the defect's own defect-links sub-collection.
            if ( serverProperties.getVersion().equals(HPServerProperties.Version.V11_5) )
            {
                StringBuffer queryBuilder = new StringBuffer("{").append("first-endpoint-id").append('[').append(defectId).append("]}");

                String query = URLEncoder.encode(queryBuilder.toString(), "UTF-8");
                query = query.replaceAll("\\+", "%20"); // must replace '+' by encoded url '%20'

                // pageSize2HPQCPageSize(-1) gives 100, and because the URL carries page-size,
                // getHPEntities reads only that page, so at most 100 links are returned.
                String defectLinksURL = getProjectURL( context ) + "/" + "defect-links" + "?query=" + query + "&page-size=" + pageSize2HPQCPageSize( -1 );
                HPEntities defectLinks = getHPEntities( defectLinksURL );

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug( "V11.5 defect links collection = " + defectLinks );

                ArrayList<HPDefectLink> links = new ArrayList<HPDefectLink>();

                for ( HPEntity link : defectLinks.getEntities() )
                {
                    HPDefectLink defectLink = new HPDefectLink();

                    // second-endpoint-id must be numeric or Integer.valueOf throws
                    // NumberFormatException. All three fields must be present on each link.
                    defectLink.setSecondEndPointId( Integer.valueOf( link.getField("second-endpoint-id").getValue() ) );
                    defectLink.setSecondEndPointName( link.getField("second-endpoint-name").getValue() );
                    defectLink.setSecondEndPointType( link.getField("second-endpoint-type").getValue() );

                    links.add(defectLink);
                }

                HPDefectLinks defectLinksCollections = new HPDefectLinks();
                defectLinksCollections.setDefectLinks(links);

                return defectLinksCollections;
            }
            else
            {
                String defectLinksURL = getProjectURL( context ) + "/" + "defects" + "/" + defectId + "/" + "defect-links";
    
                HPQCRequest request = userClient.newGetRequest( defectLinksURL );
    
                HPQCResponse response = userClient.doResourceRequest( request );
                if (response.getStatusCode() != 200)
                    handleClientResponseException( response );
    
                HPDefectLinks defectLinksCollection = response.getEntity( HPDefectLinks.class );
    
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug( "V11 defect links collection = " + defectLinksCollection );
    
                return defectLinksCollection;
            }
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorGettingDefectLinks"), context, "Defect" ) + " " + e.getMessage(), e);
        }
    }

    /** Get the URL for this project */
    public String getProjectURL(ProjectContext context)
    {
        return getProjectURI( context ).toString();
    }

    /**
     * Returns the base URI segment built from baseURL and path plus additional path segments.
     * 
     * @param segments a string array of segments
     * @return URI base URI
     */
    protected URI getBaseURI(String...segments)
    {
        return UriBuilder.fromPath( baseURL ).segment( segments ).build();
    }

    /**
     * Returns the rest URI segment.
     * 
     * @param segments a string array of segments
     * @return URI base URI with rest segments
     */
    protected URI getRestURI(String...segments)
    {
        return UriBuilder.fromPath( baseURL ).segment( "rest" ).segment( segments ).build();
    }

    /**
     * Returns the project URI followed by the given additional segments.
     * 
     * @param segments a string array of segments
     * @return URI the project URI
     */
    protected URI getProjectURI(ProjectContext context, String...segments)
    {
        // Each name is added as a single segment that UriBuilder percent-encodes, so spaces or
        // slashes in a domain or project name do not split the path.
        return UriBuilder.fromPath( baseURL ).segment( "rest", "domains", context.getDomain(), "projects", context.getProject() ).segment( segments ).build();
    }

    /**
     * Try to parse a project context from the URL.
     * 
     * @param url
     * @return ProjectContext or null on failure
     */
    protected ProjectContext getProjectContext(String url)
    {
        URL Url;
        try
        {
            Url = new URL( url );
        }
        catch (MalformedURLException e)
        {
            LOGGER.error( "Unable to parse project context for URL " + url, e );
            return null; // could not do it
        }
        // getPath does not decode, so a name written as "My%20Project" in the URL is stored with
        // the %20.
        String path = Url.getPath();
        ProjectContext context = new ProjectContext();
        StringTokenizer st = new StringTokenizer( path, "/" );
        // the segment following "domains" or "projects" holds its name
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            if ( token.equalsIgnoreCase( "domains" ) && st.hasMoreTokens() )
            {
                context.setDomain( st.nextToken() );
            }
            else if ( token.equalsIgnoreCase( "projects" ) && st.hasMoreTokens() )
            {
                context.setProject( st.nextToken() );
            }
        }
        return context;
    }

    /** Get the URL for this requirement */
    public String getRequirementURL(ProjectContext context, String requirementId)
    {
        return getProjectURL( context ) + '/' + "requirements" + '/' + requirementId;
    }

    /**
     * Get the entity for the specified requirement.
     * 
     * @param context the project context
     * @return the requirement entity
     * @throws RESTException
     */
    public HPEntity getRequirement(ProjectContext context, String requirementId) throws RESTException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getRequirement(" + context + "," + requirementId + ")" );

            String requirmentURL = getRequirementURL( context, requirementId );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirment URL = " + requirmentURL );

            HPEntity requirements = getHPEntity( requirmentURL );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirments = " + requirements );

            return requirements;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), requirementId, "Requirement" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Get the project with given domain and project name.
     * 
     * @return the project object
     * @throws RESTException
     */
    public HPProject getProject(ProjectContext context) throws RESTException
    {
        try
        {
            HPProject[] projectList = getAllProjects( context.getDomain() );
            for (HPProject hpProject : projectList)
            {
                // The project name must match exactly, with case; no match gives a 404
                // WebApplicationException.
                if ( context.getProject().equals( hpProject.getName() ) )
                {
                    return hpProject;
                }
            }
            throw new WebApplicationException( Response.Status.NOT_FOUND );
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.FailedToGetProject"), context ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets most recent test cases modified, limited to the given page size.
     * 
     * @param context the project context
     * @return test cases as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getRecentTestCases(ProjectContext context, int pageSize) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getRecentTestCases(" + context + ")" );

            HPEntities testCases = query( context, null, HPQCManager.Type.TEST_CASES, pageSize );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "test cases = " + testCases );

            return testCases;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Case" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets test cases that belong to the authenticated user, limited to 25 test cases.
     * 
     * @param context the project context
     * @return test cases as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getMyTestCases(ProjectContext context) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getMyTestCases(" + context + ")" );

            String query = "owner[" + session.getEncodedUser() + "]";

            HPEntities testCases = query( context, query, HPQCManager.Type.TEST_CASES, DEFAULT_PAGE_SIZE );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "test cases = " + testCases );

            return testCases;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Case" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the requirement folders below the given parent folder.
     * For the root folder, its direct children are added as well.
     * 
     * @param context the project context
     * @param parentId, the parent id of the requirement folder. These are all children of this requirement folder.
     * @return requirement folders as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getAllRequirementFolders(ProjectContext context, String parentId) throws RESTException, UnsupportedEncodingException
    {
        
        try
        {
            LOGGER.debug( "getAllRequirementFolders(" + context + ")" );

            String requirementFoldersURL;
            
            if (parentId == null)
                parentId = "-1";
            
            String entityContext = getProjectURL( context ) + "/" + getEntityContext( Type.REQUIREMENTS );

            
            String baseFoldersURL = entityContext + "?fields=" + "id" + "," + "name" + "," + "parent-id" + "&order-by=" + URLEncoder.encode("{id[ASC]}", "UTF-8");
            
            HPEntities requirementFolders = null;
            boolean getRootFolder = false;
            // A null parentId means the tree root. Parent-id -1 is queried, and the first folder
            // found is taken as the root; with ascending order that is the lowest id.
            if ( parentId.equals("-1") )
                getRootFolder = true;
            
            requirementFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + getRequirementFolderFilterNoBrackets() + ";" + "parent-id" + "[" + parentId + "]}", "UTF-8");

            LOGGER.debug( "requirement folders URL = " + requirementFoldersURL );
            requirementFolders = getHPEntities( requirementFoldersURL );
            
            if (getRootFolder)
            {
                // At least one folder must exist under parent -1; an empty result throws
                // IndexOutOfBoundsException here.
                HPEntity rootFolder = requirementFolders.getEntities().get(0);
                // now retrieve the children of the root folder
                requirementFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + getRequirementFolderFilterNoBrackets() + ";" + "parent-id" + "[" + rootFolder.getField("id").getValue() + "]}", "UTF-8");
                LOGGER.debug( "children requirement folders URL = " + requirementFoldersURL );
                HPEntities rootChildren = getHPEntities( requirementFoldersURL );
                // The result holds the folders under -1 followed by the root's direct children, in
                // one collection.
                requirementFolders.addEntities(rootChildren);
            }
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirement folders = " + requirementFolders  );
            
            return requirementFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Requirement" ) + " " + e.getMessage(), e);
        }
    }
    
    

    /**
     * Gets most recent requirement folders modified, limited to 25 requirement folders.
     * 
     * @param context the project context
     * @return requirement folders as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getRecentRequirementFolders(ProjectContext context) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getRecentRequirementFolders(" + context + ")" );

            String query = getRequirementFolderFilter();

            HPEntities requirementFolders = query( context, query, HPQCManager.Type.REQUIREMENTS, DEFAULT_PAGE_SIZE );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirement folders = " + requirementFolders );

            return requirementFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Requirement" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets most recent requirements modified, limited to 25 requirements.
     * 
     * @param context the project context
     * @return requirements as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getRecentRequirements(ProjectContext context) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getRecentRequirementFolders(" + context + ")" );

            String query = getRequirementFilter();

            HPEntities requirements = query( context, query, HPQCManager.Type.REQUIREMENTS, DEFAULT_PAGE_SIZE );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirement folders = " + requirements );

            return requirements;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Requirement" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Get the list of requirements belonging to the current user.
     * 
     * @param context the project context
     * @return the requirement entities
     * @throws RESTException
     */
    public HPEntities getMyRequirements(ProjectContext context) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getMyRequirements(" + context + ")" );

            String query = getMyRequirementsFilter();

            HPEntities requirements = query( context, query, HPQCManager.Type.REQUIREMENTS, DEFAULT_PAGE_SIZE );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirements = " + requirements );

            return requirements;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Requirement" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Get the requirements entity filter containing
     * type-id=1
     * 
     * @return the filter
     */
    private String getRequirementFolderFilter()
    {
        // Gives "{type-id[1]}".
        return new StringBuffer("{").append(getRequirementFolderFilterNoBrackets()).append("}").toString();
    }
    
    /**
     * Get the requirements entity filter containing
     * type-id=1 (no brackets)
     * 
     * @return the filter
     */
    private String getRequirementFolderFilterNoBrackets()
    {
        // Gives "type-id[1]", for combining with other conditions inside one pair of braces.
        return new StringBuffer("type-id").append('[').append("1").append("]").toString();
    }
    


    /**
     * Get the requirements entity filter containing
     * type-id!=1 (i.e. not a requirement folder)
     * 
     * @return the filter
     */
    private String getRequirementFilter()
    {
        // Gives "{type-id[NOT = 1]}".
        return new StringBuffer("{").append("type-id").append("[NOT = ").append("1").append("]}").toString();
    }

    /**
     * Get the my requirements entity filter containing
     * type-id!=1 (i.e. not a requirement folder)
     * owner = current user at login
     * 
     * @return the filter
     */
    private String getMyRequirementsFilter() throws UnsupportedEncodingException
    {
        // Gives "{type-id[NOT = 1]; owner[<encoded user>]}".
        return new StringBuffer("{").append("type-id").append("[NOT = ").append("1").append("]").append("; ").append("owner").append("[").append(session.getEncodedUser()).append("]").append("}").toString();
    }

    /**
     * Gets most recent test plan folders modified, limited to the given page size.
     * 
     * @param context the project context
     * @return test plan folders as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getRecentTestFolders(ProjectContext context, int pageSize) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getRecentTestFolders(" + context + ")" );

            HPEntities testFolders = query( context, null, HPQCManager.Type.TEST_PLANS, pageSize );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "test folders = " + testFolders );

            return testFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Folder" ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the child test folders of the given test folder, limited to 25 test folders.
     * 
     * @param testFolderId, the id of the test folder whose children are required
     * @param context the project context
     * @return test folders as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getChildTestFolders(String testFolderId, ProjectContext context) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getChildTestFolders(" + testFolderId + ", " + context + ")" );

            String query = "parent-id[" + testFolderId + "]";

            HPEntities testFolders = query( context, query, HPQCManager.Type.TEST_PLANS, DEFAULT_PAGE_SIZE );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "test folders = " + testFolders );

            return testFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.FailedToGetChildTestFolders"), context, testFolderId ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the child requirement folders.
     * 
     * @param requirementFolderId, the id of the requirement folder whose children are required
     * @param context the project context
     * @return requirement folders as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getChildRequirementFolders(String requirementFolderId, ProjectContext context) throws RESTException, UnsupportedEncodingException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getChildRequirementFolders(" + requirementFolderId + ", " + context + ")" );

            // Already wrapped in braces, so query() sends it unchanged, e.g. "{type-id[1];
            // parent-id[42]}".
            StringBuffer queryBuilder = new StringBuffer("{").append("type-id").append("[").append("1").append("]").append("; ").append("parent-id").append('[').append(requirementFolderId).append("]}");
            String query = queryBuilder.toString();

            HPEntities requirementFolders = query( context, query, HPQCManager.Type.REQUIREMENTS, DEFAULT_PAGE_SIZE );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "requirements folders = " + requirementFolders );

            return requirementFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.FailedToGetChildRequirementFolders"), context, requirementFolderId ) + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the test cases validating a specific requirement.
     * Currently always returns an empty collection.
     * @param requirementId
     * @param context the project context
     * @return test cases as HPEntities
     * @throws RESTException
     */
    public HPEntities getTestsValidatingRequirement(String requirementId, ProjectContext context) throws RESTException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getTestsValidatingRequirement(" + requirementId + ", " + context + ")" );

            return new HPEntities();
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.FailedToGetTestsForRequirement"), context, requirementId ) + " " + e.getMessage(), e);
        }
    }
    
    /**
     * Gets the test folders below the given parent folder.
     * For the root folder, its direct children are added as well.
     * 
     * @param context the project context
     * @param parentId, the parent id of the test folder. These are all children of this test folder.
     * @return test folders as HPEntities
     * @throws RESTException
     * @throws UnsupportedEncodingException
     */
    public HPEntities getAllTestFolders(ProjectContext context, String parentId) throws RESTException, UnsupportedEncodingException
    {
        
        try
        {
            LOGGER.debug( "getAllTestFolders(" + context + ")" );

            String testFoldersURL;
            
            // For test folders the root marker is parent-id 0, not -1 as for requirement folders.
            if (parentId == null)
                parentId = "0";
            
            String baseFoldersURL = getProjectURL( context ) + '/' + "test-folders" + "?order-by=" + URLEncoder.encode("{id[ASC]}", "UTF-8");
            
            HPEntities testFolders = null;
            boolean getRootFolder = false;
            if ( parentId.equals("0") )
                getRootFolder = true;
            
            testFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + "parent-id" + "[" + parentId + "]}");

            LOGGER.debug( "test folders URL = " + testFoldersURL );
            testFolders = getHPEntities( testFoldersURL );
            
            if (getRootFolder)
            {
                // The first folder under parent 0, by ascending id, is taken as the root, and its
                // children are appended after it.
                HPEntity rootFolder = testFolders.getEntities().get(0);
                // now retrieve the children of the root folder
                testFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + "parent-id" + "[" + rootFolder.getField("id").getValue() + "]}");
                LOGGER.debug( "children test folders URL = " + testFoldersURL );
                HPEntities rootChildren = getHPEntities( testFoldersURL );
                testFolders.addEntities(rootChildren);
            }
            LOGGER.debug( "test folders = " + testFolders  );
            
            return testFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Folder" ) + " " + e.getMessage(), e);
        }
    }   
    
    /**
     * Gets all test set folders of the project. 
     * 
     * @param context the project context
     * @return test set folders as HPEntities
     * @throws RESTException
     */
    public HPEntities getAllTestSetFolders(ProjectContext context) throws RESTException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "getAllTestSetFolders(" + context + ")" );

            String testSetFoldersURL = getProjectURL( context ) + '/' + "test-set-folders";

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "domain URL = " + testSetFoldersURL );

            HPQCRequest request = userClient.newGetRequest( testSetFoldersURL );

            HPQCResponse response = userClient.doResourceRequest( request );
            if (response.getStatusCode() != 200)
                handleClientResponseException( response );

            HPEntities testSetFolders = response.getEntity( HPEntities.class );

            if (LOGGER.isDebugEnabled())
                LOGGER.debug( "test set folders = " + testSetFolders );

            return testSetFolders;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException( MessageFormat.format( Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set Folder" ) + " " + e.getMessage(), e);
        }
    }
    
	/**
	 * Gets all attached test run steps for a given run.
	 * 
	 * @param context the project context
	 * @param id the test run id
	 * @return HPEntities containing the run steps or an empty list if none
	 * @throws RESTException
	 */
	public HPEntities getRunStepsForTestRun(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRunStepsForTestRun(" + context + ", " + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String runStepsURL = getProjectURL(context) + "/" + Type.TEST_RUNS.types + "/" + id + "/" + "run-steps"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("run steps URL = " + runStepsURL); //$NON-NLS-1$
			}
			HPEntities runSteps = getHPEntities(runStepsURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("run steps = " + runSteps); //$NON-NLS-1$
			}
			return runSteps;
		} catch (WebApplicationException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRunStepsForTestRun(" + context + ", " + id + ") failed", ex); //$NON-NLS-1$ //$NON-NLS-2$   
			}
			// Any WebApplicationException, e.g. a 404 status, gives an empty collection instead of
			// an error.
			return new HPEntities();
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Gets all of the test sets for a given project.
	 * 
	 * @param context the project context
	 * @return HPEntities containing the test sets or an empty list if none
	 * @throws RESTException
	 */
	public HPEntities getAllTestSets(ProjectContext context) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAllTestSets(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String testSetFoldersURL = getProjectURL(context) + '/' + Type.TEST_SETS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testSetFoldersURL); //$NON-NLS-1$
			}
			HPQCRequest request = userClient.newGetRequest(testSetFoldersURL);
			HPQCResponse response = userClient.doResourceRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			HPEntities testSetFolders = response.getEntity(HPEntities.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test sets = " + testSetFolders); //$NON-NLS-1$
			}
			return testSetFolders;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Get all test runs for the current user in the given context.
	 *
	 * @param context the project context
	 * @return HPEntities a list of test runs criteria by which the returned test runs must match, or an empty list
	 *  if none are owned by the current user
	 * @throws RESTException 
	 * @throws UnsupportedEncodingException if for some reason the user name cannot be URL-encoded/
	 */
	public HPEntities getMyTestRuns(ProjectContext context) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getMyTestRuns(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String query = "owner[" + session.getEncodedUser() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			HPEntities testRuns = query(context, query, Type.TEST_RUNS, DEFAULT_PAGE_SIZE);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test runs = " + testRuns); //$NON-NLS-1$
			}
			return testRuns;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Run") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Get all recent test sets.
	 *
	 * @param context the project context
	 * @param pageSize number of entities to return
	 * @return HPEntities a list of recently changed test sets
	 * @throws RESTException 
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getRecentTestSets(ProjectContext context, int pageSize) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRecentTestSets(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			HPEntities testSets = query(context, null, Type.TEST_SETS, pageSize);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test sets = " + testSets); //$NON-NLS-1$
			}
			return testSets;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Gets all test runs for a given project.
	 * 
	 * @param context the project context
	 * @param startIndex zero-based index of first entity to return
	 * @param pageSize maximum number of entities to return
	 * @return HPEntities a list of test runs criteria by which the returned test runs must match, or an empty list
	 *  if none match
	 * @throws RESTException 
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities getRecentTestRuns(ProjectContext context, int startIndex, int pageSize) throws RESTException, UnsupportedEncodingException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRecentTestRuns(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			QueryParameters p = new QueryParameters();
			p.setStartIndex(startIndex);
			p.setPageSize(pageSize);
			HPEntities testRuns = query(context, Type.TEST_RUNS, p);

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test runs = " + testRuns); //$NON-NLS-1$
			}
			return testRuns;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityList"), context, "Run") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPEntity getRequirementFolder(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementFolder(" + context + "," + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String entityURL = getProjectURL(context) + "/" + Type.REQUIREMENTS.types + "/" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HPEntity requirementFolder = getHPEntity(entityURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement folder = " + requirementFolder); //$NON-NLS-1$
			}
			// The request URL and context are set on the entity so that later updates, which use
			// entity.getUrl(), go to the same address.
			requirementFolder.setUrl(entityURL);
			requirementFolder.setContext(context);
			return requirementFolder;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, id, "Requirement") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPEntity getTestSetByID(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAllTestSets(" + context + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String testSetURL = getProjectURL(context) + '/' + Type.TEST_SETS.types + '/' + id;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testSetURL); //$NON-NLS-1$
			}
			HPEntity testSet = getHPEntity(testSetURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test set = " + testSet); //$NON-NLS-1$
			}
			return testSet;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorReadingEntityWithID"), context, id, "Test Set") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPEntity getTestFolder(ProjectContext context, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestFolder(" + context + "," + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			String entityURL = getProjectURL(context) + "/" + Type.TEST_PLANS.types + "/" + id; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HPEntity testFolder = getHPEntity(entityURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test folder = " + testFolder); //$NON-NLS-1$
			}
			testFolder.setUrl(entityURL);
			testFolder.setContext(context);
			return testFolder;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format("Failed to get test folder {1} for project {0}", context, id) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}
	
	public String createTest(ProjectContext context, HPEntity entity) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createTest(" + context + ", " + entity + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The type is forced, whatever the caller set.
			entity.setType("test"); //$NON-NLS-1$

			// Truncate the name field
			HPField nameField = entity.getField("name"); //$NON-NLS-1$
			// The entity must have a name field; its value is truncated to 255 characters.
			nameField.setValue(truncateFieldValue(nameField.getValue()));
			
			String testsURL = getProjectURL(context) + '/' + Type.TEST_CASES.types; 
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testsURL); //$NON-NLS-1$
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity)); //$NON-NLS-1$
				} catch (JAXBException e) {
					LOGGER.error(e);
				}
			}
			HPQCRequest request = userClient.newPostRequest(testsURL, entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode()); //$NON-NLS-1$
			}
			if (response.getStatusCode() == 201) {
				String testURL = response.getHeaders().getFirst("location"); //$NON-NLS-1$
				// The id is the last path segment of the Location header, e.g. ".../tests/1042"
				// gives "1042".
				ret = testURL.substring(testURL.lastIndexOf("/") + 1); //$NON-NLS-1$
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret); //$NON-NLS-1$
				}
			} else {
				// handleClientResponseException always throws, so a failed create never returns
				// null.
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.ErrorCreatingEntity"), context, "Test Case") //$NON-NLS-1$ //$NON-NLS-2$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public HPLinks getLinksForPlan(ProjectContext context, String planID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.TEST_PLANS.types + "/" + planID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HPLinks getLinksForTest(ProjectContext context, String testID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.TEST_CASES.types + "/" + testID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HPLinks getLinksForTestRun(ProjectContext context, String testRunID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.TEST_RUNS.types + "/" + testRunID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HPLinks getLinksForDefect(ProjectContext context, String defectID)
			throws RESTException, JAXBException {
		return getOSLCLinks(getProjectURL(context) + "/" + Type.DEFECTS.types + "/" + defectID); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Gets all of the HP links attached to a given entity.
	 * 
	 * @param entity the entity
	 * @return the links
	 * @throws RESTException
	 * @throws JAXBException
	 */
	public HPLinks getOSLCLinks(HPEntity entity) throws RESTException, JAXBException {
		return getOSLCLinks(entity.getUrl());
	}
	
	/**
	 * Gets all of the HP links attached to a given entity.
	 * 
	 * @param entityURL the entity URL
	 * @return the links
	 * @throws RESTException
	 * @throws JAXBException
	 */
	private HPLinks getOSLCLinks(String entityURL) throws RESTException, JAXBException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getOSLCLinks(" + entityURL + ", " + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// Links are stored as an "oslclinks.xml" attachment on the entity.
			String attachmentURL = entityURL + '/' + "attachments" + "/" + "oslclinks.xml"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HPQCRequest request = userClient.newGetRequest(attachmentURL);
			request.accept("application/octet-stream"); //$NON-NLS-1$
			HPQCResponse response = userClient.doResourceRequest(request);
			HPLinks ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode()); //$NON-NLS-1$
			}
			if (response.getStatusCode() == 200) {
				String in = response.getEntity(String.class);
				ret = deserializePojo(in,  HPLinks.class);
				return ret;
			} 

			if (LOGGER.isDebugEnabled()) {
				String resp = response.getEntity(String.class);
				LOGGER.debug(resp);
			}
			// Any status other than 200, such as 404 when links were never saved, gives an empty
			// HPLinks instead of an error.
			return new HPLinks();

		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToLoadAttachment"), entityURL) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	public void updateLinksForPlan(ProjectContext context, String planID, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.TEST_PLANS.types + "/" + planID, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLinksForTest(ProjectContext context, String testID, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.TEST_CASES.types + "/" + testID, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLinksForTestRun(ProjectContext context, String testRunID, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.TEST_RUNS.types + "/" + testRunID, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void updateLinksForDefect(ProjectContext context, String defectId, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(getProjectURL(context) + "/" + Type.DEFECTS.types + "/" + defectId, links); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Populates the OSLC links attachment of the entity, replacing any previous links.
	 * URL attachments are created for new links and stale ones are deleted. The
	 * description of the links attachment is set to an HTML list of the links.
	 * 
	 * @param entity the entity
	 * @param links the OSLC links to add to the entity 
	 */
	public void updateOSLCLinks(HPEntity entity, HPLinks links)
			throws RESTException, JAXBException {
		updateOSLCLinks(entity.getUrl(), links);
	}
	
	/**
	 * Populates the OSLC links attachment of the entity, replacing any previous links.
	 * URL attachments are created for new links and stale ones are deleted. The
	 * description of the links attachment is set to an HTML list of the links.
	 * 
	 * @param entityURL the URL of the entity
	 * @param links the OSLC links to add to the entity 
	 */
	private void updateOSLCLinks(String entityURL, HPLinks links)
			throws RESTException, JAXBException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateOSLCLinks(" + entityURL + ", " + links + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			// begin critical section
			prepareUpdate(entityURL);
			
	        // save the URL links created, so that old obsolete ones can be deleted after updating the links
			HashSet<String> currentURLAttachments = new HashSet<String>();
			
			// for each link, create a resource URL attachment
			for (HPLink link : links.getLinks()) {
				// Links that already carry a URL attachment keep it; an attachment is created only
				// for new links.
				String urlAttachment = link.getUrlAttachment();
				if (urlAttachment == null) {
					try {
						urlAttachment = createURLAttachmentInternal(entityURL, link);
						link.setUrlAttachment(urlAttachment);
					} catch (Exception e) {
						String message = MessageFormat.format(Messages.getString("HPQCManager.CouldNotCreateURLAttachment"),  //$NON-NLS-1$
							link.getLabel(), entityURL);
						if (e.getMessage() != null) {
							message += " " + e.getMessage(); //$NON-NLS-1$
						}
						// A link whose attachment could not be created stays in the links file
						// with a null attachment, and the other links are still processed.
						LOGGER.warn(message, e);				
					}
				}
				// Holds the attachment URLs the new links file will reference. A null from a
				// failed creation is added too and never matches an old link below.
				currentURLAttachments.add(urlAttachment);
			}
			
			// Serialized only after the loop, so the stored XML carries the attachment URLs just
			// created.
			String linksXML = serializePojo(links);	
			
			LOGGER.debug("Checking for existence of links file attachment"); //$NON-NLS-1$
			URI attachmentsURI = UriBuilder.fromPath(entityURL).
					segment("attachments"). //$NON-NLS-1$
					build();
			URI attachmentURI = UriBuilder.fromUri(attachmentsURI).
					segment("oslclinks.xml"). //$NON-NLS-1$
					build();
			HPQCRequest request = userClient.newGetRequest(attachmentURI.toString()); 
			// Any non-2xx answer to this GET, not only 404, is taken to mean no links file exists
			// yet.
			HPQCResponse response = userClient.doRequest(request);
			
			// check if there is an existing attachment file
			if (response.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
				// no existing attachment, create a new one
				LOGGER.debug("Updating links to a new links attachment file"); //$NON-NLS-1$
				// The file is posted as raw octet-stream with the Slug header giving its name, so
				// it is stored as "oslclinks.xml".
				HPQCRequest attachmentRequest = userClient.newPostRequestNoCT(attachmentsURI.toString(), linksXML);
				attachmentRequest.contentType("application/octet-stream"); //$NON-NLS-1$
				attachmentRequest.setHeader("Slug", "oslclinks.xml"); //$NON-NLS-1$ //$NON-NLS-2$
				HPQCResponse attachmentResponse = userClient.doRequest(attachmentRequest);
				if (attachmentResponse.getStatusCode() == 201) {
					String attachmentURL = attachmentResponse.getHeaders().getFirst("location"); //$NON-NLS-1$
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("location = " + attachmentURL); //$NON-NLS-1$
					}
				} 
				else {
					// undo the links attachments creation
					undoUpdate(entityURL);

					handleClientResponseException(attachmentResponse);
				}
			}
			else {
				// delete the URL attachments of the old links that are not in the new set
				try {
					// Old links must be read before the PUT below overwrites the file. If the file
					// cannot be read, getOSLCLinks returns an empty HPLinks and nothing is
					// deleted.
					HPLinks old = getOSLCLinks(entityURL);
					for (HPLink l : old.getLinks()) {
						String urlAttachment = l.getUrlAttachment();
						// Only old attachments missing from the new set are deleted, so a link
						// present in both keeps its attachment.
						if (urlAttachment != null && !currentURLAttachments.contains(urlAttachment)) {
							LOGGER.debug("Discarding stale attachment link " + urlAttachment.toString()); //$NON-NLS-1$
							HPQCRequest delRequest = userClient.newDeleteRequest(urlAttachment); 
							HPQCResponse delResponse = userClient.doRequest(delRequest);
							// A failed delete only logs a warning, and the stale shortcut stays on
							// the entity.
							if (delResponse.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
								String template = Messages.getString("HPQCManager.CouldNotDeleteURLAttachment"); //$NON-NLS-1$
								String message = MessageFormat.format(template, urlAttachment);
								LOGGER.warn(message);
							}
						}
					}
				} catch (Exception e) {
					// Any error while reading or deleting old links is logged, and the links file
					// is still written.
					String template = Messages.getString("HPQCManager.ProblemReadingOldLinks");
					String message = MessageFormat.format(template, entityURL);
					LOGGER.warn(message, e);
				}

				// update the links file
				LOGGER.debug("Updating links to existing links attachment file");
				HPQCRequest linksRequest = userClient.newPutRequestNoCT(attachmentURI.toString(), linksXML);
				linksRequest.contentType("application/octet-stream"); //$NON-NLS-1$
				HPQCResponse attachmentResponse = userClient.doRequest(linksRequest);
				if (attachmentResponse.getStatusType().getFamily() != Response.Status.Family.SUCCESSFUL) {
					undoUpdate(entityURL);
					
					handleClientResponseException(attachmentResponse);
				}
			}
			
			// update the description of the linkes file as an HTML link list
			HPEntity attachmentEntity = new HPEntity();
			HPFields attachmentFields = new HPFields();
			attachmentEntity.setFields(attachmentFields);
			HPField descField = new HPField();
			descField.setName("description"); //$NON-NLS-1$
			descField.setValue(links.toHTML());
			attachmentFields.getFields().add(descField);
			LOGGER.debug("Updating links attachment description");
			HPQCRequest descRequest = userClient.newPutRequest(attachmentURI.toString(), attachmentEntity);
			// The description is set in a separate PUT whose status is not checked, so a failure
			// here does not undo the update.
			userClient.doRequest(descRequest);

			// Reached only after the links file was written: check in and unlock.
			finalizeUpdate(entityURL);
			// end critical section
		} catch (ClientRuntimeException e) {
			undoUpdate(entityURL);			
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToCreateAttachmentForEntity"), entityURL) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$				
        } catch (RuntimeException e) {
        	// A WebApplicationException from handleClientResponseException is a RuntimeException.
        	// Failures above that already called undoUpdate therefore reach this catch and call it
        	// again before rethrowing.
        	undoUpdate(entityURL);			
        	throw e;
		}
	}

	/**
	 * Creates a URL attachment for the given entity identified by its URL. The name of the
	 * attachment is the same as 'name' with a '.url' suffix. It is stored as an 
	 * 'application/octet-stream' binary file.
	 *
	 * @param entityURL the entity URL
	 * @param name the name to use for the shortcut file in the attachment directory
	 * @param url the URL to use for the attachment (registered in the HPQC repository)
	 * @param description the description of the attachment
	 * @return the attachment URL or null if there is no attachment entity URL in the response
	 * @throws RESTException
	 */
	public String createURLAttachment(String entityURL, String name, String url, String description) throws RESTException {
		// begin critical section
		prepareUpdate(entityURL);

		// prepareUpdate runs before this try, so a failed lock or check-out is not followed by
		// undoUpdate.
		try {
			String location = createURLAttachmentInternal(entityURL, name, url, description);

			finalizeUpdate(entityURL);
			return location;
			// end critical section

		} catch (RESTException e) {
			undoUpdate(entityURL);			
			throw e;				
		} catch (RuntimeException e) {
			undoUpdate(entityURL);			
			throw e;
		}
	}
	
	/**
	 * Creates a URL attachment for the given entity identified by its URL from the
	 * given HP URL link. The name of the attachment is the same as the type of the
	 * HP link with a '.url' suffix. It is stored as an 'application/octet-stream' binary file.
	 *
	 * @param entityURL the entity URL
	 * @param link the HP link to use for creating the URL attachment
	 * @return the attachment URL or null if there is no attachment entity URL in the response
	 * @throws RESTException
	 */
	private String createURLAttachmentInternal(String entityURL, HPLink link) throws RESTException {
		// The link type becomes the attachment name, so two links of the same type get attachments
		// of the same name.
		String name = link.getType();
		String url = link.getResource();
		String label = link.getLabel();
		if (label == null) {
			label = link.getResource();
		}
		String description = "[" + link.getType() + "] " + label;  //$NON-NLS-1$//$NON-NLS-2
		return createURLAttachmentInternal(entityURL, name, url, description);
	}

	/**
	 * Creates a URL attachment for the given entity identified by its URL as a new attachment
	 * (in the 'attachments' sub-collection). The name of the attachment is the same as 'name'
	 * with a '.url' suffix. It is stored as an 'application/octet-stream' binary file.
	 *
	 * @param entityURL the entity URL
	 * @param name the name to use for the shortcut file in the attachment directory
	 * @param url the URL to use for the attachment (registered in the HPQC repository)
	 * @param description the description of the attachment
	 * @return the attachment URL or null if there is no attachment entity URL in the response
	 * @throws RESTException
	 */
	private String createURLAttachmentInternal(String entityURL, String name, String url, String description) throws RESTException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createURLAttachmentInternal(" + entityURL + ", " + name + ", " + url + ", " + description + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		try {
			URI attachmentURI = UriBuilder.fromPath(entityURL).
					segment("attachments"). //$NON-NLS-1$
					build();

			String linkName = name + ".url";  //$NON-NLS-1$
			// The body is an Internet Shortcut file: "[InternetShortcut]", a CRLF, then "URL="
			// followed by the target.
			String content = "[InternetShortcut]\r\nURL=" + url; //$NON-NLS-1$
			LOGGER.debug("Attaching URL shortcut to " + attachmentURI.toString()); //$NON-NLS-1$
			HPQCRequest request = userClient.newPostRequest(attachmentURI.toString(), content); 
			// The content type is replaced by octet-stream after the request is built, and Slug
			// gives the file name, e.g. "validatedBy.url".
			request.contentType("application/octet-stream"); //$NON-NLS-1$
			request.setHeader("Slug", linkName); //$NON-NLS-1$
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (response.getStatusCode() == 201) {
				ret = response.getHeaders().getFirst("location"); //$NON-NLS-1$
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret); //$NON-NLS-1$
				}
			} else {
				handleClientResponseException(response);
			}


			// set the attachment description
			HPEntity attachmentEntity = new HPEntity();
			HPFields attachmentFields = new HPFields();
			attachmentEntity.setFields(attachmentFields);
			HPField descField = new HPField();
			descField.setName("description"); //$NON-NLS-1$
			descField.setValue(description);
			attachmentFields.getFields().add(descField);

			LOGGER.debug("Updating the attachment description " + ret); //$NON-NLS-1$
			// The description is set with a second PUT on the returned Location; its status is not
			// checked.
			HPQCRequest descRequest = userClient.newPutRequest(ret, attachmentEntity);
			userClient.doRequest(descRequest);

			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages.getString("HPQCManager.FailedToCreateAttachmentForEntity"), entityURL) //$NON-NLS-1$
					+ " " + e.getMessage(), e); //$NON-NLS-1$				
		}
	}

	public String createTestFolder(ProjectContext context, HPEntity entity)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createTestFolder(" + context + ", " + entity
						+ ")");
			}
			entity.setType("test-folder");
			String testFoldersURL = getProjectURL(context) + '/'
					+ Type.TEST_PLANS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("domain URL = " + testFoldersURL);
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity));
				} catch (JAXBException e) {
					// if we can't serialize the entity just print the error
					LOGGER.error(e);
				}
			}

			HPQCRequest request = userClient.newPostRequest(testFoldersURL,
					entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				String location = response.getHeaders().getFirst("location");
				ret = location.substring(location.lastIndexOf("/") + 1);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorCreatingEntity"),
					context, "Test Folder")
					+ " " + e.getMessage(), e);
		}
	}

	public void deleteDefect(ProjectContext context, String defectID)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("deleteDefect(" + context + ", "
						+ defectID + ")");
			}
			String entityURL = getProjectURL(context) + "/"
					+ Type.DEFECTS.types + "/" + defectID;
			HPQCRequest request = userClient.newDeleteRequest(entityURL);

			HPQCResponse response = userClient.doRequest(request);
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorDeletingEntity"),
					context, defectID, "Defect")
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * tries to find the folder which represents RRC Requirement projects at the
	 * domain/project level. If the folder doesn't exist it is created
	 * 
	 * @param pContext
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws RESTException
	 */
	@Deprecated
	public HPEntity getRequirementCollectionsFolder(ProjectContext pContext)
			throws UnsupportedEncodingException, RESTException {
		String query = "name[" + REQUIREMENTS_FOLDER_NAME + "]";

		// Only the first match by name is read. If none exists, the folder is created at the root
		// (parent-id 0) and then fetched back.
		HPEntities entities = query(pContext, query, Type.REQUIREMENTS, 1);

		List<HPEntity> eList = entities.getEntities();
		if (eList.size() == 0) {// need to create the folder
			String requirementId = createRequirementsFolder(pContext);
			HPEntity requirments = getRequirement(pContext, requirementId);
			eList.add(requirments);
		}
		return eList.get(0);
	}

	/**
	 * Creates a collections folder for RRC Requirement projects
	 * 
	 * @param pContext
	 *            project context
	 * @return id of the created entity
	 * @throws RESTException
	 */
	@Deprecated
	private String createRequirementsFolder(ProjectContext pContext)
			throws RESTException {
		HPEntity newRequirment = new HPEntity();

		HPFields fields = newRequirment.getFields();

		HPField typeIdField = new HPField();
		typeIdField.setName("type-id");
		typeIdField.setValue("1");
		fields.getFields().add(typeIdField);

		HPField parentField = new HPField();
		parentField.setName("parent-id");
		parentField.setValue("0");
		fields.getFields().add(parentField);

		HPField descriptionField = new HPField();
		descriptionField.setName("req-comment");
		descriptionField
				.setValue("Proxy Requirements from Rational Requirements Composer");
		fields.getFields().add(descriptionField);

		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(REQUIREMENTS_FOLDER_NAME);
		fields.getFields().add(nameField);

		return createRequirement(pContext, newRequirment);
	}

	/**
	 * 
	 * @param context
	 * @param parentId
	 * @param folderName
	 * @param description
	 * @return
	 * @throws RESTException
	 */
	public String createRequirementFolder(ProjectContext context,
			String parentId, String folderName, String description)
			throws RESTException {
		HPEntity entity = new HPEntity();
		HPFields fields = new HPFields();
		entity.setFields(fields);

		HPField typeIdField = new HPField();
		typeIdField.setName("type-id");
		typeIdField.setValue("1");
		fields.getFields().add(typeIdField);

		HPField nameField = new HPField();
		nameField.setName("name");
		nameField.setValue(folderName);
		fields.getFields().add(nameField);

		HPField parentField = new HPField();
		parentField.setName("parent-id");
		parentField.setValue(parentId);
		fields.getFields().add(parentField);

		HPField descriptionField = new HPField();
		// The description field is "description" on V11_5 and "req-comment" on other versions.
		if(serverProperties.getVersion().equals(HPServerProperties.Version.V11_5)) {
			descriptionField.setName("description");
		}
		else {
			descriptionField.setName("req-comment");
		}
		descriptionField.setValue(description);
		fields.getFields().add(descriptionField);

		return createRequirement(context, entity);
	}

	public HPEntity getHPEntity(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntity(" + URL + ")");
		}

		HPEntity entity = doGetGenericType(URL, HPEntity.class);
		// The context is parsed from the URL, so its domain and project keep any percent-encoding
		// found there.
		entity.setContext(getProjectContext(URL));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entity = " + entity);
		}
		return entity;

	}

	public HPEntities getHPEntities(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntities(" + URL + ")");
		}

		HPEntities entities = doGetGenericType(URL, HPEntities.class);
		// Paging happens only when the first response holds fewer entities than the total and the
		// URL has no "page-size" anywhere in it. Any URL built with page-size returns just that
		// one page, and that includes every query(...) call.
		if ((entities.getTotalEntities() < entities.getTotalResults())
				&& (URL.indexOf("page-size") == -1)) {
			// fetch the remaining results page by page
			int remaining = entities.getTotalResults()
					- entities.getTotalEntities();
			// The size of the first page is reused for the rest. Example: a total of 230 with 100
			// in the first page gives remaining 130 and requests at start-index 101 and 201;
			// remaining goes 130, 30, -70 and the loop ends.
			int pageSize = entities.getTotalEntities();
			// start-index counts from one here. The first page covered items 1 to pageSize, so the
			// next request starts at pageSize + 1.
			int startIndex = pageSize + 1;
			while (remaining > 0) {
				String pagedParam = "page-size=" + pageSize + "&start-index="
						+ startIndex;
				String pagedURL = null;
				// Use "?" or "&" so the paging parameters join an existing query string such as
				// fields or order-by instead of starting a second one.
				if (URL.indexOf("?") == -1) {
					pagedURL = URL + "?" + pagedParam;
				} else {
					pagedURL = URL + "&" + pagedParam;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("getEntities(" + pagedURL + ")");
				}
				HPEntities pagedEntities = doGetGenericType(pagedURL,
						HPEntities.class);
				// Pages are appended in request order into the first response object, which is the
				// one returned.
				entities.addEntities(pagedEntities);
				remaining -= pageSize;
				startIndex += pageSize;
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entities = " + entities);
		}
		return entities;

	}

	private HPFavorites getHPFavorites(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntities(" + URL + ")");
		}

		HPFavorites favorites = doGetGenericType(URL, HPFavorites.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entities = " + favorites);
		}
		return favorites;
	}

	private HPFavorite getHPFavorite(String URL) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getEntities(" + URL + ")");
		}

		HPFavorite favorite = doGetGenericType(URL, HPFavorite.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entities = " + favorite);
		}
		return favorite;
	}

	private <ClassType> ClassType doGetGenericType(String URL,
			Class<ClassType> entityClass) {
		HPQCRequest request = userClient.newGetRequest(URL);
		HPQCResponse response = userClient.doResourceRequest(request);

		// A non-200 status always throws, so the entity below is read only for a 200.
		if (response.getStatusCode() != 200) {
			handleClientResponseException(response);

		}
		ClassType entity = response.getEntity(entityClass);

		return entity;
	}

	public String createRequirement(ProjectContext context, HPEntity entity)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createRequirement(" + context + ", " + entity
						+ ")");
			}

			entity.setType("requirement");
			HPField nameField = entity.getField("name");
			nameField.setValue(truncateFieldValue(nameField.getValue()));

			String requirmentsCollectionURL = getProjectURL(context) + '/'
					+ Type.REQUIREMENTS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement collection URL = "
						+ requirmentsCollectionURL);
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity));
				} catch (JAXBException e) {
					// if we can't serialize the entity just print the error
					LOGGER.error(e);
				}
			}

			HPQCRequest request = userClient.newPostRequest(
					requirmentsCollectionURL, entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				String location = response.getHeaders().getFirst("location");
				ret = location.substring(location.lastIndexOf("/") + 1);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorCreatingEntity"),
					context, "Requirement")
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * Update Title and Rich Content are supported
	 * @throws RESTException 
	 */
	public void updateRequirement(ProjectContext context, String id,
			String title, String richContent) throws RESTException {
		HPEntity entity = new HPEntity();
		entity.setType("requirement");
		// Only name and req-rich-content are sent; other fields are not part of the PUT.
		List<HPField>fields = entity.getFields().getFields();
		HPField titleField = new HPField();	
		titleField.setName("name");
		titleField.setValue(title);
		fields.add(titleField);
		
		HPField richContentField = new HPField();
		richContentField.setName("req-rich-content");
		richContentField.setValue(richContent);
		fields.add(richContentField);
		
		// The URL must be set before updateEntity, which uses it for locking, versioning and the
		// PUT.
		entity.setUrl(getProjectURL(context)+'/'+Type.REQUIREMENTS.types+'/'+id);
		
		try{
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateRequirement(" + entity.getUrl() + ", " + entity
						+ ")");
			}
			updateEntity(entity);
		}
		catch(ClientRuntimeException e){
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"),
					entity)+ " " + e.getMessage(), e);
		}
	}
	
	/**
	 * Update Title and Description are supported
	 * @throws RESTException 
	 */
	public void updateTestCase(ProjectContext context, String id,
			String title, String description) throws RESTException {
		HPEntity entity = new HPEntity();
		entity.setType("test");
		List<HPField>fields = entity.getFields().getFields();
		HPField titleField = new HPField();	
		titleField.setName("name");
		titleField.setValue(title);
		fields.add(titleField);
		
		HPField descriptionField = new HPField();
		descriptionField.setName("description");
		descriptionField.setValue(description);
		fields.add(descriptionField);
		
		entity.setUrl(getProjectURL(context)+'/'+Type.TEST_CASES.types+'/'+id);
		
		try{
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateTestCase(" + entity.getUrl() + ", " + entity
						+ ")");
			}
			updateEntity(entity);
		}
		catch(ClientRuntimeException e){
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"),
					entity)+ " " + e.getMessage(), e);
		}
	}

	public String createDefect(ProjectContext context, HPEntity entity)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createDefect(" + context + ", " + entity + ")");
			}
			entity.setType("defect");
			String defectCollectionURL = getProjectURL(context) + '/'
					+ Type.DEFECTS.types;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("defect collection url is = " + defectCollectionURL);
				try {
					LOGGER.debug("POST content:\n" + serializePojo(entity));
				} catch (JAXBException e) {
					// if we can't serialize the entity just print the error
					LOGGER.error(e);
				}
			}
			HPQCRequest request = userClient.newPostRequest(defectCollectionURL,
					entity);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				String location = response.getHeaders().getFirst("location");
				ret = location.substring(location.lastIndexOf("/") + 1);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorCreatingEntity"),
					context, "Defect")
					+ " " + e.getMessage(), e);
		}
	}

	public String createDefectLink(ProjectContext context, String defectID,
			HPDefectLink defectLink) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createDefectLink(" + context + ", " + defectID
						+ ", " + defectLink + ")");
			}
			String defectURL = getProjectURL(context) + "/"
					+ Type.DEFECTS.types + "/" + defectID;
			// Type.DEFECTS.type + "-links" gives "defect-links".
			String defectCollectionURL = defectURL + '/'
					+ Type.DEFECTS.type + "-links";
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("defect link collection url is = " + defectCollectionURL);
			}
			HPQCRequest request = userClient.newPostRequest(defectCollectionURL,
					defectLink);
			HPQCResponse response = userClient.doRequest(request);
			String ret = null;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("status = " + response.getStatusCode());
			}
			if (response.getStatusCode() == 201) {
				// Unlike createDefect, this returns the full Location URL, not just the id.
				ret = response.getHeaders().getFirst("location");
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("location = " + ret);
				}
			} else {
				handleClientResponseException(response);
			}
			return ret;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToCreateDefectLink"),
					context, defectID)
					+ " " + e.getMessage(), e);
		}
	}

	private static WebApplicationException createExceptionForClientResponse(
			final ClientResponse response) {

		// The message has the form "<code>: <reason>\n\n<body>", e.g. "500: Internal Server
		// Error\n\n" followed by the body.
		int code = response.getStatusCode();
		String message = response.getMessage();

		String body = response.getEntity(String.class);

		String responseMessage = code + ": " + message + "\n\n" + body;
		Response res = Response.status(code).entity(responseMessage).build();
		return new WebApplicationException(res);
	}

	/**
	 * Builds the message from the error title and adds the first line of the server stack when it
	 * differs. Example: title "Update failed." with stack "X: Field is read-only\r\n..." gives
	 * "Update failed. Field is read-only". A title without a final period is joined with ": "
	 * instead.
	 */
	private static WebApplicationException toWebApplicationException(
			final HPQCRestException restException) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("HP ALM Exception ID: " + restException.getId());
			LOGGER.debug("Exception Title: " + restException.getTitle());
			LOGGER.debug("Stack: " + restException.getStack());
			LOGGER.debug("Properties: " + restException.getProperties());
		}

		String message = restException.getTitle();
		String stack = restException.getStack();
		if (stack != null) {
			try {
				// The stack title is the text between the first ": " and the first line break,
				// trying CRLF before LF. If either is missing, the title is used as is.
				int beginIndex = stack.indexOf(": ");
				int endIndex = stack.indexOf("\r\n");
				if (endIndex == -1) {
					endIndex = stack.indexOf("\n");
				}
				if ((beginIndex != -1) && (endIndex != -1)) {
					String stackTitle = stack.substring(beginIndex + 2,
							endIndex);
					if (!stackTitle.equals(message)) {
						if (message.endsWith(".")) {
							message = message + " " + stackTitle;
						} else {
							message = message + ": " + stackTitle;
						}
					}
				}
			} catch (Exception e) {
				// Any problem here, such as ": " appearing only after the first line break, is
				// logged and the title is kept unchanged.
				LOGGER.error(e.getLocalizedMessage(), e);
			}
		}

		// Only two server error ids get their own status: entity-not-found becomes 404 and
		// operation-forbidden becomes 403. Every other id becomes 409.
		if ("qccore.entity-not-found".equals(restException.getId())) {
			Response res = Response.status(Response.Status.NOT_FOUND)
					.entity(message).build();
			return new WebApplicationException(res);
		} else if ("qccore.operation-forbidden".equals(restException.getId())) {
			Response res = Response.status(Response.Status.FORBIDDEN)
					.entity(message).build();
			return new WebApplicationException(res);
		}
		// treat as 409 conflict
		Response res = Response.status(Response.Status.CONFLICT)
				.entity(message).build();
		return new WebApplicationException(res);
	}

	public void updateTestFolder(HPEntity entity) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateTestFolder("
						+ entity.getUrl() + ", " + entity + ")");
			}
			entity.setType("test-folder");
			updateEntity(entity);
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"), entity)+ " " + e.getMessage(), e);
		}
	}

	public void updateTest(HPEntity entity) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("updateTest("
						+ entity.getUrl() + ", " + entity + ")");
			}
			entity.setType("test");
			updateEntity(entity);
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToUpdateEntity"), entity)+ " " + e.getMessage(), e);
		}
	}

	/**
	 * Wraps the PUT in prepareUpdate and finalizeUpdate. Only 200 counts as success; on any other
	 * status the lock or check-out is undone before the exception is thrown.
	 */
	public void updateEntity(HPEntity entity) throws RESTException {
		LOGGER.debug("Updating entity " + entity.getUrl());
		prepareUpdate(entity.getUrl());
		HPQCRequest request = userClient.newPutRequest(entity.getUrl(), entity);
		HPQCResponse response = userClient.doRequest(request);
		if (response.getStatusCode() != 200) {
			undoUpdate(entity.getUrl());
			handleClientResponseException(response);
		}
		finalizeUpdate(entity.getUrl());
	}

	/**
	 * Locks only an unlocked entity. A lock already held by this session is accepted as is. A lock
	 * held by another user, or any other status, throws LockingException carrying the status.
	 */
	void lockEntity(URI entityURI) throws LockingException {
		HPLockStatus.Status lockStatus = getLockStatus(entityURI.toString());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Current lock status " + lockStatus);
		}
		LOGGER.debug("Locking entity " + entityURI.toString());
		if (lockStatus.equals(HPLockStatus.Status.LOCKED_BY_OTHER)) {
			throw new LockingException(
					Messages.getString("HPQCManager.VCLockedByOther"),
					lockStatus);
		}
		if (lockStatus.equals(HPLockStatus.Status.LOCKED_BY_ME)) {
			return;
		}
		if (lockStatus.equals(HPLockStatus.Status.UNLOCKED)) {
			URI lockURI = UriBuilder.fromUri(entityURI).segment(
					new String[] { "lock" }).build(new Object[0]);
			// The lock is requested with an empty POST and no content type; both 200 and 201 count
			// as success.
			HPQCRequest request = userClient.newPostRequestNoCT(lockURI
					.toString(), "");
			HPQCResponse response = userClient.doRequest(request);
			if (LOGGER.isDebugEnabled()) {
				// The extra status read is only for debug logging and costs one request.
				lockStatus = getLockStatus(entityURI.toString());
				LOGGER.debug("Current lock status " + lockStatus);
			}
			if ((response.getStatusCode() != 201)
					&& (response.getStatusCode() != 200)) {
				try {
					handleClientResponseException(response);
				} catch (Exception e) {
					// Any failure from the status check is wrapped, so callers see only
					// LockingException.
					throw new LockingException(e);
				}
			}
			return;
		}
		throw new LockingException(MessageFormat.format(Messages
				.getString("HPQCManager.VCUnknownLockStatus"), new Object[] {
				lockStatus.getValue() }), lockStatus);
	}

    // Methods for managing version control

    void unlockEntity (URI entityURI) throws LockingException
    {
        // Unlocks only a lock held by this session. An unlocked entity also throws, which is why
        // finalizeUpdate and undoUpdate catch LockingException.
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

            // Only 200 counts as success for this DELETE, unlike the lock request.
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


    /**
     * Reads the static serverProperties, which is set once a manager has been constructed for the
     * current base URL.
     */
    public boolean isALMVersion11() {
	    return serverProperties.getVersion().equals(HPServerProperties.Version.V11_0);
    }

    public boolean isALMVersion115() {
        return serverProperties.getVersion().equals(HPServerProperties.Version.V11_5);
    }

    /**
     * Returns false when the session user already has the entity checked out, so no second
     * check-out is made. Returns true for "Checked_In" or an empty status. Another user's
     * check-out, "Read_Only" and any other status throw VersionControlException. The three fields
     * read below must be present on the entity.
     */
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

        // canCheckIn never returns false. It returns true only for a check-out held by the session
        // user and throws for every other status, including an empty one.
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
		// The check-out comment is sent as XML in the request body; 200 and 201 both count as
		// success.
		HPQCRequest request = userClient.newPostRequestNoCT(checkoutURI.toString(), "<VersionParameters><Comment>IBM Rational OSLC adapter for HPALM checking out resource</Comment></VersionParameters>");
		HPQCResponse response = userClient.doRequest(request);
		if (LOGGER.isDebugEnabled()) LOGGER.debug(getVersionInfo(entityURI.toString()));
        if (response.getStatusCode() !=  201 &&  response.getStatusCode() !=  200) {
        	handleClientResponseException(response);
		}
	}


    private void undoCheckOutEntity(URI entityURI) throws RESTException
    {
        // Only vc-status "Checked_Out" is tested, not which user holds the check-out.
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
			// The empty owner "owner['']" selects entities that have no owner.
			return "owner['']";
		case RECENT_DEFECTS:
            // null adds no filter, so the list is only ordered by last modification.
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
            return query(context, scopeType, parameters);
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
        	// No page-size is set, so getHPEntities reads every page; the most recently modified
        	// entities come first.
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
		// Builds one OR query over all ids: {1, 2, 3} gives "{id[1 or 2 or 3]}" and an empty set
		// gives "{id[]}". The set's iteration order does not affect the result.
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
		// No page-size is set, so getHPEntities reads every page.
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
			// parentIds must not be null; an empty string searches every folder. The results'
			// folder names are cached for getRequirementFolderName.
			HPEntities results = searchArtifactInFolder(context, terms, "", "requirements");
			retrieveParentFolderNames(context, results, "requirements");
			return results;
		}

		/*
		 * Build an array of the selected parent folder IDs, and build an encoded list for later
		 */

		Set<String> pIds = new HashSet<String>(Arrays.asList(parentIds.split(",")));
		// Ids are joined with an already encoded " or " ("%20or%20") because the list is later
		// placed between separately encoded pieces and must not be encoded twice. Example: "12,15"
		// gives "12%20or%2015" in set order. Duplicates in parentIds are dropped by the set.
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
			// Reads the hierarchical paths of the selected folders for matching the folders below
			// them.
			String queryUrl = getProjectURL(context) + "/" + "requirements" + "?query=" + URLEncoder.encode("{id[", "UTF-8") + parentIdFilterBuff.toString() + URLEncoder.encode("]}", "UTF-8")
					+ "&fields=" + "hierarchical-path";

			HPEntities selectedFolders = getHPEntities(queryUrl);
			for (HPEntity folder : selectedFolders.getEntities())
			{
				if (hierPathBuffer.length() > 0)
					hierPathBuffer.append("%20or%20");
				// The trailing "*" makes the filter match folders below this path.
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
			// The opening brace is left open here; the folder clause and type filter appended
			// below close it.
			if (terms.matches("^\\d+$")) // All digits means an artifact ID
			{
				queryUrl += "&query=" + URLEncoder.encode("{id[" + terms + "]", "UTF-8");
			} else if (!terms.isEmpty())
			{
				// Runs of whitespace become "*" and the term is wrapped in "*", so "login page"
				// becomes "*login*page*".
				queryUrl += "&query=" + URLEncoder.encode("{name[*" + terms.replaceAll("\\s+", "*") + "*]", "UTF-8");
			} else
			{
				// An empty term still restricts the search to the selected folders and excludes
				// type 1.
				queryUrl += "&query=" + URLEncoder.encode("{type-id[NOT=1]", "UTF-8");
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
		// With null terms no query is added, so all requirements of the project are read without
		// any folder restriction.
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
			// With no folder selected, every test is searched, and parent names are read from the
			// test-folders collection.
			HPEntities results = searchArtifactInFolder(context, terms, "", "tests");
			retrieveParentFolderNames(context, results, "test-folders");
			return results;
		}

		/*
		 * Build an array of the selected parent folder IDs, and build an encoded list for later
		 */

		Set<String> pIds = new HashSet<String>(Arrays.asList(parentIds.split(",")));
		// Encoded " or " list as in searchRequirements, e.g. "3,8" gives "3%20or%208".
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
			// First query: the hierarchical paths of the selected folders.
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

			// Second query: the folders matched by those paths with a trailing wildcard, read with
			// id and name.
			queryUrl = getProjectURL(context) + "/" + "test-folders" + "?query=" + URLEncoder.encode("{hierarchical-path[", "UTF-8") + hierPathBuffer.toString() + URLEncoder.encode("*]}", "UTF-8")
					+ "&fields=" + "id" + "," + "name";
			HPEntities allParentFolders = getHPEntities(queryUrl);

			/*
			 * We will need the IDs of all the folders in an encoded string for later use plus we'll need to update our cache
			 */

			for (HPEntity folder : allParentFolders.getEntities())
			{
				// Only ids not already selected are added, so each id appears once in the filter.
				if (pIds.add(folder.getField("id").getValue()))
					parentIdFilterBuff.append("%20or%20" + folder.getField("id").getValue());
				// All names are cached here, which is why this branch returns without calling
				// retrieveParentFolderNames.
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

	/**
	 * Reads the names of all distinct parent folders of the results in one query and caches them.
	 * An empty result makes no request, and every result must carry a parent-id field.
	 */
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

		// parent-id is read so that folder names can be looked up for the results.
		String queryUrl = getProjectURL(context) + "/" + urlTypeSegment + "?fields=" + "id" + "," + "name" + "," + "parent-id";

		/*
		 * If the user has typed in the search filter then we need the artifacts in the selected folders
		 * that match that search term.
		 */

		if (terms != null)
		{
			// Digit-only terms search by id and other non-empty terms by name; both are limited to
			// the encoded parent list. A null or empty term adds no query, so every artifact of
			// the type is returned regardless of parents.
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
		// page-size is set, so at most one page of up to 100 entries is returned.
		String testsURL = getProjectURL(context) + '/' + "requirements" + "?query=" + query + "&page-size=" + pageSize2HPQCPageSize(pageSize);
		return getHPEntities(testsURL);
	}

	public HPEntities getTestsForPlan(ProjectContext context, String planId, int startIndex, int pageSize) throws UnsupportedEncodingException, RESTException
	{
		String query = URLEncoder.encode("{parent-id[" + planId + "]}", "UTF-8");
		// One page starting at startIndex; getHPEntities does not page any further.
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
		// test-set.id filters instances by the id of their test set.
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
			// queryParameterString must begin with "?" because it is appended directly.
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
			// No match returns null; more than one match is logged and also returns null.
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
		// The runs come from a single response without the paging of getHPEntities and are then
		// filtered here.
		HPEntities entities = getTestRunsFromQuery(context, "?query=" + URLEncoder.encode("{test-id[" + testID + "];test-instance[" + testInstance + "]}", "UTF-8") + "&fields=id,name,testcycl-id");
		HPEntities runs = new HPEntities();

		for (HPEntity entity : entities.getEntities())
		{
			// testcycl-id is compared as an exact string and must be present on every run.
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

			// fields=name limits the response to the name field.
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

	public HPAudits getAuditsByIds(ProjectContext projectContext, String type,
			List<String> ids) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAuditsById(" + projectContext + "," + ids
						+ ")");
			}
			HPAudits audits = new HPAudits();
			// An empty id list returns an empty result without any request.
			if (ids.size() == 0) {
				return audits;
			}
			// Ids are sent in batches of 100 per request, joined by " or ". Example: 250 ids give
			// 3 requests with 100, 100 and 50 ids.
			int batchSize = 100;
			for (int index = 0; index < ids.size();) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < batchSize && index < ids.size(); i++) {
					sb.append(ids.get(index));
					index++;
					// No " or " follows the last id of a batch or of the whole list.
					if (i + 1 == batchSize || index == ids.size()) {
						break;
					}
					sb.append(" or ");
				}
				String queryURL = URLEncoder.encode("{" + "parent-type" + "["
						+ type + "]" + ";" + "parent-id" + "["
						+ sb.toString() + "]" + "}", "UTF-8");
				queryURL += "&" + URLEncoder.encode("order-by={time[asc]}", "UTF-8");
				// URLEncoder writes spaces as "+", which are turned into "%20" here; e.g. "1 or 2"
				// is sent as "1%20or%202".
				String auditURL = getProjectURL(projectContext)
						+ "/"
						+ "audits"
						+ "?"
						+ "query="
						+ queryURL.replace("+", "%20");
				HPQCRequest request = this.userClient.newGetRequest(auditURL);
				HPQCResponse response = this.userClient.doResourceRequest(request);
				// handle non-expected HTTP return status
				if (response.getStatusCode() != 200) {
					handleClientResponseException(response);
				}
				HPAudits batchAudits = response.getEntity(HPAudits.class);
				audits.addAudits(batchAudits);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("audits = " + audits);
			}
			return audits;
		} catch (Exception e) {
			// Every failure, including a WebApplicationException from a bad status, is wrapped
			// here as a RESTException.
			throw new RESTException(MessageFormat.format(
					"Failed to get audits by ids for type {0}", projectContext,
					type)
					+ " " + e.getMessage(), e);
		}
	}

	public HPAudits getAuditsByEntity(ProjectContext projectContext,
			String type, String id) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getAuditsByEntity(" + projectContext + "," + ")");
			}
			String auditURL = getProjectURL(projectContext) + "/" + type + "/"
					+ id + "/" + "audits";
			HPQCRequest request = this.userClient.newGetRequest(auditURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			HPAudits audits = response.getEntity(HPAudits.class);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("audits = " + audits);
			}
			return audits;
		} catch (Exception e) {
			throw new RESTException(MessageFormat.format(
					"Failed to get audits by entity for type {0}",
					projectContext, type)
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * return a Test Set title from its id
	 * 
	 * @param pc
	 *            the project context.
	 * @param id
	 *            the Test Set id.
	 * @return the Test Set title.
	 * @throws RESTException
	 */
	public String getTestSetTitle(ProjectContext pc, String id)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestSetTitle(" + pc + "," + id + ")");
			}
			String testSetURL = getProjectURL(pc) + "/" + "test-sets" + "/"
					+ id + "?" + "fields" + "=" + "name";
			HPEntity testSet = getHPEntity(testSetURL);
			return testSet.getField("name").getValue();
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorReadingEntityWithID"),
					pc, id, "Test Set") + " " + e.getMessage(), e);
		}
	}

	public HPCustomization getTestFields(ProjectContext pc)
			throws RESTException {

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestFields(" + pc + ")");
			}
			// One cached entry per kind; a different project URL replaces it, so alternating
			// between projects refetches every time.
			if (this.useCachedFieldCollections && testFieldsCollection != null && getProjectURL(pc).equals(testFieldsProjectURL)) {
				LOGGER.trace("Using cached test fields collection");
				return testFieldsCollection;
			}

			String testFieldsCollectionURL = getProjectURL(pc) + "/"
					+ "customization" + "/" + "entities" + "/" + "test"
					+ "/" + "fields";
			HPQCRequest request = this.userClient
					.newGetRequest(testFieldsCollectionURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			testFieldsCollection = response.getEntity(HPCustomization.class);
			testFieldsProjectURL = getProjectURL(pc);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test fields collection = "
						+ testFieldsCollection);
			}
			return testFieldsCollection;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityFields"),
					pc, "Test Case") + " " + e.getMessage(), e);
		}

	}

	public HPLists getRequirementLists(ProjectContext pc) throws RESTException {

		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementLists(" + pc + ")");
			}
			if (this.useCachedFieldCollections && requirementLists != null && getProjectURL(pc).equals(requirementListsProjectURL)) {
				LOGGER.trace("Using cached requirement lists");
				return requirementLists;
			}

			String url = getProjectURL(pc) + "/" + "customization" + "/"
					+ "entities" + "/" + "requirement" + "/" + "lists";
			HPQCRequest request = this.userClient.newGetRequest(url);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			requirementLists = response.getEntity(HPLists.class);
			requirementListsProjectURL = getProjectURL(pc);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement lists = " + requirementLists);
			}
			return requirementLists;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityLists"),
					pc, "Test Case") + " " + e.getMessage(), e);
		}

	}

	public HPLists getTestLists(ProjectContext pc) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getTestLists(" + pc + ")");
			}
			if (this.useCachedFieldCollections && testLists != null && getProjectURL(pc).equals(testListsProjectURL)) {
				LOGGER.debug("Using cached test lists");
				return testLists;
			}
			String url = getProjectURL(pc) + "/" + "customization" + "/"
					+ "entities" + "/" + "test" + "/" + "lists";
			HPQCRequest request = this.userClient.newGetRequest(url);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			testLists = response.getEntity(HPLists.class);
			testListsProjectURL = getProjectURL(pc);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("test fields lists = " + testLists);
			}
			return testLists;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityLists"),
					pc, "Test Case") + " " + e.getMessage(), e);
		}
	}

	/**
	 * get fields for a Requirement. It can return a cached collection if
	 * parameter useCachedFieldCollections is set to true
	 * 
	 * @param pc
	 *            the project context.
	 * @return the Requirement fields.
	 * @throws RESTException
	 */
	public HPCustomization getRequirementFields(ProjectContext pc)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementFields(" + pc + ")");
			}
			if (this.useCachedFieldCollections
					&& requirementFieldsCollection != null
					&& getProjectURL(pc).equals(requirementFieldsProjectURL)) {
				LOGGER.debug("Using cached requirement fields collection");
				return requirementFieldsCollection;
			}
			String requirementFieldsCollectionURL = getProjectURL(pc) + "/"
					+ "customization" + "/" + "entities" + "/"
					+ "requirement" + "/" + "fields";
			HPQCRequest request = this.userClient
					.newGetRequest(requirementFieldsCollectionURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			requirementFieldsCollection = response
					.getEntity(HPCustomization.class);
			requirementFieldsProjectURL = getProjectURL(pc);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("requirement fields collection = "
						+ requirementFieldsCollection);
			}
			return requirementFieldsCollection;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityFields"),
					pc, "Requirement") + " " + e.getMessage(), e);
		}
	}

	public HPTypes getRequirementTypes(ProjectContext pc) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getRequirementTypes(" + pc + ")");
			}
			String requirementFieldsCollectionURL = getProjectURL(pc) + "/"
					+ "customization" + "/" + "entities" + "/"
					+ "requirement" + "/" + "types";
			HPQCRequest request = this.userClient
					.newGetRequest(requirementFieldsCollectionURL);
			HPQCResponse response = this.userClient.doResourceRequest(request);
			// handle non-expected HTTP return status
			if (response.getStatusCode() != 200) {
				handleClientResponseException(response);
			}
			return response.getEntity(HPTypes.class);
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.ErrorGettingEntityFields"),
					pc, "Requirement") + " " + e.getMessage(), e);
		}
	}

	/**
	 * returns the permissions for entities of a given type.
	 */
	public HPPermissions getPermissions(ProjectContext pc, Type type)
			throws JAXBException {
		String projectURL = getProjectURL(pc);
		String entityName;

		switch (type) {
		case REQUIREMENTS:
			entityName = "requirement";
			break;
		case TEST_INSTANCES:
			entityName = "test-instance";
			break;
		case TEST_PLANS:
			entityName = "test-folder";
			break;
		case TEST_CASES:
			entityName = "test";
			break;
		case TEST_SETS:
			entityName = "test-set";
			break;
		case TEST_RUNS:
			entityName = "run";
			break;
		case DEFECTS:
			entityName = "defect";
			break;
		// Unreachable for the current constants; a new Type without a case returns null.
		default:
			return null;
		}

		URI uri = UriBuilder.fromUri(projectURL).path("customization")
				.path("entities").path(entityName).path("permissions")
				.build();

		// The permission classes live in their own package, so a separate context is built on each
		// call.
		JAXBContext jaxbContext = JAXBContext
				.newInstance("com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions");

		HPQCRequest request = this.userClient.newGetRequest(uri.toString());
		request.accept("application/xml; charset=utf-8");

		HPQCResponse response = this.userClient.doResourceRequest(request);

		// handle non-expected HTTP return status
		if (response.getStatusCode() != 200) {
			handleClientResponseException(response);
		}

		InputStream stream = response.getEntity(InputStream.class);
		// parse without DTDs and external entities
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
			return (HPPermissions) jaxbContext
					.createUnmarshaller().unmarshal(reader);
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	/**
	 * get the user favorites.
	 * 
	 * @param pc
	 *            the project context.
	 * @return the list of favorites
	 * @throws RESTException
	 */
	public HPFavorites getAllFavorites(ProjectContext pc) throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getFavorites(" + pc + ")");
			}
			String favoritesURL = getProjectURL(pc) + "/" + "favorites";
			HPFavorites favorites = getHPFavorites(favoritesURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("favorites = " + favorites);
			}
			return favorites;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(Messages
					.getString("HPQCManager.FailedToGetFavorites"), pc)
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * get a user favorite.
	 * 
	 * @param pc
	 *            the project context.
	 * @param favoriteID
	 *            the favorite id.
	 * @return the favorite.
	 * @throws RESTException
	 */
	public HPFavorite getFavorite(ProjectContext pc, int favoriteID)
			throws RESTException {
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getFavorites(" + pc + ")");
			}
			String favoriteURL = getProjectURL(pc) + "/"
					+ "favorites" + "/" + favoriteID;
			HPFavorite favorite = getHPFavorite(favoriteURL);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("favorite = " + favorite);
			}
			return favorite;
		} catch (ClientRuntimeException e) {
			throw new RESTException(MessageFormat.format(
					Messages.getString("HPQCManager.FailedToGetFavoriteForID"),
					pc, favoriteID)
					+ " " + e.getMessage(), e);
		}
	}

	/**
	 * get a user favorite for the specified name.
	 * 
	 * @param pc
	 *            the project context.
	 * @return the favorite.
	 * @throws RESTException
	 */
	public HPFavorite findFavorite(ProjectContext pc, String favoriteName)
			throws RESTException {
		// The name must match exactly, with case; the first match wins, and no match throws
		// RESTException.
		HPFavorites favorites = getAllFavorites(pc);
		List<HPFavorite> favoritesList = favorites.getFavorites();
		for (Iterator<HPFavorite> it = favoritesList.iterator(); it.hasNext();) {
			HPFavorite currentFavorite = it.next();
			if (favoriteName.equals(currentFavorite.getName())) {
				return currentFavorite;
			}
		}
		throw new RESTException(MessageFormat.format(Messages
				.getString("HPQCManager.FailedToFindFavoriteForName"), pc,
				favoriteName));
	}

	/**
	 * Wraps the arguments in QueryParameters; no start index is set here.
	 */
	public HPEntities query(ProjectContext pc, String queryString,
			Type entityType, int pageSize) throws RESTException,
			UnsupportedEncodingException {
		QueryParameters queryParameters = new QueryParameters();
		queryParameters.setPageSize(pageSize);
		queryParameters.setFilter(queryString);
		return query(pc, entityType, queryParameters);
	}

	/**
	 * start-index and page-size are always added, so getHPEntities returns one page only. A filter
	 * without a leading brace is wrapped, e.g. "owner[user1]" becomes "{owner[user1]}"; a null
	 * filter adds no query.
	 */
	public HPEntities query(ProjectContext pc, Type entityType,
			QueryParameters queryParameters) throws RESTException,
			UnsupportedEncodingException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("query(" + pc + ", " + entityType + ", " + queryParameters + ")");
		}
		String entityContext = getEntityContext(entityType);
		String searchURL = getQueryBase(pc, entityContext, queryParameters.getOrderBy(), queryParameters.getPageSize());

		// add the start-index parameter
		searchURL += "&" + "start-index" + "=" + queryParameters.getStartIndex();

		// add the query parameter
		String query = queryParameters.getFilter();
		if (query != null) {
			if (!query.startsWith("{")) {
				query = "{" + query + "}";
			}
			String encodedQuery = HP_URLEncoder.encode(query, "UTF-8");
			encodedQuery = encodedQuery.replaceAll("\\+", "%20");
			searchURL += "&" + "query" + "=" + encodedQuery;
		}
		return getHPEntities(searchURL);
	}
	
	/**
	 * query HPEntities.
	 */
	public HPEntities query(ProjectContext pc, String queryString,
			String orderBy, Type entityType, int pageSize)
			throws RESTException, UnsupportedEncodingException {
		// Unlike the QueryParameters form, this adds no start-index parameter.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("query(" + pc + ", " + queryString + ",  "
					+ entityType + ")");
		}
		String entityContext = getEntityContext(entityType);
		String searchURL = getQueryBase(pc, entityContext, orderBy, pageSize);

		// if a query condition is specified add it at the end URL
		if (queryString != null) {
			// if there is no "{" prefix, add it
			if (!queryString.startsWith("{")) {
				queryString = "{" + queryString + "}";
			}
			// encode special characters
			String encodedQuery = HP_URLEncoder.encode(queryString, "UTF-8");
			encodedQuery = encodedQuery.replaceAll("\\+", "%20");
			searchURL += "&" + "query" + "=" + encodedQuery;
		}
		return getHPEntities(searchURL);
	}

	/**
	 * search HP QC entities by id or by name terms, optionally restricted to
	 * the entities owned by the current user.
	 * 
	 * @param pc
	 *            the project context.
	 * @param terms
	 *            the search terms
	 * @param entityType
	 *            the type of the searched entities.
	 * @param myAssignmentsOnly
	 *            whether only the entities owned by the current user match.
	 * @return the matching entities.
	 * @throws RESTException
	 * @throws UnsupportedEncodingException
	 */
	public HPEntities search(ProjectContext pc, String terms,
			Type entityType, boolean myAssignmentsOnly) throws RESTException,
			UnsupportedEncodingException {
		// The page size here is -1, which becomes 100. Because the URL carries page-size, only
		// that first page is returned.
		String entityContext = getEntityContext(entityType);
		String searchURL = getQueryBase(pc, entityContext);

		String query = "";
		if (terms != null) {
			// A digit-only term matches by id with no type filter, even for requirements.
			if (terms.matches("^\\d+$")) {
					query = "id" + "[" + terms + "]";
			} else {
				if (!terms.isEmpty()) {
					// Remove characters that are illegal in the
					// filter field value.
					terms = HP_URLEncoder
							.removeIllegalCharactersFromFilterValue(terms);

					switch (entityType) {
					// Test instances are matched on the name of their test, not on their own name.
					case TEST_INSTANCES:
						query = "test" + "." + "name"
								+ "[*" + terms.replaceAll("\\s+", "*") + "*]";
						break;
					case REQUIREMENTS:
						// Quotes as well as whitespace become wildcards, and requirements of type
						// 1 are excluded.
						query = "name" + "[*"
								+ terms.replaceAll("\\s+|\"|'", "*") + "*]"
								+ "; " + "type-id" + "[NOT = "
								+ "1" + "]";
						break;
					default:
						query = "name" + "[*"
								+ terms.replaceAll("\\s+|\"|'", "*") + "*]";
						break;
					}
				}
			}
		}
		// The owner uses the plain session user name encoded with URLEncoder. The pieces are
		// encoded separately and joined, giving for example "{name[*login*page*]; type-id[NOT =
		// 1]; owner[user1]}" before encoding.
		String encodedOwner = "";
		if (myAssignmentsOnly) {
			if (!query.isEmpty()) {
				encodedOwner += HP_URLEncoder.encode("; ");
			}
			encodedOwner += URLEncoder.encode(
					"owner" + "[" + this.session.getUser() + "]", "UTF-8");
		}
		// With no term and no owner filter, no query is added and the first page of all entities
		// of the type is returned.
		if (!query.isEmpty() || myAssignmentsOnly) {
			String encodedLeftCurly = HP_URLEncoder.encode("{");
			String encodedRightCurly = HP_URLEncoder.encode("}");
			String encodedQuery = HP_URLEncoder.encode(query);
			searchURL += "&" + "query" + "=" + encodedLeftCurly + encodedQuery
					+ encodedOwner + encodedRightCurly;
		}

		return getHPEntities(searchURL);
	}

	/**
	 * Upper bound that validatePageSize applies to every page-size parameter.
	 */
	private final int MAX_PAGE_SIZE=100;

	/**
	 * Maps a requested size into the range 0 to 100. -1, anything below -1 and anything above 100
	 * become 100; 0 to 100 pass through. Examples: 25 stays 25, 500 becomes 100, -5 becomes 100.
	 */
	private int validatePageSize(int pageSize) {
		if (pageSize == -1 || pageSize > MAX_PAGE_SIZE) {
			return(MAX_PAGE_SIZE);
		}
		if (pageSize < -1) {
			return(MAX_PAGE_SIZE);
		}
		return(pageSize);
	}

	private int pageSize2HPQCPageSize(int pageSize) {
		return(validatePageSize(pageSize));
	}

	private String getQueryBase(ProjectContext pc, String entityContext) throws UnsupportedEncodingException {
		return(getQueryBase(pc, entityContext, null, -1));
	}

	/**
	 * get the beginning of the query URL
	 * 
	 * @param pc
	 *            the project context.
	 * @param entityContext
	 *            the entity collection name.
	 * @param orderBy
	 *            the order-by value, or null to order by last modification.
	 * @param pageSize
	 *            the requested page size.
	 * @return the query URL base.
	 * @throws UnsupportedEncodingException 
	 */
	private String getQueryBase(ProjectContext pc, String entityContext, String orderBy, int pageSize) throws UnsupportedEncodingException {
		// Only id and name are requested. Example: page size 25 on tests gives
		// ".../tests?fields=id,name&page-size=25&order-by=%7Blast-modified[DESC]%7D".
		String searchURL = getProjectURL(pc) + "/" + entityContext
				+ "?" + "fields" + "=" + "id" + "," + "name"
				+ "&" + "page-size" + "=" + pageSize2HPQCPageSize(pageSize);
		// order results by modification time, in desc order.
		// it is important to leave the encoded orderBy attribute value
		// embedded in braces.
		if (orderBy == null) {
			searchURL += "&" + "order-by" + "=" + "%7Blast-modified[DESC]%7D";
		} else {
			// A caller's orderBy gets braces when it has none, e.g. "id[ASC]" becomes "{id[ASC]}".
			if (!orderBy.startsWith("{")) {
				orderBy = "{" + orderBy + "}";
			}
			String encodedOrderBy = HP_URLEncoder.encode(orderBy, "UTF-8");
			encodedOrderBy = encodedOrderBy.replaceAll("\\+", "%20");
			searchURL += "&" + "order-by" + "=" + encodedOrderBy;
		}
		return(searchURL);
	}

	private String getEntityContext(Type entityType) {
		String entityContext;
		switch (entityType) {
		case REQUIREMENTS:
			entityContext = "requirements";
			break;
		case TEST_INSTANCES:
			entityContext = "test-instances";
			break;
		case TEST_PLANS:
			entityContext = "test-folders";
			break;
		case TEST_CASES:
			entityContext = "tests";
			break;
		case TEST_SETS:
			entityContext = "test-sets";
			break;
		case TEST_RUNS:
			entityContext = "runs";
			break;
		case DEFECTS:
			entityContext = "defects";
			break;
		default:
			return null;
		}
		return(entityContext);
	}


    /**
     * Get defect fields.
     * 
     * @param context
     * @return List of defect fields.
     * @throws RESTException
     */
    public HPCustomization getDefectFields(ProjectContext context)
            throws RESTException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("getDefectFields(" + context + ")");
            }

            if (useCachedFieldCollections && this.defectFieldsCollection != null
                    && getProjectURL(context).equals(defectFieldsProjectURL))
            {
                LOGGER.debug("Using cached defect fields collection");
                return this.defectFieldsCollection;
            }

            String defectFieldsCollectionURL =
                getProjectURL(context) + "/" + "customization" + "/"
                        + "entities" + "/" + "defect" + "/" + "fields";

            HPQCRequest request =
                    userClient.newGetRequest(defectFieldsCollectionURL);

            HPQCResponse response = userClient.doResourceRequest(request);
            if (response.getStatusCode() != 200)
            {
                handleClientResponseException(response);
            }

            defectFieldsCollection =
                    response.getEntity(HPCustomization.class);
            defectFieldsProjectURL = getProjectURL(context);

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("defect fields collection = "
                        + defectFieldsCollection);
            }
            return defectFieldsCollection;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException(
                    MessageFormat.format(
                            Messages.getString("HPQCManager.ErrorGettingEntityFields"), //$NON-NLS-1$
                            context, "Defect") + " " + e.getMessage(), e);
        }
    }

    /**
     * Always throws, so code after a failed status check is never reached. A 401 gives
     * UnauthorizedException with the body, a 403 gives ForbiddenException without the body, and
     * any other status becomes a WebApplicationException.
     */
    protected static void handleClientResponseException(
            HPQCResponse hpqcResponse)
            throws WebApplicationException, UnauthorizedException
    {
        ClientResponse response = hpqcResponse.getClientResponse();
        try
        {

            if (response.getStatusCode() == Response.Status.UNAUTHORIZED
                    .getStatusCode())
            {
                String message = response.getMessage();
                String body = response.getEntity(String.class);
                String responseMessage =
                        Response.Status.UNAUTHORIZED.getStatusCode() + ": " + message
                                + "\n\n" + body;
                throw new UnauthorizedException(responseMessage);
            }
            else if (response.getStatusCode() == Response.Status.FORBIDDEN
                    .getStatusCode())
            {
                String message = response.getMessage();
                String responseMessage =
                        Response.Status.FORBIDDEN.getStatusCode() + ": " + message
                                + "\n\n";
                throw new ForbiddenException(responseMessage);
            }

            // For other statuses the body is read as the server's XML error. If that fails, the
            // final catch builds a generic exception from the status, reason and body.
            HPQCRestException exception =
                    response.getEntity(HPQCRestException.class);
            if (exception != null)
            {
                WebApplicationException ex = toWebApplicationException(exception);
                throw ex;
            }

            throw createExceptionForClientResponse(response);
        }
        catch (WebApplicationException e)
        {
            // These rethrows keep the exceptions built above from being replaced by the generic
            // one in the last catch.
            throw e;
        }
        catch (UnauthorizedException e)
        {
            throw e;
        }
        catch (ForbiddenException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw createExceptionForClientResponse(response);
        }
    }

    /**
     * Gets the entity resource descriptors of a project.
     */
    public HPEntityResourceDescriptors getEntityResourceDescriptors(
            ProjectContext context)
            throws RESTException
    {
        try
        {
            String descriptorsURL =
                getProjectURL(context) + "/" + "customization" + "/"
                        + "entities";
            LOGGER.debug("getEntityResourceDescriptors(" + descriptorsURL + ")");

            HPQCRequest request = userClient.newGetRequest(descriptorsURL);
            HPQCResponse response = userClient.doResourceRequest(request);

            if (response.getStatusCode() != 200)
            {
                handleClientResponseException(response);
            }

            HPEntityResourceDescriptors entityDescriptors =
                    response.getEntity(HPEntityResourceDescriptors.class);

            return entityDescriptors;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException(
                    MessageFormat.format(
                            Messages.getString("HPQCManager.ErrorGettingEntityFields"), //$NON-NLS-1$
                            context, "Test Case") + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the resource descriptor of one entity type.
     */
    public HPEntityResourceDescriptor getEntityResourceDescriptor(
            ProjectContext context, Type type)
            throws RESTException
    {
        try
        {
            // type.type gives the singular, e.g. TEST_CASES gives
            // ".../customization/entities/test".
            String descriptorsURL =
                getProjectURL(context) + "/" + "customization" + "/"
                        + "entities" + "/" + type.type;
            LOGGER.debug("getEntityResourceDescriptor(" + descriptorsURL + ")");

            HPQCRequest request = userClient.newGetRequest(descriptorsURL);
            HPQCResponse response = userClient.doResourceRequest(request);

            if (response.getStatusCode() != 200)
            {
                handleClientResponseException(response);
            }

            HPEntityResourceDescriptor entityDescriptor =
                    response.getEntity(HPEntityResourceDescriptor.class);

            return entityDescriptor;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException(
                    MessageFormat.format(
                            Messages.getString("HPQCManager.ErrorGettingEntityFields"), //$NON-NLS-1$
                            context, "Test Case") + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the entity descriptors of a project.
     */
    public HPEntityDescriptors getEntityDescriptors(
            ProjectContext context)
            throws RESTException
    {
        try
        {
            String descriptorsURL =
                getProjectURL(context) + "/" + "customization" + "/"
                        + "entities";
            LOGGER.debug("getEntityDescriptors(" + descriptorsURL + ")");

            HPQCRequest request = userClient.newGetRequest(descriptorsURL);
            HPQCResponse response = userClient.doResourceRequest(request);

            if (response.getStatusCode() != 200)
            {
                handleClientResponseException(response);
            }

            HPEntityDescriptors entityDescriptors =
                    response.getEntity(HPEntityDescriptors.class);

            return entityDescriptors;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException(
                    MessageFormat.format(
                            Messages.getString("HPQCManager.ErrorGettingEntityFields"), //$NON-NLS-1$
                            context, "Test Case") + " " + e.getMessage(), e);
        }
    }

    /**
     * Gets the descriptor of one entity type.
     */
    public HPEntityDescriptor getEntityDescriptor(
            ProjectContext context, Type type)
            throws RESTException
    {
        try
        {
            String descriptorsURL =
                getProjectURL(context) + "/" + "customization" + "/"
                        + "entities" + "/" + type.type;
            LOGGER.debug("getEntityDescriptor(" + descriptorsURL + ")");

            HPQCRequest request = userClient.newGetRequest(descriptorsURL);
            HPQCResponse response = userClient.doResourceRequest(request);

            if (response.getStatusCode() != 200)
            {
                handleClientResponseException(response);
            }

            HPEntityDescriptor entityDescriptor =
                    response.getEntity(HPEntityDescriptor.class);

            return entityDescriptor;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException(
                    MessageFormat.format(
                            Messages.getString("HPQCManager.ErrorGettingEntityFields"), //$NON-NLS-1$
                            context, "Test Case") + " " + e.getMessage(), e);
        }
    }

    /**
     * Two conditions: the entity type must be in VERSION_CONTROL_TYPES, and the server's
     * descriptor for that type in the entity's project must report version control. Each call
     * fetches the entity again, so prepareUpdate, finalizeUpdate and undoUpdate each cost extra
     * requests.
     */
    private boolean isVersionEnabled(String entityURL)
            throws RESTException
    {
        HPServerProperties.Version version = serverProperties.getVersion();

        HPEntity hpEntity = getHPEntity(entityURL);
        boolean vcSupported = false;

        // check combination of this entity type and the platform version to
        // determine if versioning is valid
        for (int i = 0; i < VERSION_CONTROL_TYPES.length; i++)
        {
            Type type = VERSION_CONTROL_TYPES[i];
            if (hpEntity.getType().equals(type.type))
            {
                vcSupported = true;
                break;
            }
        }
        if (!vcSupported)
        {
            return false;
        }

        // V11_0 answers from the entity descriptors and later versions from the entity resource
        // descriptors; both are read from customization/entities.
        if (version.equals(HPServerProperties.Version.V11_0))
        {
            HPEntityDescriptors descriptors =
                    getEntityDescriptors(hpEntity.getContext());
            HPEntityDescriptor descriptor =
                    descriptors.getDescriptor(hpEntity.getType());
            return descriptor.supportsVC();
        }
        else
        {
            HPEntityResourceDescriptors descriptors =
                    getEntityResourceDescriptors(hpEntity.getContext());
            HPEntityResourceDescriptor descriptor =
                    descriptors.getDescriptor(hpEntity.getType());
            return descriptor.supportsVC();
        }
    }

    /**
     * Locking depends only on the entity type, which is read from a fresh fetch of the entity.
     */
    private boolean isLockEnabled(String entityURL)
    {
        HPEntity hpEntity = getHPEntity(entityURL);

        // check whether this entity type supports locking
        for (int i = 0; i < LOCK_TYPES.length; i++)
        {
            Type type = LOCK_TYPES[i];
            if (hpEntity.getType().equals(type.type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the lock resource under the entity URL. A non-200 status throws. Any problem with the
     * body, including a LockStatus value not in HPLockStatus.Status, is logged and UNKNOWN is
     * returned.
     */
    public HPLockStatus.Status getLockStatus(String entityURL)
    {
        URI lockURI =
                UriBuilder.fromPath(entityURL).segment("lock").build();
        HPQCRequest request = userClient.newGetRequest(lockURI.toString());
        HPQCResponse response = userClient.doResourceRequest(request);
        if (response.getStatusCode() != 200)
        {
            handleClientResponseException(response);
        }

        InputStream is = response.getEntity(InputStream.class);
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities are disabled and entity references are not expanded while parsing
            // the server's XML.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList lockStatusNodes = doc.getElementsByTagName("LockStatus");
            if (lockStatusNodes == null || lockStatusNodes.getLength() == 0)
            {
                throw new Exception("No lock status elements found");
            }

            // Only the text of the first LockStatus element is used, compared exactly with each
            // Status value.
            Node lockStatusNode = lockStatusNodes.item(0);
            Node textNode = lockStatusNode.getFirstChild();
            if (textNode == null)
            {
                throw new Exception("Lock status value is null or empty");

            }
            String lockStatus = textNode.getNodeValue();
            for (HPLockStatus.Status status : HPLockStatus.Status.values())
            {
                if (status.getValue().equals(lockStatus))
                {
                    return status;
                }
            }
            throw new Exception("Unknown lock status " + lockStatus);
        }
        catch (Exception e)
        {
            LOGGER.error("Error parsing entity lock status: ", e);
        }
        return HPLockStatus.Status.UNKNOWN;
    }

    /**
     * Called before a write to an entity URL. It refetches the entity and its type descriptor and
     * decides whether to lock, check out, do both or do neither. finalizeUpdate and undoUpdate
     * repeat the same test, so what they release matches what was taken.
     */
    private void prepareUpdate(String entityURL)
            throws RESTException
    {
        // Version, locking and versioning are computed before the try. A failure while fetching
        // the entity or its descriptor therefore propagates instead of being handled as a
        // LockingException.
        HPServerProperties.Version version = serverProperties.getVersion();
        boolean locking = isLockEnabled(entityURL);
        boolean versioning = isVersionEnabled(entityURL);

        try
        {
            URI entityURI = UriBuilder.fromPath(entityURL).build();
            // only lock in advance for 11.0
            if (version.equals(HPServerProperties.Version.V11_0))
            {
                // versioning does not impact locking
                if (locking)
                {
                    lockEntity(entityURI);
                }
            }
            // otherwise only lock if not checking out
            else if (!versioning && locking)
            {
                // On versions other than V11_0 a versioned entity is checked out instead of
                // locked. A lock is taken only for lockable types that are not under version
                // control.
                lockEntity(entityURI);
            }
            if (versioning)
            {
                // Check-out follows the lock, so on V11_0 a versioned, lockable entity is locked
                // first and then checked out. A VersionControlException from canCheckOut is not
                // caught here and stops the update.
                checkOutEntity(entityURI);

            }
        }
        catch (LockingException le)
        {
            // A LockingException is only logged unless it reports another user's lock, so the
            // write can go ahead without a lock.
            LOGGER.warn(le);
            // if locked by another user rethrow to stop processing
            if (le.isLockedByAnotherUser())
            {
                throw le;
            }
        }
    }

    /**
     * Releases what prepareUpdate took, in reverse order: check in first, then unlock. The same
     * version, locking and versioning test runs again, so it must give the same answer as in
     * prepareUpdate.
     */
    private void finalizeUpdate(String entityURL)
            throws RESTException
    {
        HPServerProperties.Version version = serverProperties.getVersion();
        boolean locking = isLockEnabled(entityURL);
        boolean versioning = isVersionEnabled(entityURL);

        try
        {
            URI entityURI = UriBuilder.fromPath(entityURL).build();
            if (versioning)
            {
                checkInEntity(entityURI);
            }

            if (version.equals(HPServerProperties.Version.V11_0))
            {
                // versioning does not impact locking
                if (locking)
                {
                    unlockEntity(entityURI);
                }
            }
            else if (!versioning && locking)
            {
                // only unlock if not versioning
                unlockEntity(entityURI);
            }
        }
        catch (LockingException le)
        {
            // A failed unlock is only logged, because the write itself has already succeeded.
            LOGGER.warn(le);
        }
    }

    /**
     * Rolls back what prepareUpdate took by undoing the check-out instead of checking in, then
     * unlocking. LockingException is logged at debug level because unlocking an entity that is
     * already unlocked throws one.
     */
    private void undoUpdate(String entityURL)
            throws RESTException
    {
        HPServerProperties.Version version = serverProperties.getVersion();
        boolean locking = isLockEnabled(entityURL);
        boolean versioning = isVersionEnabled(entityURL);

        try
        {
            URI entityURI = UriBuilder.fromPath(entityURL).build();
            if (versioning)
            {
                // undoCheckOutEntity returns without a request when the entity is not checked out,
                // so this step does nothing when no check-out happened.
                undoCheckOutEntity(entityURI);
            }

            if (version.equals(HPServerProperties.Version.V11_0))
            {
                // versioning does not impact locking
                if (locking)
                {
                    unlockEntity(entityURI);
                }
            }
            else if (!versioning && locking)
            {
                // only unlock if not versioning
                unlockEntity(entityURI);
            }
        }
        catch (LockingException le)
        {
            LOGGER.debug(le);
        }
    }


    
    /**
     * Runs once per base URL, because serverProperties stays set until setBaseURL receives a
     * different URL. The probe request is made while holding the static lock, so other managers
     * being constructed at the same time wait for it.
     */
    private void detectHPServerVersion()
    {
        synchronized (serverPropertiesLock)
        {
            if (serverProperties == null)
            {
                // test for system property first
                String qcVersionSystemProperty =
                        System.getProperty("com.ibm.oslc.qm.adapter.hpqc.server.version"); //$NON-NLS-1$
                // The system property value "11" forces V11_0 without a request. Any other value,
                // or none, leads to the probe.
                if ("11".equals(qcVersionSystemProperty)) //$NON-NLS-1$
                {
                    serverProperties = new HPServerProperties();
                    serverProperties.setVersion(HPServerProperties.Version.V11_0);
                    return;
                }

                String propertiesFile = "properties.txt";
                String serverURL = getBaseURI(propertiesFile).toString();
                HPQCRequest request = userClient.newGetRequest(serverURL);
                HPQCResponse response = userClient.doResourceRequest(request);
                // Any status other than 200, including 404 for a missing file, is taken to mean
                // V11_0.
                if (response.getStatusCode() != 200)
                {
                    serverProperties = new HPServerProperties();
                    serverProperties.setVersion(HPServerProperties.Version.V11_0);
                }
                else
                {
                    serverProperties = new HPServerProperties();
                    // A 200 means V11_5. The version is set before parsing, so a body that fails
                    // to load still leaves V11_5, only without properties.
                    serverProperties.setVersion(HPServerProperties.Version.V11_5);

                    try
                    {
                        InputStream is =
                                response.getEntity(InputStream.class);

                        // also retrieve the server properties
                        Properties props = new Properties();
                        props.load(is);

                        serverProperties.setProperties(props);
                    }
                    catch (IOException e)
                    {
                        LOGGER.warn("Unable to parse server properties from "
                                + propertiesFile + " " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Null before the first manager is constructed and after setBaseURL receives a new URL.
     */
    public static HPServerProperties getServerProperties()
    {
        return serverProperties;
    }

    /**
     * Debug text only; it costs extra requests for the entity and its descriptor.
     */
    private String getVersionInfo(String entityURL)
            throws RESTException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Current version info:\n");
        sb.append("Entity URL: " + entityURL + "\n");
        HPServerProperties.Version ver = serverProperties.getVersion();
        sb.append("Server Version: " + ver + "\n");
        boolean versioned = isVersionEnabled(entityURL);
        sb.append("Versioned: " + versioned + "\n");
        List<String> vcFields = new ArrayList<String>();

        if (ver.equals(HPServerProperties.Version.V11_0))
        {
            vcFields.add("vc-status");
            vcFields.add("vc-version-number");
            vcFields.add("check-out-user-name");
            vcFields.add("vc-checkout-date");
            vcFields.add("vc-checkout-time");
            vcFields.add("vc-checkout-comments");
            vcFields.add("vc-checkin-user-name");
            vcFields.add("vc-checkin-date");
            vcFields.add("vc-checkin-time");
            vcFields.add("vc-checkin-comments");
        }
        else
        {
            // V11.5
            vcFields.add("vc-status");
            vcFields.add("vc-version-number");
            vcFields.add("check-out-user-name");
            vcFields.add("vc-date");
            vcFields.add("vc-time");
            vcFields.add("vc-comments");
            vcFields.add("vc-checkin-user-name");
            vcFields.add("vc-checkin-date");
            vcFields.add("vc-checkin-time");
            vcFields.add("vc-checkin-comments");
            vcFields.add("vc-start-audit-action-id");
            vcFields.add("vc-end-audit-action-id");
        }

        HPEntity entity = getHPEntity(entityURL);
        sb.append("Version Status:\n");
        for (String vcField : vcFields)
        {
            HPField field = entity.getField(vcField);
            // Fields missing from the entity are skipped.
            if (field != null)
            {
                sb.append(vcField + ": " + field.getValue() + "\n");
            }
        }
        
        return sb.append("\n").toString(); //$NON-NLS-1$
    }


    /**
     * Expects a non-null value. A value longer than 255 characters is cut to 252 plus "...", so
     * the result is exactly 255; e.g. a 300-character name becomes its first 252 characters and
     * "...".
     */
    private String truncateFieldValue(String value)
    {
        if (value.length() > HP_FIELD_NAME_MAX_LENGTH)
        {
            return value.substring(0, HP_FIELD_NAME_MAX_LENGTH - 3) + "...";
        }
        return value;
    }

    /**
     * Test and requirement folder names share this one map keyed only by id, so an id from either
     * kind overwrites the other.
     */
    private void cacheFolderName(String id, String name)
    {
        if (folderNameCache == null)
        {
            this.folderNameCache = new HashMap<String, String>();
        }
        folderNameCache.put(id, name);
    }

    /**
     * context is not used; the name comes only from the cache and is null until a search has
     * cached it.
     */
    public String getTestFolderName(ProjectContext context, String id)
    {
        return getFolderName(id);
    }

    public String getRequirementFolderName(
            ProjectContext context, String id)
    {
        return getFolderName(id);
    }

    private String getFolderName(String id)
    {
        if (folderNameCache != null)
        {
            return folderNameCache.get(id);
        }
        return null;
    }

    /**
     * Builds the domain list from the configured domains file, keeping only
     * the projects the user can access.
     */
    private void initializeDomainList()
            throws JAXBException
    {
        // The file path comes from a system property. Without it, myDomains stays empty,
        // useCachedDomains stays false and nothing is stored on the session, so the next manager
        // tries again.
        String domainsFile = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.domains_file"); //$NON-NLS-1$
        myDomains = new HPDomains();
        if (domainsFile != null && domainsFile.length() > 0)
        {
            String domainsXML = Utils.readFileContents(domainsFile);
            HPDomains listDomains = deserializePojo(domainsXML, HPDomains.class);
            List<HPDomain> hpDomains = listDomains.getDomains();
            for (HPDomain hpDomain : hpDomains)
            {
                List<HPProject> hpProjects = hpDomain.getProjects().getProjects();
                HPDomain myDomain = new HPDomain();
                myDomain.setName(hpDomain.getName());
                for (HPProject hpProject : hpProjects)
                {
                    ProjectContext pContext =
                            new ProjectContext(hpDomain.getName(), hpProject.getName());
                    // Reading the entity descriptors serves as an access check; a project is kept
                    // only if it succeeds.
                    try
                    {
                        // probe project access
                        getEntityDescriptors(pContext);
                        myDomain.addProject(hpProject);
                    }
                    catch (ForbiddenException e)
                    {
                        // Forbidden projects are dropped with only a debug message.
                        LOGGER.debug("Skipping " + pContext.toString() + ": " + e.getMessage());
                    }
                    catch (RESTException e)
                    {
                        // Other failures are logged as errors, and the project is dropped as well.
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                // Domains left with no accessible project are not added.
                if (myDomain.hasProjects())
                {
                    myDomains.addDomain(myDomain);
                }
            }
            // Stored on the session so later managers for the same session skip the file and the
            // access checks.
            session.setDomains(myDomains);
            useCachedDomains = true;
        }
    }

    
    private static boolean useDynamicAuthPoint()
    {
        String dynAuthPoint = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.dynamic_auth_point"); //$NON-NLS-1$
        if (dynAuthPoint != null)
        {
            // Boolean.valueOf gives true only for "true" in any letter case; any other value means
            // false.
            return Boolean.valueOf(dynAuthPoint).booleanValue();
        }
        return false;
    }
    

    public HPQCClient getClient()
    {
        return this.userClient;
    }
    

    public String getRunStepURL(ProjectContext context, String runStepId, String runId)
    {
        // Example: run 7 and step 3 give "<project URL>/runs/7/run-steps/3".
        return (new StringBuilder().append(getProjectURL(context))
                .append('/').append(Type.TEST_RUNS.types)
                .append('/').append(runId)
                .append('/').append("run-steps")
                .append('/').append(runStepId)).toString();        
    }

    public HPEntity getRunStep(ProjectContext context, String runStepId, String runId)
    throws RESTException
    {
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("getRunStep(" + context + "," + runStepId + ")");
            }

            String runStepURL = getRunStepURL(context, runStepId, runId);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("run step URL = " + runStepURL);
            }

            HPEntity runStep = getHPEntity(runStepURL);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("run step = " + runStep);
            }
            return runStep;
        }
        catch (ClientRuntimeException e)
        {
            throw new RESTException(
                MessageFormat.format(
                    Messages.getString("HPQCManager.ErrorReadingEntityList"), runStepId, "Run Step") + " " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }
}
