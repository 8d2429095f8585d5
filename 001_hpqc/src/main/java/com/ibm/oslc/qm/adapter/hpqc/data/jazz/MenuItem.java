/*
 * Represents one Jazz home menu item as an OSLC4J resource in the presentation namespace. It pairs
 * the URI of the resource it is about with the URI of its web page.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

/**
 * A Jazz home menu item: the web page (link) of a resource such as a project area.
 */
@OslcNamespace(IJazzConstants.JAZZ_PRESENTATION_NAMESPACE)
@OslcResourceShape(title = "Jazz Menu Item Resource Shape", describes = IJazzConstants.JAZZ_MENU_ITEM)
public class MenuItem extends AbstractResource implements IJazzConstants {

	/**
	 * Both URIs start null and are set only through their setters.
	 */
	private URI resource;
	private URI link;

	public MenuItem() {
	}

	/**
	 * Written as jpres:resource, the resource the menu entry stands for.
	 */
	@OslcDescription("Resource the menu item is about")
	@OslcPropertyDefinition(JAZZ_PRESENTATION_NAMESPACE + "resource")
	@OslcTitle("Resource")
	public URI getResource() {
		return resource;
	}

	public void setResource(URI resource) {
		this.resource = resource;
	}

	/**
	 * Written as jpres:link, the page the menu entry opens.
	 */
	@OslcDescription("Web page of the menu item")
	@OslcPropertyDefinition(JAZZ_PRESENTATION_NAMESPACE + "link")
	@OslcTitle("Link")
	public URI getLink() {
		return link;
	}

	public void setLink(URI link) {
		this.link = link;
	}
}
