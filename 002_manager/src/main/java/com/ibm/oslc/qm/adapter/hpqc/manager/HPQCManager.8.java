package com.ibm.oslc.qm.adapter.hpqc.manager;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPCustomization;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomain;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomains;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityDescriptors;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityResourceDescriptor;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntityResourceDescriptors;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLockStatus;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProject;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPQCRestException;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.ForbiddenException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.LockingException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HPQCManager implements IHPConstants {
    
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

        private Type(String types) {
            this.types = types;
            this.type = types.replaceAll("s$", "");
        }
    }

    private static final Type[] LOCK_TYPES = { 
        Type.DEFECTS, 
        Type.REQUIREMENTS,
        Type.TEST_CASES 
    };
    private static final Type[] VERSION_CONTROL_TYPES = { 
        Type.REQUIREMENTS, 
        Type.TEST_CASES };

    
    private static Logger LOGGER = Logger.getLogger(HPQCManager.class);

    
    
    ////////////////////////////////////////////////////////////////////////////
    // Instance members
    ////////////////////////////////////////////////////////////////////////////

    /** HP Session manager. */
    private HPQCSession session;

    /** Client used for REST calls. */
    private HPQCClient userClient;


    ////////////////////////////////////////////////////////////////////////////
    // Static members
    ////////////////////////////////////////////////////////////////////////////

    /** Object representing the detected HP server properties. */
    private static HPServerProperties serverProperties = null;

    private static Object serverPropertiesLock = new Object();

    
    
    private boolean useCachedFieldCollections = true;
    private HPCustomization defectFieldsCollection;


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

            if (useCachedFieldCollections && this.defectFieldsCollection != null)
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

    private void prepareUpdate(String entityURL)
            throws RESTException
    {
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
                lockEntity(entityURI);
            }
            if (versioning)
            {
                checkOutEntity(entityURI);

            }
        }
        catch (LockingException le)
        {
            LOGGER.warn(le);
            // if locked by another user rethrow to stop processing
            if (le.isLockedByAnotherUser())
            {
                throw le;
            }
        }
    }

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
            LOGGER.warn(le);
        }
    }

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


    
    private void detectHPServerVersion()
    {
        synchronized (serverPropertiesLock)
        {
            if (serverProperties == null)
            {
                // test for system property first
                String qcVersionSystemProperty =
                        System.getProperty("com.ibm.oslc.qm.adapter.hpqc.server.version"); //$NON-NLS-1$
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
                if (response.getStatusCode() != 200)
                {
                    serverProperties = new HPServerProperties();
                    serverProperties.setVersion(HPServerProperties.Version.V11_0);
                }
                else
                {
                    serverProperties = new HPServerProperties();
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

    public static HPServerProperties getServerProperties()
    {
        return serverProperties;
    }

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
            if (field != null)
            {
                sb.append(vcField + ": " + field.getValue() + "\n");
            }
        }
        
        return sb.append("\n").toString(); //$NON-NLS-1$
    }


    private String truncateFieldValue(String value)
    {
        if (value.length() > 255)
        {
            return value.substring(0, 255 - 3) + "...";
        }
        return value;
    }

    private Map<String, String> folderNameCache;

    private void cacheFolderName(String id, String name)
    {
        if (folderNameCache == null)
        {
            this.folderNameCache = new HashMap<String, String>();
        }
        folderNameCache.put(id, name);
    }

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

    private boolean useCachedDomains;
    private HPDomains myDomains;

    /**
     * Builds the domain list from the configured domains file, keeping only
     * the projects the user can access.
     */
    private void initializeDomainList()
            throws JAXBException
    {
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
                    try
                    {
                        // probe project access
                        getEntityDescriptors(pContext);
                        myDomain.addProject(hpProject);
                    }
                    catch (ForbiddenException e)
                    {
                        LOGGER.debug("Skipping " + pContext.toString() + ": " + e.getMessage());
                    }
                    catch (RESTException e)
                    {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                if (myDomain.hasProjects())
                {
                    myDomains.addDomain(myDomain);
                }
            }
            session.setDomains(myDomains);
            useCachedDomains = true;
        }
    }

    
    private static boolean useDynamicAuthPoint()
    {
        String dynAuthPoint = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.dynamic_auth_point"); //$NON-NLS-1$
        if (dynAuthPoint != null)
        {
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
