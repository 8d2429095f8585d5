/*
 * Holds the values of a Jazz root services document: friends, the OAuth endpoints and domain, the
 * current user, the admin and viewlet web UI roots, discovery, and a nested suspect-link service
 * provider. Each setter stores one value in a field. The matching getter carries the annotations
 * (property URI, cardinality, read-only flag) that the OSLC4J serializer reads. The about URI
 * comes from AbstractResource and is set by the one-argument constructor. Properties declared
 * ZeroOrOne may be left null under the shape.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.ISuspectConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect.SuspectServiceProvider;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

/**
 * Implements the OSLC RootServices resource for the Jazz standard.
 */
@OslcNamespace("http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
@OslcResourceShape(title = "Jazz Root Services Resource Shape", describes = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/RootServices")
public class RootServices extends AbstractResource implements IJazzConstants {

    /**
     * Each field backs one getter and setter pair, and the getter's annotations, not the field
     * name, decide the RDF property written.
     */
    private URI friends;
    private URI oAuthRequestTokenURL;
    private URI oAuthAuthorizationURL;
    private URI oAuthAccessTokenURL;
    private String oAuthDomain;
    private URI oAuthRequestConsumerKeyURL;
    private URI oAuthApprovalModelURL;
    private URI currentUser;
    private URI adminWebUI;
    private URI viewletWebUIRoot;
    private URI discovery;
    /**
     * Held as a resource object rather than a URI, so its own annotated properties are carried
     * along with this document.
     */
    private SuspectServiceProvider suspectProvider;

    /**
     * Leaves the about URI unset. Use it when the about URI is supplied later or is not needed.
     */
    public RootServices() {
    }

    /**
     * Sets the about URI that identifies this root services resource.
     */
    public RootServices(final URI about) {
        super(about);
    }

    /**
     * Of all the properties here, only this one gives a description and a title for the shape.
     * Like every getter in this class, it is marked read-only.
     */
    @OslcDescription("List of friends (applications known to this application)")
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/discovery/1.0/friends")
    @OslcReadOnly
    @OslcTitle("Friends URI")
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getFriends() {
        return this.friends;
    }

    public void setFriends(final URI friends) {
        this.friends = friends;
    }

    /**
     * The OAuth getters declare no OslcOccurs, unlike friends, currentUser and the discovery
     * group, so the shape states no explicit cardinality for them.
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/oauthRequestTokenUrl")
    @OslcReadOnly
    public URI getOAuthRequestTokenURL() {
        return oAuthRequestTokenURL;
    }

    public void setOAuthRequestTokenURL(URI oAuthRequestTokenURL) {
        this.oAuthRequestTokenURL = oAuthRequestTokenURL;
    }

    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/oauthUserAuthorizationUrl")
    @OslcReadOnly
    public URI getOAuthAuthorizationURL() {
        return oAuthAuthorizationURL;
    }

    public void setOAuthAuthorizationURL(URI oAuthAuthorizationURL) {
        this.oAuthAuthorizationURL = oAuthAuthorizationURL;
    }

    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/oauthAccessTokenUrl")
    @OslcReadOnly
    public URI getOAuthAccessTokenURL() {
        return oAuthAccessTokenURL;
    }

    public void setOAuthAccessTokenURL(URI oAuthAccessTokenURL) {
        this.oAuthAccessTokenURL = oAuthAccessTokenURL;
    }

    /**
     * The OAuth domain is kept as a plain string, while the other OAuth values are URIs.
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/oauthDomain")
    @OslcReadOnly
    public String getOAuthDomain() {
        return oAuthDomain;
    }

    public void setOAuthDomain(String oAuthDomain) {
        this.oAuthDomain = oAuthDomain;
    }

    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/oauthRequestConsumerKeyUrl")
    @OslcReadOnly
    public URI getOAuthRequestConsumerKeyURL() {
        return oAuthRequestConsumerKeyURL;
    }

    public void setOAuthRequestConsumerKeyURL(URI oAuthRequestConsumerKeyURL) {
        this.oAuthRequestConsumerKeyURL = oAuthRequestConsumerKeyURL;
    }

    /**
     * The RDF property is the one in the annotation, ending in oauthApprovalModuleUrl. Renaming
     * the Java accessors does not change what is written.
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/oauthApprovalModuleUrl")
    @OslcReadOnly
    public URI getOAuthApprovalModelURL() {
        return oAuthApprovalModelURL;
    }

    public void setOAuthApprovalModelURL(URI oAuthApprovalModelURL) {
        this.oAuthApprovalModelURL = oAuthApprovalModelURL;
    }

    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/jfs/1.0/currentUser")
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(URI currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * @return the discovery
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/discovery/1.0/discovery")
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getDiscovery() {
        return discovery;
    }

    /**
     * @param discovery the discovery to set
     */
    public void setDiscovery(URI discovery) {
        this.discovery = discovery;
    }

    /**
     * @return the adminWebUI
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/discovery/1.0/adminWebUI")
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getAdminWebUI() {
        return adminWebUI;
    }

    /**
     * @param adminWebUI the adminWebUI to set
     */
    public void setAdminWebUI(URI adminWebUI) {
        this.adminWebUI = adminWebUI;
    }

    /**
     * @return the viewletWebUIRoot
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/discovery/1.0/viewletWebUIRoot")
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getViewletWebUIRoot() {
        return viewletWebUIRoot;
    }

    /**
     * @param viewletWebUIRoot the viewletWebUIRoot to set
     */
    public void setViewletWebUIRoot(URI viewletWebUIRoot) {
        this.viewletWebUIRoot = viewletWebUIRoot;
    }

    /**
     * @return the suspectProvider
     */
    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_SERVICE_PROVIDER_PROPERTY)
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public SuspectServiceProvider getSuspectProvider() {
        // Returns the nested provider object itself. Its property URI comes from
        // ISuspectConstants, so it shares the suspect namespace used by SuspectServiceProvider.
        return suspectProvider;
    }

    /**
     * @param suspectProvider the suspectProvider to set
     */
    public void setSuspectProvider(SuspectServiceProvider suspectProvider) {
        // Passing null leaves the document without a suspect provider, which the ZeroOrOne
        // cardinality allows.
        this.suspectProvider = suspectProvider;
    }
}
