package com.ibm.oslc.qm.adapter.hpqc.manager;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDefectLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPProject;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPServerProperties;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.apache.wink.client.ClientRuntimeException;

@SuppressWarnings("nls")
public class HPQCManager implements IHPConstants
{
    public static enum Type
    {
        REQUIREMENTS("requirements"), TEST_PLANS("test-folders"), TEST_CASES("tests"), TEST_SETS("test-sets"), TEST_INSTANCES("test-instances"), TEST_RUNS("runs"), DEFECTS("defects");

        public final String type;
        public final String types;

        private Type(String types)
        {
            this.types = types;
            this.type = types.replaceAll("s$", "");
        }
    }

    private static Logger LOGGER = Logger.getLogger( HPQCManager.class );

    private static String baseURL;

    private HPQCSession session;

    private HPQCClient userClient;

    private static HPServerProperties serverProperties;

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

            if ( serverProperties.getVersion().equals(HPServerProperties.Version.V11_5) )
            {
                StringBuffer queryBuilder = new StringBuffer("{").append("first-endpoint-id").append('[').append(defectId).append("]}");

                String query = URLEncoder.encode(queryBuilder.toString(), "UTF-8");
                query = query.replaceAll("\\+", "%20"); // must replace '+' by encoded url '%20'

                String defectLinksURL = getProjectURL( context ) + "/" + "defect-links" + "?query=" + query + "&page-size=" + pageSize2HPQCPageSize( -1 );
                HPEntities defectLinks = getHPEntities( defectLinksURL );

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug( "V11.5 defect links collection = " + defectLinks );

                ArrayList<HPDefectLink> links = new ArrayList<HPDefectLink>();

                for ( HPEntity link : defectLinks.getEntities() )
                {
                    HPDefectLink defectLink = new HPDefectLink();

                    defectLink.setSecondEndPointId( Integer.valueOf( link.getField("second-endpoint-id").toString() ) );
                    defectLink.setSecondEndPointName( link.getField("second-endpoint-name").toString() );
                    defectLink.setSecondEndPointType( link.getField("second-endpoint-type").toString() );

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

            HPEntities testCases = query( context, query, HPQCManager.Type.TEST_CASES, 25 );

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
            if ( parentId.equals("-1") )
                getRootFolder = true;
            
            requirementFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + getRequirementFolderFilterNoBrackets() + ";" + "parent-id" + "[" + parentId + "]}", "UTF-8");

            LOGGER.debug( "requirement folders URL = " + requirementFoldersURL );
            requirementFolders = getHPEntities( requirementFoldersURL );
            
            if (getRootFolder)
            {
                HPEntity rootFolder = requirementFolders.getEntities().get(0);
                // now retrieve the children of the root folder
                requirementFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + getRequirementFolderFilterNoBrackets() + ";" + "parent-id" + "[" + rootFolder.getField("id") + "]}", "UTF-8");
                LOGGER.debug( "children requirement folders URL = " + requirementFoldersURL );
                HPEntities rootChildren = getHPEntities( requirementFoldersURL );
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

            HPEntities requirementFolders = query( context, query, HPQCManager.Type.REQUIREMENTS, 25 );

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

            HPEntities requirements = query( context, query, HPQCManager.Type.REQUIREMENTS, 25 );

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

            HPEntities requirements = query( context, query, HPQCManager.Type.REQUIREMENTS, 25 );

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

            HPEntities testFolders = query( context, query, HPQCManager.Type.TEST_PLANS, 25 );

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

            StringBuffer queryBuilder = new StringBuffer("{").append("type-id").append("[").append("1").append("]").append("; ").append("parent-id").append('[').append(requirementFolderId).append("]}");
            String query = queryBuilder.toString();

            HPEntities requirementFolders = query( context, query, HPQCManager.Type.REQUIREMENTS, 25 );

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
                HPEntity rootFolder = testFolders.getEntities().get(0);
                // now retrieve the children of the root folder
                testFoldersURL = baseFoldersURL + "&query=" + HP_URLEncoder.encode( "{" + "parent-id" + "[" + rootFolder.getField("id") + "]}");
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
    

}
