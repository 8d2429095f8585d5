/*
 * JAXB type for the jfs OAuth settings: a realm name, a domain and five endpoint links. It is
 * declared with @XmlType rather than @XmlRootElement, so it is mapped as a type nested inside
 * another element. Access type NONE means only the annotated fields are bound. The link setters
 * take a java.net.URI and wrap its string form in a new Resource, while the getters return that
 * Resource, so values go in as URIs and come out as Resource objects.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "OAuth")
@XmlAccessorType(XmlAccessType.NONE)
public class OAuth {
    
    @XmlElement(
            name = "oauthRealmName",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
    private String oauthRealmName;

    @XmlElement(
            name = "oauthDomain",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"
            )
    private String oauthDomain;

    @XmlElement(
            name = "oauthRequestTokenUrl",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
    private Resource<Object> oauthRequestTokenUrl;

    @XmlElement(
            name = "oauthUserAuthorizationUrl",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
    private Resource<Object> oauthUserAuthorizationUrl;

    @XmlElement(
            name = "oauthAccessTokenUrl",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
    private Resource<Object> oauthAccessTokenUrl;

    @XmlElement(
            name = "oauthRequestConsumerKeyUrl",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
    private Resource<Object> oauthRequestConsumerKeyUrl;

    /**
     * Like the other link fields, this is filled either by unmarshalling or by its URI setter, and
     * no setter accepts a Resource directly.
     */
    @XmlElement(
            name = "oauthApprovalModuleUrl",
            namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/")
    private Resource<Object> oauthApprovalModuleUrl;
    
    public Resource<Object> getOauthAccessTokenUrl() {
        return this.oauthAccessTokenUrl;
    }

    /**
     * Replaces the stored link with a new Resource built from resourceURI.toString(). A null URI
     * throws NullPointerException before the field changes.
     */
    public void setOauthAccessTokenUrl(URI resourceURI) {
        this.oauthAccessTokenUrl = new Resource<Object>(resourceURI.toString());
    }

    public Resource<Object> getOAuthRequestTokenUrl() {
        return this.oauthRequestTokenUrl;
    }

    public void setOAuthRequestTokenUrl(URI resourceURI) {
        this.oauthRequestTokenUrl = new Resource<Object>(resourceURI.toString());
    }

    public Resource<Object> getOAuthUserAuthorizationUrl() {
        return this.oauthUserAuthorizationUrl;
    }

    public void setOAuthUserAuthorizationUrl(URI resourceURI) {
        this.oauthUserAuthorizationUrl = new Resource<Object>(resourceURI.toString());
    }

    /**
     * The realm name and domain are plain strings, stored and returned without conversion.
     */
    public String getOAuthRealmName() {
        return this.oauthRealmName;
    }

    public void setOAuthRealmName(String oauthRealmName) {
        this.oauthRealmName = oauthRealmName;
    }

    public String getOAuthDomain() {
        return this.oauthDomain;
    }

    public void setOAuthDomain(String oauthDomain) {
        this.oauthDomain = oauthDomain;
    }

    public Resource<Object> getOAuthRequestConsumerKeyUrl() {
        return this.oauthRequestConsumerKeyUrl;
    }

    public void setOAuthRequestConsumerKeyUrl(URI resourceURI) {
        this.oauthRequestConsumerKeyUrl = new Resource<Object>(resourceURI.toString());
    }

    public Resource<Object> getOAuthApprovalModuleUrl() {
        return this.oauthApprovalModuleUrl;
    }

    public void setOAuthApprovalModuleUrl(URI resourceURI) {
        this.oauthApprovalModuleUrl = new Resource<Object>(resourceURI.toString());
    }
}
