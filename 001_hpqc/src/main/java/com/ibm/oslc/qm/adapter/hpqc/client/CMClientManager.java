/*
 * Acts as the OSLC change-management flavour of OslcClientManager. It fetches change requests,
 * finds delegated selection and creation dialogs by usage URI, requests pre-filled creation
 * dialogs, runs dashboard queries, and adds or removes backlinks on change requests. Almost every
 * method is a thin wrapper that fixes a usage or link-property URI and delegates to an inherited
 * helper such as fetchResource, discoverSelectionDialogs, createBacklink or removeBacklink. Those
 * helpers do the HTTP and OAuth work. The long throws clauses pass their failures, including
 * OAuthRedirectException, straight to the caller.
 */
package com.ibm.oslc.qm.adapter.hpqc.client;

import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.data.TestCase;
import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;
import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persistence.PersistenceException;
import com.ibm.team.integration.sdk.toolkit.sso.exceptions.SSLHttpClientInitException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthException;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.lyo.oslc4j.core.model.Dialog;

public class CMClientManager extends OslcClientManager {

    /**
     * Usage URIs matched against the dialogs a service advertises. They pick the plan item or
     * defect dialog out of the array of dialogs the service returns.
     */
    public static final String PLAN_ITEM_USAGE = "http://open-services.net/ns/cm#planItem";
    
    public static final String DEFECT_USAGE = "http://open-services.net/ns/cm#defect";
    
    /**
     * Passes the servlet request to OslcClientManager, whose inherited helpers make every remote
     * call in this class.
     */
    public CMClientManager(HttpServletRequest request) {
        super(request);

    }

