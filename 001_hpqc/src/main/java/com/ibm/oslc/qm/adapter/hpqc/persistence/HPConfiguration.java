package com.ibm.oslc.qm.adapter.hpqc.persistence;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.ResIterator;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.vocabulary.RDF;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistence;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;
import com.ibm.oslc.qm.adapter.hpqc.utils.JenaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This class represents the configuration state of the HP QC adapter. This
 * information is persisted and retained across server start/shutdown
 * cycles.
 */
public class HPConfiguration implements PersistenceConstants
{
    
    /**
     * Shared by every instance; the constructor logs SSO property read failures here.
     */
    private static Logger	LOGGER								= Logger.getLogger(HPConfiguration.class);

    /**
     * Eager creation means the constructor, and so the persistence read, runs when the class is
     * first loaded.
     */
    private static HPConfiguration instance = new HPConfiguration();

    protected static final String HP_SSO_PROPERTIES = "/sso.properties";

    private String baseURI;
    private String hpServerURL;
    private List<String> admins;
    private boolean isLWSSO_Sharing_Enabled;

    private Properties ssoProperties;
    private HPServerProperties serverProperties;
    
    // Persistence store
    private ModelPersistence	persistence			= PersistenceManager.getInstance().getPersistence();


    /**
     * Returns the the <code>HPConfiguration</code> object.
     *
     * @return The singleton instance of the configuration object
     */
    public static synchronized HPConfiguration getInstance()
    {
        if (instance == null) {
            instance = new HPConfiguration();
        }

        return instance;
    }

    /**
     * The constructor gets the configuration information from persistence and
     * populates the fields of this object with that information.
     *
     */
    private HPConfiguration()
    {
        // Persisted settings are read first; the SSO properties come from a classpath resource and
        // do not depend on them.
        init();
        ssoProperties = new Properties();
        try {
            // On IOException the SSO getters see an empty or partial property set, so lookups of
            // missing keys return null.
            ssoProperties.load(getClass().getResourceAsStream(HP_SSO_PROPERTIES));
        } catch (IOException e) {
            LOGGER.error(Messages.getString("SSO.CouldNotReadProperties"), e); //$NON-NLS-1$
        }
    }

    /**
     * This method initializes the configuration from persistence.
     */
    private void init()
    {
        Model model = null;

        try {
            // On first start a model holding one resource of the configuration type is stored, so
            // getConfiguration finds it on later reads.
            if (!persistence.modelExists(CONFIGURATIONS_MODEL_URI)){
                LOGGER.info("Configuration not found in persistence, creating a new configuration model");
                model = JenaUtils.createModel("Adapter Configurations");
                
                Resource type = model.getResource(CONFIGURATIONS_RESOURCE_TYPE);
                // createResource with a type makes a blank node whose rdf:type is that type.
                model.createResource(type);

                persistence.createModel(CONFIGURATIONS_MODEL_URI, model);
            }
            else{
                model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
            }
        } catch (ModelPersistenceException e) {
            LOGGER.error(e.getMessage(), e);
        }
        
        Resource configuration = getConfiguration(model);
        Property baseURIProperty = model.createProperty(PUBLIC_URI_PROPERTY); 
        // Each setting is optional; a missing property leaves the field at its default, null or
        // false.
        if (configuration.hasProperty(baseURIProperty)){
            // The base URI is stored as a resource node, not a literal, so it is read back with
            // getURI.
            baseURI = configuration.getProperty(baseURIProperty).getResource().getURI();
        }
        
        Property hpServerURL = model.createProperty(HP_SERVER_URL_PROPERTY);
        if (configuration.hasProperty(hpServerURL)){
            this.hpServerURL = configuration.getProperty(hpServerURL).getResource().getURI();
            // Passes the stored URL to HPQCManager at startup, as setHPServerURL does when the URL
            // changes.
            HPQCManager.setBaseURL(this.hpServerURL);
        }

        Property adminProp = model.createProperty(HP_SERVER_ADMIN_PROPERTY);
        // Admins are repeated literal values of one property; each value becomes one list entry.
        admins = new ArrayList<String>();
        if (configuration.hasProperty(adminProp)) {
            StmtIterator sIter = configuration.listProperties(adminProp);
            while (sIter.hasNext()) {
                Statement stmt = sIter.next();
                String admin = stmt.getString();
                admins.add(admin);
            }
        }

        Property lwssoShare = model.createProperty(HP_LWSSO_SHARING_ENABLED_PROPERTY);
        if (configuration.hasProperty(lwssoShare)){
            // Read as a typed boolean literal, the form setLWSSO_Sharing_Enabled writes with
            // addLiteral.
            isLWSSO_Sharing_Enabled = configuration.getProperty(lwssoShare).getBoolean();
        }

    }
    
