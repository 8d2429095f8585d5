/*
 * JAXB bean for an OSLC core OAuthConfiguration: rdf:about as an attribute and three endpoint
 * links, for the request token, authorization and access token, each as a Resource element. Field
 * access binds the fields directly. Its setters take Resource objects as they are, with no URI
 * conversion.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OAuthConfiguration", namespace = "http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class OAuthConfiguration {

    @XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
    private String about;

    /**
     * Each link field stays null until it is set or read from XML, and the accessors neither check
     * nor copy the Resource.
     */
    @XmlElement(name = "oauthRequestTokenURI", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> oauthRequestTokenURI;

    @XmlElement(name = "authorizationURI", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> authorizationURI;

    @XmlElement(name = "oauthAccessTokenURI", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> oauthAccessTokenURI;

    public OAuthConfiguration() {
    }

    public String getAbout() {
        return this.about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public Resource<Object> getOauthRequestTokenURI() {
        return this.oauthRequestTokenURI;
    }

    public void setOauthRequestTokenURI(Resource<Object> oauthRequestTokenURI) {
        this.oauthRequestTokenURI = oauthRequestTokenURI;
    }

    public Resource<Object> getAuthorizationURI() {
        return this.authorizationURI;
    }

    public void setAuthorizationURI(Resource<Object> authorizationURI) {
        this.authorizationURI = authorizationURI;
    }

    public Resource<Object> getOauthAccessTokenURI() {
        return this.oauthAccessTokenURI;
    }

    public void setOauthAccessTokenURI(Resource<Object> oauthAccessTokenURI) {
        this.oauthAccessTokenURI = oauthAccessTokenURI;
    }
}
