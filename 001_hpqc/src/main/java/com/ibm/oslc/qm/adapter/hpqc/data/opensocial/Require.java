/*
 * JAXB-bound element with one feature attribute, added to the Require list of ModulePrefs.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Require
{
	@XmlAttribute(name="feature")
	private String feature;

	/**
	 * Private no-arg constructor that exists only for JAXB.
	 */
	private Require()
	{
	}

	public Require(String feature)
	{
		this.feature = feature;
	}
}