    /**
     * Get the list of administrators
     * 
     * @return all of the administrators
     */
    public String[] getAdmins()
    {
        // Returns a new array, so callers cannot change the in-memory list through it.
        return admins.toArray(new String[admins.size()]);
    }
    
    /**
     * Check if user has administration privileges
     * 
     * @param userid
     */
    public boolean isAdmin(String userid)
    {
        // Matching here ignores case, while removeAdmin matches the stored value exactly.
        if (userid == null) {
            return false;
        }
        for (String admin: admins) {
            if (admin.equalsIgnoreCase(userid)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Set the adminstrator usernames
     * 
     * @param userids
     */
    public void setAdmins(String[] userids) throws PersistenceException
    {
        // Setters all follow one order: read the stored model, change it, update the field, then
        // write the model back. If readModel throws, neither store nor field changes.
        Model model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
        Resource config = getConfiguration(model);
        Property adminProp = model.createProperty(HP_SERVER_ADMIN_PROPERTY);
        
        // Remove any existing admins
        config.removeAll(adminProp);
        // Set current admins
        if (userids != null){
            // A null array removes every admin and leaves the in-memory list empty.
            for (String userid: userids) {
                config.addProperty(adminProp, userid);
            }
        }
        
        // Set in memory admins
        admins.clear();
        if (userids != null){
            for (String userid: userids) {
                admins.add(userid);
            }
        }
        
        // Update permanent store
        persistence.updateModel(CONFIGURATIONS_MODEL_URI, model);
    }
    
    /**
     * Add an adminstrator username
     * 
     * @param userid
     */
    public void addAdmin(String userid) throws PersistenceException
    {
        // No duplicate check is made, so adding a userid that is already present stores it a
        // second time.
        Model model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
        Resource config = getConfiguration(model);

        // Set current admins
        if (userid != null){
            Property adminProp = model.createProperty(HP_SERVER_ADMIN_PROPERTY);
            config.addProperty(adminProp, userid);
        }
        
        // Set in memory admins
        admins.add(userid);
        
        // Update permanent store
        persistence.updateModel(CONFIGURATIONS_MODEL_URI, model);
    }
    
    /**
     * Remove the given adminstrator userid
     * 
     * @param userid
     */
    public void removeAdmin(String userid) throws PersistenceException
    {
        Model model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
        Resource config = getConfiguration(model);

        // Set current admins
        if (userid != null){
            Property adminProp = model.createProperty(HP_SERVER_ADMIN_PROPERTY);
            
            // Iterate over admins
            StmtIterator sIter = config.listProperties(adminProp);
            while (sIter.hasNext()) {
                Statement stmt = sIter.next();
                String admin = stmt.getString();
                if (userid.equals(admin)){
                    // Found a match, remove it
                    stmt.remove();
                    // Only the first exact match leaves the store; List.remove below also drops
                    // only the first equal entry.
                    break;
                }
            }
        }
        
        // Set in memory admins
        admins.remove(userid);
        
        // Update permanent store
        persistence.updateModel(CONFIGURATIONS_MODEL_URI, model);
    }

    /**
     * Returns the baseURI.
     * 
     * @return the baseURI which is the minimal portion of the adapter's HTTP
     *         request URI
     */
    public String getBaseURI()
    {
        return baseURI;
    }
    
    /**
     * Set the base URI of the adapter
     * @param baseURI
     */
    public void setBaseURI(String baseURI) throws PersistenceException
    {
        Model model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
        Resource config = getConfiguration(model);

        Property baseURIProperty = model.createProperty(PUBLIC_URI_PROPERTY);

        // Clearing before adding keeps at most one value; a null argument just clears the setting.
        config.removeAll(baseURIProperty);
        if (baseURI != null){
            config.addProperty(baseURIProperty, model.createResource(baseURI));
        }
        
        // Set in memory
        this.baseURI = baseURI;
        
        // Persist change
        persistence.updateModel(CONFIGURATIONS_MODEL_URI, model);
    }

    /**
     * Returns true if LWSSO sharing is enabled in the adapter.
     * 
     * @return
     */
    public boolean isLWSSO_Sharing_Enabled()
    {
        return isLWSSO_Sharing_Enabled;
    }
    
    /**
     * Set if LWSSO sharing is enabled
     * 
     * @param lwssoSharingEnabled
     */
    public void setLWSSO_Sharing_Enabled(boolean lwssoSharingEnabled) throws PersistenceException
    {
        Model model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
        Resource config = getConfiguration(model);

        Property lwssoShare = model.createProperty(HP_LWSSO_SHARING_ENABLED_PROPERTY);

        config.removeAll(lwssoShare);
        // removeAll first keeps a single boolean value for the property.
        config.addLiteral(lwssoShare, lwssoSharingEnabled);
        
        // Set in memory
        this.isLWSSO_Sharing_Enabled = lwssoSharingEnabled;
        
        // Persist change
        persistence.updateModel(CONFIGURATIONS_MODEL_URI, model);
    }

    /**
     * Get the HP server URL.
     * 
     * @return the URL
     */
    public String getHPServerURL()
    {
        return hpServerURL;
    }
    
    /**
     * Set the HP server URL.
     * 
     * @param url
     * @throws PersistenceException 
     */
    public void setHPServerURL(String url) throws PersistenceException
    {
        Model model = persistence.readModel(CONFIGURATIONS_MODEL_URI);
        Resource config = getConfiguration(model);
        
        // If the URL ends with / then strip it
        if (url != null && url.endsWith("/")){
            url = url.substring(0, url.length() - 1);
        }
        
        Property hpServerURLProp = model.createProperty(HP_SERVER_URL_PROPERTY);

        config.removeAll(hpServerURLProp);
        if (url != null){
            config.addProperty(hpServerURLProp, model.createResource(url));
        }
        
        // Set in memory
        this.hpServerURL = url;
        // HPQCManager receives the same stripped URL, or null, that is stored.
        HPQCManager.setBaseURL(url);
        
        // Persist change
        persistence.updateModel(CONFIGURATIONS_MODEL_URI, model);
    }
    
    /**
     * Gets the default base URI derived from the given request.
     *
     * @param servletRequest The request to be parsed.
     *
     * @return The constructed base URI.
     */
    public static String getDefaultBaseURI(
            ServletRequest servletRequest)
    {
        final String scheme = servletRequest.getScheme();
        String baseServiceURI = scheme + "://" + servletRequest.getServerName(); //$NON-NLS-1$
        int port = servletRequest.getServerPort();
        if ("http".equals(scheme) && port != 80 || //$NON-NLS-1$
                "https".equals(scheme) && port != 443) { //$NON-NLS-1$
            baseServiceURI += ':' + Integer.toString(port);
        }
        if (servletRequest instanceof HttpServletRequest){
            HttpServletRequest httpReq = (HttpServletRequest)servletRequest;
            baseServiceURI += httpReq.getContextPath() + "/"; //$NON-NLS-1$
        }
        return baseServiceURI;
    }
    
    /**
     * Construct the services base URI from the given HTTP request
     * 
     * @param request HTTP request
     * @return the services base URI
     */
    public static String getServicesBaseURI(ServletRequest request)
    {
        // A stored base URI takes precedence over the one derived from the request.
        String ret = HPConfiguration.getInstance().getBaseURI();
        if (ret == null){
            ret = HPConfiguration.getDefaultBaseURI(request);
        }
        
        if (!ret.endsWith("/")){ //$NON-NLS-1$
            ret += '/';
        }
        ret += "rest" + '/'; //$NON-NLS-1$
        return ret;
    }

    /**
     * Return true if SSO is enabled
     * @return
     */
    public boolean isSSOEnabled()
    {
        // Only the exact string "true" enables SSO; a missing key or "TRUE" gives false.
        return "true".equals(ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.enabled")); //$NON-NLS-1$
    }
    
    /**
     * Return the proxy URL used for SSO, this is the URL to the providers 
     * root.  For example for /qm this would be http://localhost:9080/qm.  
     * For /qm this would be https://jazz.example/qm
     * @return
     */
    public String getSSOProxyURL()
    {
        // This and the other SSO getters return null when the key is absent from the properties.
        return ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.proxyURL");
    }
    
    /**
     * Return the discovery URL used for SSO, this is the absolute URL to the jazz
     * server use for discovery, for example if you are provider is at http://project.example/qm and
     * your jazz server URL is https://tools.example:9443/jts then this value is
     * https://tools.example:9443/jts
     * 
     * @return
     */
    public String getSSODiscoveryURL()
    {
        return ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.discoveryURL");
    }
    
    /**
     * Returns the SSO OAuth Consumer ID that is used to SSO into the Jazz server.
     * @return
     */
    public String getSSOClientID()
    {
        return ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.clientID");
    }
    
    /**
     * Returns the SSO OAuth Consumer Secret that is used to SSO into the Jazz server.
     * @return
     */
    public String getSSOClientSecret()
    {
        return ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.clientSecret");
    }
    
    /**
     * Return the OAuth realm name
     * 
     * @return
     */
    public String getSSOAuthRealm()
    {
        return ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.authRealm");
    }
    
    /**
     * Return the SSO cookie ID
     * 
     * @return
     */
    public String getSSOCookieID()
    {
        return ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.sso.ssoCookieID");
    }

    
    /**
     * Sets state for this configuration.  This is independent of what is stored in persistence
     * @param serverProperties
     */
    public void setServerProperties(HPServerProperties serverProperties)
    {
        this.serverProperties = serverProperties;
    }
    
    /**
     * Returns the server configuration for this adapter
     * 
     * @return the server properties
     */
    public HPServerProperties getServerProperties()
    {
        return serverProperties;
    }
    
    /**
     * Returns the configured LWSSO token timeout, or 60 if it cannot be parsed.
     * 
     * @return
     */
    public int getLWSSOTimeout()
    {
        try {
            // A missing key uses "60"; a non-numeric value such as "sixty" also yields 60 after a
            // warning.
            return Integer.parseInt(ssoProperties.getProperty("com.ibm.oslc.qm.adapter.hpqc.lwsso.timeout","60")); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            HPConfiguration.LOGGER.warn(Messages.getString("HPConfiguration.CouldNotParseLWSSOTimeout"), e); //$NON-NLS-1$
            return 60;
        }    
    }
    
    /**
     * Return true if we have administrators configured for the adapter.
     * 
     * @return True if there are administrators configured
     */
    public boolean hasAdmins(){
        String[] admins = HPConfiguration.getInstance().getAdmins();
        if (admins == null || admins.length == 0) {
            return false;
        }
        
        return true;
    }

    /**
     * Return true if the adapter has been configured or false if not.  If not configured then 
     * it should be set up.
     * 
     * @return true if the adapter has been configured
     */
    public boolean isConfigured() {
        // We need to have admins configured
        if (!hasAdmins()){
            return false;
        }
        
        // We need to have the public URI (base URL) configured
        if (baseURI == null || "".equals(baseURI)){
            return false;
        }
        
        // We need to have the HP server URL configured
        if (hpServerURL == null || "".equals(hpServerURL)){
            return false;
        }
        
        // If we make it here then we are good
        return true;
    }

    /**
     * Returns the first resource typed as the configuration, or null if the model has none.
     */
    private Resource getConfiguration(Model model){
        Resource type = model.getResource(CONFIGURATIONS_RESOURCE_TYPE);
        ResIterator iter = model.listResourcesWithProperty(RDF.type, type);
        if (iter.hasNext()){
            return iter.next();
        }
        return null;
    }
}
