/*
 * JAXB root element for an oslc:Publisher: rdf:about from Description plus title, label,
 * identifier and an icon reference. Each is bound by an explicit annotation, as NONE access
 * requires.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The OSLC publisher of a catalog or service provider.
 */
@XmlRootElement(namespace = "http://open-services.net/ns/core#", name = "Publisher")
@XmlAccessorType(XmlAccessType.NONE)
public class Publisher extends Description
{
	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "title")
	private String				title;

	/**
	 * label comes from the OSLC core namespace while title comes from dcterms; label has only a
	 * getter.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "label")
	private String				label;

	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "identifier")
	private String				identifier;

	/**
	 * Holds a reference when it is built from a URI string, because Resource's String constructor
	 * sets rdf:resource.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "icon")
	private Resource<String>	icon;

	/**
	 * Public no-arg constructor that JAXB needs.
	 */
	public Publisher()
	{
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

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public Resource<String> getIcon()
	{
		return icon;
	}

	public void setIcon(Resource<String> icon)
	{
		this.icon = icon;
	}
}
