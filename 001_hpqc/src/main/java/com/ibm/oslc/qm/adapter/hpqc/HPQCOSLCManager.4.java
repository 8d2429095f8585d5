package com.ibm.oslc.qm.adapter.hpqc;
import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.ICmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.Mapping;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.QueryParameters;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPChildLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorite;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFavorites;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPFilter;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLink;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPLinks;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;
import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.model.Link;

public class HPQCOSLCManager implements IHPConstants, IQmConstants, ICmConstants {

    private static final Logger LOGGER = Logger.getLogger(HPQCOSLCManager.class);

    private void updateDefectLinks(final ProjectContext context, final String defectId, final ChangeRequest changeRequest, final String oslcRelationshipType)
            throws RESTException, JAXBException {
        HPEntity entity = manager.getDefect(context, defectId);

        // first collect all links in OSLC form
        HPLinks links = manager.getLinksForDefect(context, defectId);

        // then use our POJO model to sync links
        Link[] linksArray = null;
        if ("relatedChangeRequest".equalsIgnoreCase(oslcRelationshipType)) {
            linksArray = changeRequest.getRelatedChangeRequests();
        } else if ("tracksChangeSet".equalsIgnoreCase(oslcRelationshipType)) {
            linksArray = changeRequest.getTracksChangeSets();
        } else if ("affectsPlanItem".equalsIgnoreCase(oslcRelationshipType)) {
            linksArray = changeRequest.getAffectsPlanItems();
        }

        if (linksArray != null) {
            for (Link link : linksArray) {

                String toStr = ((URI) link.getValue()).toString();
                HPLink hpLink = links.getLink(toStr, oslcRelationshipType);

                String label = link.getLabel();
                if (label == null) {
                    label = ((URI) link.getValue()).toString();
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
            for (HPLink hpLink : hpLinks.toArray(new HPLink[hpLinks.size()])) {
                if (hpLink.getType().equalsIgnoreCase(oslcRelationshipType)) {

                    String hpLinkedUri = hpLink.getResource();
                    boolean pojoModelHasLink = false;
                    // check to see if the pojo model has a corresponding link. If not delete
                    for (Link link : linksArray) {
                        String currentPojoUri = ((URI) link.getValue()).toString();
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

    public String getHPQCTestInstanceURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTestLabURL(context, hpServerURL).append("?Action=FindTestInstance&TestInstanceID=").append(id)
                .toString();
    }

    public String getHPQCTestRunURL(final ProjectContext context, final String hpServerURL, final String id)
            throws URISyntaxException {
        return getTestLabURL(context, hpServerURL).append("?Action=FindRun&RunID=").append(id).toString();
    }

    public List<TestCase> getTestCasesForPlan(final ProjectContext context, final TestPlan plan) throws RESTException,
            URISyntaxException, IOException {
        return getTestCasesForPlan(context, plan.getIdentifier(), -1);
    }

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

    public List<TestCase> getTestCasesForPlan(final ProjectContext context, final String planID, final int pageSize) throws RESTException,
            URISyntaxException, IOException {

        HPEntities entities = manager.getTestsForPlan(context, planID, 1, pageSize);
        return toTestCases(context, entities);
    }

    public List<Requirement> getRequirementsForCollection(final ProjectContext context, final String planID, final int pageSize)
            throws RESTException, URISyntaxException, IOException {
        HPEntities entities = manager.getRequirementsForCollection(context, planID, pageSize);
        return toRequirementList(context, entities);
    }

    public Collection<HPLink> getLinksForPlan(final ProjectContext context, final String planId) throws RESTException,
            JAXBException, URISyntaxException {
        return manager.getLinksForPlan(context, planId).getLinks();
    }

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

    public QueryResponse<ChangeRequest> getDefectsUsingPredefinedFilter(final ProjectContext context, final String predefinedFilterName,
            final int startIndex, final int pageSize) throws RESTException, URISyntaxException, IOException {
        HPQCManager.DefectPredefinedFilter predefinedFilter = HPQCManager.DefectPredefinedFilter.valueOf(predefinedFilterName);
        HPEntities entities = manager.getDefectsUsingPredefinedFilter(context, predefinedFilter, startIndex, pageSize);

        QueryResponse<ChangeRequest> response = new QueryResponse<ChangeRequest>();
        response.setTotalResults(entities.getTotalResults());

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
    private HPQCManager manager;

    public static final Map<String, HPQCManager.Type> OSLC_CONTEXT_TO_TYPE = new HashMap<String, HPQCManager.Type>();
    public static final Map<HPQCManager.Type, String> TYPE_TO_OSLC_CONTEXT;
}