    /**
     * Fetches the resource at uri and maps it to a ChangeRequest through the generic inherited
     * fetchResource.
     */
    public ChangeRequest fetchChangeRequest(String uri) throws KeyManagementException, OAuthRedirectException,
            NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException,
            RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        return fetchResource(uri, ChangeRequest.class);
    }    
    
    
    /**
     * The four public discover methods differ only in the dialog kind and the usage they pass. For
     * example, discoverPlanItemCreationDialog combines discoverCreationDialogs with
     * PLAN_ITEM_USAGE.
     */
    public Dialog discoverDefectSelectionDialog(String serviceURI) throws KeyManagementException,
            OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
            PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        return discoverSelectionDialog(serviceURI, DEFECT_USAGE);
    }

    public Dialog discoverDefectCreationDialog(String serviceURI) throws KeyManagementException, OAuthRedirectException,
            NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException,
            RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        return discoverCreationDialog(serviceURI, DEFECT_USAGE);
    }

    public Dialog discoverPlanItemSelectionDialog(String serviceURI) throws KeyManagementException,
            OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
            PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        return discoverSelectionDialog(serviceURI, PLAN_ITEM_USAGE);
    }

    public Dialog discoverPlanItemCreationDialog(String serviceURI) throws KeyManagementException,
            OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
            PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        return discoverCreationDialog(serviceURI, PLAN_ITEM_USAGE);
    }

    /**
     * Works in two steps: list every selection dialog the service offers, then let
     * findDialogByUsage choose the one tagged with the given usage. The result when no dialog
     * matches is decided by that inherited helper.
     */
    protected Dialog discoverSelectionDialog(String serviceURI, String usage) throws KeyManagementException,
            OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
            PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        Dialog[] selectionDialogs = discoverSelectionDialogs(serviceURI);
        return findDialogByUsage(selectionDialogs, usage);
    }

    /**
     * Same two steps as discoverSelectionDialog, but over the service's creation dialogs.
     */
    protected Dialog discoverCreationDialog(String serviceURI, String usage) throws KeyManagementException,
            OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException,
            PersistenceException, RESTException, IllegalStateException, JSONException, SSLHttpClientInitException {
        Dialog[] creationDialogs = discoverCreationDialogs(serviceURI);
        return findDialogByUsage(creationDialogs, usage);
    }

    /**
     * Posts the pre-fill content as RDF/XML to the creation dialog URI. It then builds a Dialog
     * from the Location header of the reply, which gives the address of the pre-filled form.
     */
    public Dialog getPrefilledCreationDialog(String dialogURI, String preFillContent) throws URISyntaxException,
            KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException, OAuthException,
            PersistenceException, RESTException, IllegalStateException, SSLHttpClientInitException, JSONException {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Marks the request as OSLC 2.0, so the provider treats the post as an OSLC 2.0 request.
        headers.put("OSLC-Core-Version", "2.0");

        ClientResponse response = postOAuthResource(dialogURI, null, headers, "application/rdf+xml", preFillContent,
                null);
        // Must run before the Location header is read. Otherwise an error reply would only surface
        // later, as a failure when the header is read.
        checkResponseForErrors(response);
        // Only the first Location value is used. The title is always New Defect, whatever usage
        // the dialog was discovered for.
        Dialog dialog = new Dialog("New Defect", new URI(response.getHeaders().get("Location").get(0)));
        // Fixed size hints, 680 wide by 505 high and passed as strings, tell the embedding page
        // how large to draw the dialog.
        dialog.setHintHeight("505");
        dialog.setHintWidth("680");
        return dialog;
    }

    /**
     * Passes createBacklink the change request URI, the testedByTestCase link property and the
     * local test case. The change request then gets a link back to the test case.
     */
    public void createTestedByTestCaseBacklink(String changeRequestUri, TestCase testCase)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException,
            JSONException, SSLHttpClientInitException {        
        createBacklink(changeRequestUri, "http://open-services.net/ns/cm#testedByTestCase", testCase);
    }

    /**
     * Same as createTestedByTestCaseBacklink, but with the looser relatedTestCase property.
     */
    public void createRelatedTestCaseBacklink(String changeRequestUri, TestCase testCase)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException,
            JSONException, SSLHttpClientInitException {       
        createBacklink(changeRequestUri, "http://open-services.net/ns/cm#relatedTestCase", testCase);
    }
    
    /**
     * Here the linked resource is an HP defect rather than a test artifact, so
     * change-request-to-defect links use relatedChangeRequest or affectedByDefect.
     */
    public void createRelatedChangeRequestBacklink(String remoteChangeRequestUri, ChangeRequest hpDefect)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException,
            JSONException, SSLHttpClientInitException {
        createBacklink(remoteChangeRequestUri, "http://open-services.net/ns/cm#relatedChangeRequest", hpDefect);
    }

    public void createAffectedByDefectBacklink(String remoteChangeRequestUri, ChangeRequest hpDefect)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException, RESTException, IllegalStateException,
            JSONException, SSLHttpClientInitException {
        createBacklink(remoteChangeRequestUri, "http://open-services.net/ns/cm#affectedByDefect", hpDefect);
    }

    /**
     * Fetches the URI through an OAuth GET that asks for JSON and returns the response body parsed
     * as a JSONObject.
     */
    public JSONObject runDashboardQuery(String uri) throws KeyManagementException, OAuthRedirectException,
            NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException,
            IllegalStateException, JSONException, SSLHttpClientInitException {
        ClientResponse response = getOAuthResource(uri, "application/json", null);
        return response.getEntity(JSONObject.class);
    }
    
    /**
     * blocksTestExecutionRecord links the change request to the test execution record it blocks.
     */
    public void createBlocksBacklink(String changeRequestUri, TestExecutionRecord testExecutionRecord) throws KeyManagementException, OAuthRedirectException,
    NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException,
    IllegalStateException, JSONException, SSLHttpClientInitException {
        createBacklink(changeRequestUri, "http://open-services.net/ns/cm#blocksTestExecutionRecord", testExecutionRecord);
    }

    /**
     * Removal passes only the linked resource's URI, not the object. Each create and remove pair
     * must use the same property URI so that one undoes the other.
     */
    public void removeBlocksBacklink(String changeRequestUri, String testInstanceUri) throws KeyManagementException, OAuthRedirectException,
    NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException,
    IllegalStateException, JSONException, SSLHttpClientInitException {
        removeBacklink(changeRequestUri, "http://open-services.net/ns/cm#blocksTestExecutionRecord", testInstanceUri);
    }
    
    /**
     * The property used is affectsTestResult, the same one removeAffectedByBacklink passes, so the
     * two methods form a matching pair.
     */
    public void createAffectedByBacklink(String changeRequestUri, TestResult testResult) throws KeyManagementException, OAuthRedirectException,
    NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException, RESTException,
    IllegalStateException, JSONException, SSLHttpClientInitException {
        createBacklink(changeRequestUri, "http://open-services.net/ns/cm#affectsTestResult", testResult);
    }

    public void removeAffectedByBacklink(String changeRequestUri, String testResultUri) throws KeyManagementException, OAuthRedirectException,
    NoSuchAlgorithmException, IOException, OAuthException, URISyntaxException, PersistenceException,
    IllegalStateException, JSONException, SSLHttpClientInitException {
        removeBacklink(changeRequestUri, "http://open-services.net/ns/cm#affectsTestResult", testResultUri);
    }

    public void removeRelatedChangeRequestBacklink(String remoteChangeRequestUri, String hpDefectUri)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException,
            IllegalStateException, JSONException, SSLHttpClientInitException {
        removeBacklink(remoteChangeRequestUri, "http://open-services.net/ns/cm#relatedChangeRequest", hpDefectUri);
    }   
    
    /**
     * Undoes createAffectedByDefectBacklink, using the same affectedByDefect property with the
     * defect's URI.
     */
    public void removeAffectedByDefectBacklink(String remoteChangeRequestUri, String hpDefectUri)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException,
            IllegalStateException, JSONException, SSLHttpClientInitException {
        removeBacklink(remoteChangeRequestUri, "http://open-services.net/ns/cm#affectedByDefect", hpDefectUri);
    }    
    
    /**
     * Undoes createTestedByTestCaseBacklink, using the same testedByTestCase property.
     */
    public void removeTestedByBacklink(String remoteChangeRequestUri, String hpTestCaseUri)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException,
            IllegalStateException, JSONException, SSLHttpClientInitException {
        removeBacklink(remoteChangeRequestUri, "http://open-services.net/ns/cm#testedByTestCase", hpTestCaseUri);
    } 
    
    public void removeRelatedTestCaseBacklink(String changeRequestUri, String hpTestCaseUri)
            throws KeyManagementException, OAuthRedirectException, NoSuchAlgorithmException, IOException,
            OAuthException, URISyntaxException, PersistenceException,
            IllegalStateException, JSONException, SSLHttpClientInitException {
        removeBacklink(changeRequestUri, "http://open-services.net/ns/cm#relatedTestCase", hpTestCaseUri);
    }    


    /**
     * Returns the OSLC CM namespace. Every usage and link-property URI in this class begins with
     * it.
     */
    @Override
    public String getDomain() {
        return "http://open-services.net/ns/cm#";
    }

}
