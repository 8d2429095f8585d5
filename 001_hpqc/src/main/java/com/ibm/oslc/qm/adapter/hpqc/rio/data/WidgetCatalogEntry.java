/*
 * JAXB bean for a Jazz UI catalog entry that advertises an OpenSocial gadget. The four-argument
 * constructor builds the entry's rdf:about from the configured base URI plus a gadgets path and
 * fixes the type. It also copies in the category, title and description. Widget URI, icon, preview
 * and thumbnail are left to their setters. Icon, preview and thumbnail are stored wrapped in
 * Resource, while their accessors take and return plain strings.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * Jazz catalog entry for an OpenSocial gadget.
 */

@XmlRootElement(name = "catalog-entry", namespace = "http://jazz.net/ns/ui#")
@XmlAccessorType(XmlAccessType.FIELD)
public class WidgetCatalogEntry {
	
	@XmlAttribute(name = "about", namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
	private String about;

	@XmlElement(name = "title", namespace = "http://purl.org/dc/terms/")
	private String title;
	
	@XmlElement(name = "type", namespace = "http://purl.org/dc/terms/")
	private String type;

	/**
	 * The constructor leaves this null; only setWidgetURI fills it, and while it is null no
	 * widgetUri element is written.
	 */
	@XmlElement(name = "widgetUri", namespace = "http://jazz.net/ns/ui#")
	private String widgetURI;
	
	@XmlElement(name = "icon", namespace = "http://jazz.net/ns/ui#")
	private Resource<String> icon;
	
	@XmlElement(name = "preview", namespace = "http://jazz.net/ns/ui#")
	private Resource<String> preview;
	
	@XmlElement(name = "thumbnail", namespace = "http://jazz.net/ns/ui#")
	private Resource<String> thumbnail;
	
	@XmlElement(name = "category", namespace = "http://jazz.net/ns/ui#")
	private String category;
	
	@XmlElement(name = "description", namespace = "http://purl.org/dc/terms/")
	private String description;

	
	public WidgetCatalogEntry() {
		
	}
	
	/**
	 * Creates a catalog entry for a gadget served under the base URI's "gadgets" path.
	 * 
	 * @param widgetName The name of the widget, used as the last URI segment.
	 * @param category the category entry for this widget. 
	 * @param title The title of the widget
	 * @param description A user friendly description for the widget. 
	 * @throws URISyntaxException 
	 */
	public WidgetCatalogEntry(String widgetName, String category, String title, String description) throws URISyntaxException {
		
		HPConfiguration config = HPConfiguration.getInstance();
		// Appends two path segments to the base URI: for base URI B and widget name foo, about
		// becomes B/gadgets/foo. segment encodes its values, so a slash inside widgetName stays
		// within one segment.
		URI widgetURI = UriBuilder.fromUri(config.getBaseURI())
		                                   .segment("gadgets", widgetName )
		                                   .build();
		
		
		this.setAbout( widgetURI.toString() );
		this.setCategory(category);
		this.setTitle(title);
		// Every entry built here is typed as an OpenSocial gadget, whatever the widget name.
		this.setType("org.opensocial.gadget");
		this.setDescription(description);
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}


	public String getWidgetURI() {
		return widgetURI;
	}

	/**
	 * Takes a builder and stores only its built string; build() is called without values, so the
	 * builder must hold no unresolved template parameters.
	 */
	public void setWidgetURI(UriBuilder widgetURIBuilder) {
		this.widgetURI = widgetURIBuilder.build().toString() ;
	}

	
	/**
	 * Unwraps the Resource. If setIcon was never called and unmarshalling supplied no icon, the
	 * field is null and this throws NullPointerException; the preview and thumbnail getters follow
	 * the same rule.
	 */
	public String getIcon() {
		return icon.getResource();
	}

	/**
	 * Each call replaces the wrapper with a new Resource rather than updating the old one.
	 */
	public void setIcon(String iconValue) {
		this.icon = new Resource<String>();
		this.icon.setResource( iconValue );
	}

	
	public String getPreview() {
		return preview.getResource();
	}

	public void setPreview(String previewValue) {
		this.preview = new Resource<String>();
		this.preview.setResource( previewValue );
	}

	
	public String getThumbnail() {
		return thumbnail.getResource();
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = new Resource<String>();
		this.thumbnail.setResource( thumbnail );
	}

	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}


}
