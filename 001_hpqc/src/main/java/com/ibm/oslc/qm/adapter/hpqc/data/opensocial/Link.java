/*
 * JAXB-bound element with rel and href attributes, collected in the Link list of ModulePrefs;
 * FIELD access marshals the private fields set through the two setters.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Link
{
	@XmlAttribute(name="rel")
	private String rel;
	@XmlAttribute(name="href")
	private String href;

	public void setRel(String rel)
	{
		this.rel = rel;
	}

	public void setHref(String href)
	{
		this.href = href;
	}
}
