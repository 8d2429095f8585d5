/*
 * JAXB holder for an OSLC core Preview: a document reference plus three size hints. Field access
 * binds every field as an OSLC core element, and the accessors do no checking.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(namespace = "http://open-services.net/ns/core#", name = "Preview")
public class Preview
{
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "document")
	private Resource<Object>				document;

	/**
	 * The size hints stay strings, so whatever text arrives is kept and written back without
	 * parsing; an unset hint stays null and JAXB omits its element on output.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "hintWidth")
	private String							hintWidth;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "hintHeight")
	private String							hintHeight;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "initialHeight")
	private String							initialHeight;

	public Resource<Object> getDocument()
	{
		return document;
	}

	public void setDocument(Resource<Object> document)
	{
		this.document = document;
	}

	public String getHintWidth()
	{
		return hintWidth;
	}

	public void setHintWidth(String hintWidth)
	{
		this.hintWidth = hintWidth;
	}

	public String getHintHeight()
	{
		return hintHeight;
	}

	public void setHintHeight(String hintHeight)
	{
		this.hintHeight = hintHeight;
	}

	public String getInitialHeight()
	{
		return initialHeight;
	}

	public void setInitialHeight(String initialHeight)
	{
		this.initialHeight = initialHeight;
	}

}
