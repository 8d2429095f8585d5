/*
 * JAXB-mapped rdf:RDF root element that groups an application description, a tracked resource set
 * provider and OAuth settings into one services contribution document. Callers fill the three
 * parts through the setters before marshalling. Each part is written as its own child element in
 * its own namespace.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.OAuth;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Services contribution resource, serialized as RDF/XML, describing the
 * application, its TRS provider and its OAuth settings.
 *
 */
@XmlRootElement(
        namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
        name      = "RDF")

@XmlAccessorType(XmlAccessType.NONE)

public class ServicesContributionResource extends Resource<Object> {
	
	/**
	 * With access type NONE, only annotated members are bound. These three fields are therefore
	 * the only mapping this class adds, and JAXB ignores the plain getters and setters.
	 */
	@XmlElement (namespace = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/",
			              name = "Application")
	private Application application;
	
	@XmlElement(namespace = "http://jazz.net/ns/trs#",
                name      = "TrackedResourceSetProvider")
	private TrackedResourceSetProvider trsProvider;
	
	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                name      = "OAuth")
	private OAuth oauth;
	
	public ServicesContributionResource() {
		super();
	}
	
	public Application getApplication() {
		return application;
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public TrackedResourceSetProvider getTRSProvider() {
		return trsProvider;
	}
	
	public void setTRSProvider(TrackedResourceSetProvider trsProvider) {
		this.trsProvider = trsProvider;
	}
	
	public OAuth getOAuth() {
		return oauth;
	}
	
	public void setOAuth(OAuth oauth) {
		this.oauth = oauth;
	}
}
