/*
 * JAXB bean for the OSLC core ServiceProviderCatalog element. Besides the Dublin Core title,
 * description and publisher, it holds four repeatable lists: domains, service providers, nested
 * catalogs and OAuth configurations. Each list is created empty on first access through its
 * getter, and that getter is the only way to fill it.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB reads and writes the annotated fields directly and bypasses the getters, so their lazy list
 * creation matters only to Java callers.
 */
@XmlRootElement(name="ServiceProviderCatalog",namespace="http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceProviderCatalog
{
	@XmlAttribute(name="about",namespace="http://www.w3.org/1999/02/22-rdf-syntax-ns#")
	private String 							about							;
	@XmlElement(name="title",namespace="http://purl.org/dc/terms/")
	private String 							title							;
	@XmlElement(name="description",namespace="http://purl.org/dc/terms/")
	private String 							description						;
	@XmlElement(name="publisher",namespace="http://purl.org/dc/terms/")
	private Resource<Publisher>		 		publisher						;
	@XmlElement(name="domain",namespace="http://open-services.net/ns/core#")
	private List<Resource<Object>>	 		domains							;
	@XmlElement(name="serviceProvider",namespace="http://open-services.net/ns/core#")
	private List<Resource<ServiceProvider>>	serviceProviders				;
	/**
	 * A catalog can list other catalogs, so catalogs may nest to any depth, with each entry
	 * wrapped in Resource.
	 */
	@XmlElement(name="serviceProviderCatalog",namespace="http://open-services.net/ns/core#")
	private List<Resource<ServiceProviderCatalog>>	serviceProviderCatalogs	;
	/**
	 * Bound to the same oauthConfiguration element name as in ServiceProvider, but here as a
	 * repeatable list.
	 */
	@XmlElement(name="oauthConfiguration",namespace="http://open-services.net/ns/core#")
	private List<Resource<ServiceProvider>>	oauthConfigurations				;

	public ServiceProviderCatalog()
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

	public String getTitle() 
	{
		return title;
	}
	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getDescription() 
	{
		return description;
	}
	public void setDescription(String description) 
	{
		this.description = description;
	}

	public Resource<Publisher> getPublisher() 
	{
		return publisher;
	}
	public void setPublisher(Resource<Publisher> publisher) 
	{
		this.publisher = publisher;
	}

	public List<Resource<Object>> getDomains() 
	{
		if(domains==null)
			domains = new ArrayList<Resource<Object>>();
		return domains;
	}

	public List<Resource<ServiceProvider>> getServiceProviders() 
	{
		if(serviceProviders==null)
			serviceProviders = new ArrayList<Resource<ServiceProvider>>();
		return serviceProviders;
	}

	public List<Resource<ServiceProviderCatalog>> getServiceProviderCatalogs() 
	{
		if(serviceProviderCatalogs==null)
			serviceProviderCatalogs = new ArrayList<Resource<ServiceProviderCatalog>>();
		return serviceProviderCatalogs;
	}

	/**
	 * Returns the live list; entries added here are marshalled as oauthConfiguration elements.
	 */
	public List<Resource<ServiceProvider>> getOauthConfigurations() 
	{
		if(oauthConfigurations==null)
			oauthConfigurations = new ArrayList<Resource<ServiceProvider>>();
		return oauthConfigurations;
	}
}
