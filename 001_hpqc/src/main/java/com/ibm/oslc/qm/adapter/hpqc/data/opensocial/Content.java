/*
 * JAXB-bound value with href and view attributes; FIELD access binds the private fields, so the
 * write-only setters just fill them for marshalling.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Content
{
	@XmlAttribute(name="href")
	private String href;
	@XmlAttribute(name="view")
	private String view;

	public void setHref(String href)
	{
		this.href = href;
	}

	public void setView(String view)
	{
		this.view = view;
	}
}
