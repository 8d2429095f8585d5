/*
 * JAXB holder for an OSLC core prefix definition, pairing a prefix string with a base resource.
 * Field access binds all three fields: about as an rdf:about attribute, prefix and prefixBase as
 * OSLC core elements.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://open-services.net/ns/core#", name = "PrefixDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrefixDefinition
{
	@XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
	private String						about;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "prefix")
	private String						prefix;

	/**
	 * prefixBase is held wrapped in Resource<Object> rather than as a plain string, and the
	 * accessors store and return it without checks.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "prefixBase")
	private Resource<Object>			prefixBase;

	public String getAbout()
	{
		return about;
	}

	public void setAbout(String about)
	{
		this.about = about;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public Resource<Object> getPrefixBase()
	{
		return prefixBase;
	}

	public void setPrefixBase(Resource<Object> prefixBase)
	{
		this.prefixBase = prefixBase;
	}

}
