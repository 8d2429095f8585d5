/*
 * JAXB bean for the OSLC core ServiceProvider element, bound field by field like Service. Title,
 * description and publisher use Dublin Core terms. Services, details and prefix definitions are
 * repeatable lists. A single OAuth configuration and a consumer registry in the Jazz process
 * namespace complete it. Beans nest through Resource: a catalog lists providers, and a provider
 * lists Service entries.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ServiceProvider",namespace="http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceProvider
{
	/**
	 * The rdf:about attribute carries the provider's identifier.
	 */
	@XmlAttribute(name="about",namespace="http://www.w3.org/1999/02/22-rdf-syntax-ns#")
	private String 						about						;
	@XmlElement(name="title",namespace="http://purl.org/dc/terms/")
	private String 						title						;
	@XmlElement(name="description",namespace="http://purl.org/dc/terms/")
	private String 						description					;
	@XmlElement(name="publisher",namespace="http://purl.org/dc/terms/")
	private Resource<Publisher>	 		publisher					;
	@XmlElement(name="service",namespace="http://open-services.net/ns/core#")
	private List<Resource<Service>>		services					;
	@XmlElement(name="details",namespace="http://open-services.net/ns/core#")
	private List<Resource<Object>>		details						;
	@XmlElement(name="prefixDefinition",namespace="http://open-services.net/ns/core#")
	private List<Resource<PrefixDefinition>> prefixDefinitions		;
	/**
	 * Holds one Resource, not a list, so at most one oauthConfiguration element is kept; its
	 * accessors keep the plural name.
	 */
	@XmlElement(name="oauthConfiguration",namespace="http://open-services.net/ns/core#")
	private Resource<OAuthConfiguration>			oauthConfigurations		;
	@XmlElement(name="consumerRegistry",namespace="http://jazz.net/xmlns/prod/jazz/process/1.0/")
	private Resource<Object>					consumerRegistry		;

	/**
	 * No-argument constructor for JAXB; every field starts null.
	 */
	public ServiceProvider()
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

	/**
	 * Lazily created like the other list getters; details, services and prefix definitions have no
	 * setters, so they can only be filled through the returned lists.
	 */
	public List<Resource<Object>> getDetails() 
	{
		if(details==null)
			details = new ArrayList<Resource<Object>>();
		return details;
	}

	public Resource<OAuthConfiguration> getOauthConfigurations() 
	{
		return oauthConfigurations;
	}
	public void setOauthConfigurations(Resource<OAuthConfiguration> oauthConfigurations) 
	{
		this.oauthConfigurations = oauthConfigurations;
	}

	public List<Resource<Service>> getServices() 
	{
		if(services==null)
			services = new ArrayList<Resource<Service>>();
		return services;
	}

	public List<Resource<PrefixDefinition>> getPrefixDefinitions() 
	{
		if(prefixDefinitions==null)
			prefixDefinitions = new ArrayList<Resource<PrefixDefinition>>();
		return prefixDefinitions;
	}

	public Resource<Object> getConsumerRegistry() 
	{
		return consumerRegistry;
	}
	public void setConsumerRegistry(Resource<Object> consumerRegistry) 
	{
		this.consumerRegistry = consumerRegistry;
	}
}
