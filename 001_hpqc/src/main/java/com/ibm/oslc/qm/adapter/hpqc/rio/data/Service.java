/*
 * JAXB bean for the OSLC core Service element. It uses field access, so each private field maps
 * straight to the XML attribute or element in its annotation, and the accessors play no part in
 * marshalling. It holds the rdf:about identifier, a domain resource and a home resource. It also
 * holds four repeatable lists: creation factories, query capabilities, selection dialogs and
 * creation dialogs. Each entry in these lists is wrapped in Resource.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Service",namespace="http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class Service
{
	@XmlAttribute(name="about",namespace="http://www.w3.org/1999/02/22-rdf-syntax-ns#")
	private String 										about							;
	@XmlElement(name="domain",namespace="http://open-services.net/ns/core#")
	private Resource<Object>	 						domain							;
	/**
	 * Unlike its sibling elements, home is bound in the Jazz calm namespace, not the OSLC core
	 * one.
	 */
	@XmlElement(name="home",namespace="http://jazz.net/xmlns/prod/jazz/calm/1.0/")
	private Resource<Home>								home							;
	/**
	 * Each entry of a list field becomes one repeated element, so a null or empty list writes
	 * none.
	 */
	@XmlElement(name="creationFactory",namespace="http://open-services.net/ns/core#")
	private List<Resource<CreationFactory>>				creationFactories				;
	@XmlElement(name="queryCapability",namespace="http://open-services.net/ns/core#")
	private List<Resource<QueryCapability>>				queryCapabilities				;
	@XmlElement(name="selectionDialog",namespace="http://open-services.net/ns/core#")
	private List<Resource<Dialog>>	 					selectionDialogs				;
	@XmlElement(name="creationDialog",namespace="http://open-services.net/ns/core#")
	private List<Resource<Dialog>>	 					creationDialogs					;

	/**
	 * JAXB needs this no-argument constructor to create the bean when unmarshalling.
	 */
	public Service()
	{
	}

	public String getAbout() 
	{
		return about;
	}
	public void setAbout(String about) 
	{
		this.about = about;
	}

	public Resource<Object> getDomain() 
	{
		return domain;
	}

	public void setDomain(Resource<Object> domain) 
	{
		this.domain = domain;
	}

	public Resource<Home> getHome() 
	{
		return home;
	}

	public void setHome(Resource<Home> home) 
	{
		this.home = home;
	}

	/**
	 * Creates the list on the first call and then returns the live field, so callers add entries
	 * through it; none of the four lists has a setter.
	 */
	public List<Resource<CreationFactory>> getCreationFactories() 
	{
		if(creationFactories==null)
			creationFactories = new ArrayList<Resource<CreationFactory>>();
		return creationFactories;
	}

	public List<Resource<QueryCapability>> getQueryCapabilities() 
	{
		if(queryCapabilities==null)
			queryCapabilities = new ArrayList<Resource<QueryCapability>>();
		return queryCapabilities;
	}

	public List<Resource<Dialog>> getSelectionDialogs() 
	{
		if(selectionDialogs==null)
			selectionDialogs = new ArrayList<Resource<Dialog>>();
		return selectionDialogs;
	}

	public List<Resource<Dialog>> getCreationDialogs() 
	{
		if(creationDialogs==null)
			creationDialogs = new ArrayList<Resource<Dialog>>();
		return creationDialogs;
	}

}
