/*
 * Wraps a tracked resource set URI in a Resource object so JAXB can write it as a
 * trackedResourceSet child element. It parses the value back into a URI on request.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds the reference to a tracked resource set so that it can be
 * serialized as RDF/XML.
 *
 */

@XmlRootElement (namespace = "http://open-services.net/ns/core/trs#",
        name = "TrackedResourceSetProvider")

@XmlAccessorType(XmlAccessType.FIELD)
public class TrackedResourceSetProvider {

	@XmlElement (namespace = "http://open-services.net/ns/core/trs#",
            name="trackedResourceSet")
    private Resource<Object> trsResource;
	
	public TrackedResourceSetProvider() {
		super();
	}

	
    // A null URI fails here when toString is called on it.
    public TrackedResourceSetProvider(URI trsResourceURI) {
    	super();
    	this.trsResource = new Resource<Object>(trsResourceURI.toString());
    }

    // Parses the string returned by the wrapped Resource. It throws URISyntaxException if that
    // string is not a valid URI, and NullPointerException before any URI has been set.
    public URI getTRSResource() throws URISyntaxException {
        return new URI(trsResource.getResource());
    }

    public void setTRSResource(URI trsResourceURI) {
    	this.trsResource = new Resource<Object>(trsResourceURI.toString());
        
    }

}
