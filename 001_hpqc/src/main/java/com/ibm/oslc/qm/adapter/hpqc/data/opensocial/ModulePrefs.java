/*
 * JAXB-bound element with a title attribute and nested Require, OAuth, Locale and Link children.
 * Callers fill it through the setters, through addLocale, and through the live lists that
 * getRequires and getLinks return.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ModulePrefs
{
	@XmlAttribute(name="title")
	private String title;

	/**
	 * Starts empty rather than null, so callers can add to the list that getRequires returns; an
	 * empty list writes no Require elements.
	 */
	@XmlElement(name="Require")
	private List<Require> requires = new ArrayList<Require>();

	@XmlElement(name="OAuth")
	private OAuthModulePrefs oAuth;

	@XmlElement(name="Locale")
	private List<Locale> locales = new ArrayList<Locale>();

	@XmlElement(name="Link")
	private List<Link> links = new ArrayList<Link>();

	public void setTitle(String title)
	{
		this.title = title;
	}

	public List<Require> getRequires()
	{
		return requires;
	}

	public void setoAuth(OAuthModulePrefs oAuth)
	{
		this.oAuth = oAuth;
	}

	public void addLocale(Locale locale)
	{
		this.locales.add(locale);
	}

	public List<Link> getLinks()
	{
		return links;
	}
}
