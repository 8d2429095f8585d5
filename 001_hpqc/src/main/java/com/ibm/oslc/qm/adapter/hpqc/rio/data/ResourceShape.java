/*
 * JAXB holder for an OSLC core resource shape: its about URI, its title, the types it describes
 * and the property entries it defines, with each entry wrapped as Resource<Property<Object>>.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://open-services.net/ns/core#", name = "ResourceShape")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceShape
{
	@XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
	private String							about;

	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "title")
	private String							title;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "describes")
	private List<Resource<Object>>			describes;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "property")
	private List<Resource<Property<Object>>> properties;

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

	/**
	 * Both list getters create and keep an empty list on the first call, so they never return
	 * null; with no setters, entries are added to the returned list.
	 */
	public List<Resource<Object>> getDescribes()
	{
		if (describes == null)
		{
			describes = new ArrayList<Resource<Object>>();
		}
		return describes;
	}

	public List<Resource<Property<Object>>> getProperties()
	{
		if (properties == null)
		{
			properties = new ArrayList<Resource<Property<Object>>>();
		}
		return properties;
	}

}
