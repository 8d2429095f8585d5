/*
 * Holds the data of one widget catalog entry as an OSLC4J resource. Callers fill it through the
 * setters. Each getter carries an @OslcPropertyDefinition that names the RDF property it maps to:
 * title, description and creator use Dublin Core terms, and the rest use the wui namespace
 * declared on the class. The resource URI is fixed at construction and held by AbstractResource.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jlip;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

@OslcNamespace("http://jazz.net/ns/wui#")
@OslcName("WidgetCatalogEntry")
@OslcResourceShape(title = "WidgetCatalogEntry", describes = "http://jazz.net/ns/wui#WidgetCatalogEntry")
public class WidgetCatalogEntry extends AbstractResource 
implements IJLIPConstants
{
	private String	title;
	private String	description;
	private String	creator;
	/**
	 * widgetType, widgetDefinition, icon, preview and thumbnail are held as URI references rather
	 * than text, so a caller must build a java.net.URI before setting any of them.
	 */
	private URI		widgetType;
	private URI		widgetDefinition;
	private String	category;
	private URI		icon;
	private URI		preview;
	private URI		thumbnail;
	
	/**
	 * A primitive, so it reads false until setRecommended is called, and unlike every other
	 * property here it can never be null.
	 */
	private boolean	recommended;
	
	/**
	 * The about URI goes to AbstractResource as this entry's own resource URI. Nothing else is
	 * set, so every String and URI property starts null.
	 */
	public WidgetCatalogEntry(final URI about)
	{
		super(about);
	}

	@OslcPropertyDefinition("http://purl.org/dc/terms/creator")
	public String getCreator()
	{
		return this.creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}
	
	@OslcPropertyDefinition("http://purl.org/dc/terms/description")
	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@OslcPropertyDefinition("http://purl.org/dc/terms/title")
	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#category")
	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#widgetDefinition")
	public URI getWidgetDefinition()
	{
		return this.widgetDefinition;
	}
	
	public void setWidgetDefinition(final URI resourceURI)
	{
		this.widgetDefinition = resourceURI;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#icon")
	public URI getIcon()
	{
		return icon;
	}

	public void setIcon(final URI resourceURI)
	{
		icon = resourceURI;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#preview")
	public URI getPreview()
	{
		return preview;
	}

	public void setPreview(final URI resourceURI)
	{
		preview = resourceURI;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#thumbnail")
	public URI getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(final URI resourceURI)
	{
		thumbnail = resourceURI;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#widgetType")
	public URI getWidgetType() 
	{
		return widgetType;
	}

	public void setWidgetType(URI widgetType) 
	{
		this.widgetType = widgetType;
	}
	
	@OslcPropertyDefinition("http://jazz.net/ns/wui#recommended")
	public boolean getRecommended() 
	{
		return recommended;
	}

	public void setRecommended(boolean recommended) 
	{
		this.recommended = recommended;
	}
}
