/*
 * Defines a JAXB-mapped application entry made of an rdf:about attribute, a Jazz discovery
 * rootServices element and a list of oslc:domain elements. Each nested Domain holds one
 * rdf:resource attribute. Field access means JAXB reads the private fields directly, which is why
 * there are no getters.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The application entry of the services contribution resource: the adapter,
 * its rootservices and the OSLC domains it provides.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Application {

	/**
	 * Stored as a String, not a URI, so JAXB writes it as a plain attribute value.
	 */
	@XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
	private String about;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/", name = "rootServices")
	private Resource<Object> rootServices;

	/**
	 * When setDomains is never called this field stays null, and JAXB then writes no oslc:domain
	 * elements at all.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "domain")
	private List<Domain> domains;

	/**
	 * The private no-argument constructors here and in Domain exist for JAXB, which needs them to
	 * create instances when reading XML.
	 */
	private Application() {
	}

	/**
	 * Calls toString on the URI with no null check, so a null URI throws NullPointerException.
	 */
	public Application(URI about) {
		this.about = about.toString();
	}

	/**
	 * Wraps the URI string in a Resource element, which gives the rdf:resource form rather than
	 * text content.
	 */
	public void setRootServices(URI rootServices) {
		this.rootServices = new Resource<Object>(rootServices.toString());
	}

	public void setDomains(List<Domain> domains) {
		this.domains = domains;
	}

	/**
	 * An OSLC domain (its namespace URI) provided by the application.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Domain {

		@XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "resource")
		private String resource;

		private Domain() {
		}

		public Domain(URI domain) {
			this.resource = domain.toString();
		}
	}
}
