/*
 * An RDF-mapped bean for the adapter's server configuration in the hpqm namespace. The OSLC4J
 * annotations on the getters give each property's URI, name and cardinality, which JenaModelHelper
 * uses when converting to and from RDF.
 */
package com.ibm.oslc.qm.adapter.hpqc.persistence;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;

import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace("https://jazz.net/ns/hpqm#")
public class ServerConfig implements IQmConstants {

	/**
	 * Stored and read as hpqm:publicURI, not under its field name.
	 */
	private String baseURI;
	private String hpServerURL;
	private List<String> hpAdmins;
	/**
	 * Primitive boolean, so an unset value reads as false rather than null.
	 */
	private boolean hpLWSSOSharingEnabled;
	
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#publicURI")
	@OslcName("publicURI")
	@OslcOccurs(Occurs.ExactlyOne)
	public String getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#hpServerURL")
	@OslcName("hpServerURL")
	@OslcOccurs(Occurs.ExactlyOne)
	public String getServerURL() {
		return hpServerURL;
	}

	public void setServerURL(String hpServerURL) {
		this.hpServerURL = hpServerURL;
	}

	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#hpLWSSOSharingEnabled")
	@OslcName("hpLWSSOSharingEnabled")
	@OslcOccurs(Occurs.ExactlyOne)
	public boolean getLWSSOSharingEnabled() {
		return hpLWSSOSharingEnabled;
	}

	public void setLWSSOSharingEnabled(boolean hpLWSSOSharingEnabled) {
		this.hpLWSSOSharingEnabled = hpLWSSOSharingEnabled;
	}

	/**
	 * Marked ExactlyOne even though it holds a list of admin names, so the cardinality refers to
	 * the property as a whole, not to each entry.
	 */
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#hpAdmins")
	@OslcName("hpAdmins")
	@OslcOccurs(Occurs.ExactlyOne)
	public List<String> getAdmins() {
		return hpAdmins;
	}

	public void setAdmins(List<String> hpAdmins) {
		this.hpAdmins = hpAdmins;
	}
}
