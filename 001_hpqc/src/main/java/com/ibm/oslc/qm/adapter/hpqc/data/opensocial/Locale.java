/*
 * JAXB-bound element with one messages attribute, added to ModulePrefs through addLocale.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Locale
{
	@XmlAttribute(name="messages")
	private String messages;

	/**
	 * Private no-arg constructor that exists only for JAXB.
	 */
	private Locale()
	{
	}

	public Locale(String messages)
	{
		this.messages = messages;
	}
}
