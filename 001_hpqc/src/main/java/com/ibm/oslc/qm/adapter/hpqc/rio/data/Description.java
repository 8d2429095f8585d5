/*
 * Base of the RDF/XML-bound classes that carry an rdf:about URI. NONE access binds only annotated
 * members, so a subclass must annotate each field it wants written.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base of the RIO resources described by an rdf:about attribute.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Description
{
	@XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
	private String		about;

	public String getAbout()
	{
		return about;
	}

	public void setAbout(String about)
	{
		this.about = about;
	}
}
