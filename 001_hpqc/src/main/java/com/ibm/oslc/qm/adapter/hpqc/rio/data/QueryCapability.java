/*
 * JAXB holder for an OSLC core query capability: its identity, title and label, the base resource
 * to query, the shape and type of the results, and usage markers. Field access binds every field,
 * with about as an rdf:about attribute and the rest as Dublin Core or OSLC core elements.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://open-services.net/ns/core#", name = "QueryCapability")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryCapability
{
	@XmlAttribute(name = "about", namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
	private String						about;

	@XmlElement(name = "title", namespace = "http://purl.org/dc/terms/")
	private String						title;

	@XmlElement(name = "label", namespace = "http://open-services.net/ns/core#")
	private String						label;

	@XmlElement(name = "queryBase", namespace = "http://open-services.net/ns/core#")
	private Resource<Object>			queryBase;

	/**
	 * resourceShape is typed Resource<ResourceShape> while the other references use
	 * Resource<Object>, which ties it to the ResourceShape class in this package.
	 */
	@XmlElement(name = "resourceShape", namespace = "http://open-services.net/ns/core#")
	private Resource<ResourceShape>		resourceShape;

	@XmlElement(name = "resourceType", namespace = "http://open-services.net/ns/core#")
	private Resource<Object>			resourceType;

	/**
	 * Unlike the list getters in ResourceShape and Property, getUsage returns the field itself, so
	 * it is null until setUsage is called or usage elements are unmarshalled.
	 */
	@XmlElement(name = "usage", namespace = "http://open-services.net/ns/core#")
	private List<Resource<Object>>		usage;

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

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Resource<Object> getQueryBase()
	{
		return queryBase;
	}

	public void setQueryBase(Resource<Object> queryBase)
	{
		this.queryBase = queryBase;
	}

	public Resource<ResourceShape> getResourceShape()
	{
		return resourceShape;
	}

	public void setResourceShape(Resource<ResourceShape> resourceShape)
	{
		this.resourceShape = resourceShape;
	}

	public Resource<Object> getResourceType()
	{
		return resourceType;
	}

	public void setResourceType(Resource<Object> resourceType)
	{
		this.resourceType = resourceType;
	}

	public List<Resource<Object>> getUsage()
	{
		return usage;
	}

	public void setUsage(List<Resource<Object>> usage)
	{
		this.usage = usage;
	}

}
