/*
 * JAXB-bound element with url and method attributes, filled by two setters; FIELD access marshals
 * the private fields, and a null one is left out of the XML.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class OAuthServiceURL
{
	@XmlAttribute(name="url")
	private String url;
	@XmlAttribute(name="method")
	private String method;

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
}
