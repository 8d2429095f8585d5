/*
 * Represents a Jazz home menu contribution as an OSLC4J resource typed in the presentation
 * namespace. It holds one service URI, and that property is named in the discovery namespace.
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
 * The Jazz home menu contribution of a services contribution registry (scr), naming its menu items service.
 */
@OslcNamespace(IJazzConstants.JAZZ_PRESENTATION_NAMESPACE)
@OslcResourceShape(title = "Jazz Home Menu Resource Shape", describes = IJazzConstants.JAZZ_HOME_MENU)
public class HomeMenu extends AbstractResource implements IJazzConstants {

	/**
	 * Null until setService is called.
	 */
	private URI service;

	public HomeMenu() {
	}

	/**
	 * Uses the same discovery-namespace service property as DashboardQuery, so the two classes
	 * differ only in their type URIs.
	 */
	@OslcDescription("Service listing the menu items")
	@OslcPropertyDefinition(JAZZ_DISCOVERY_NAMESPACE + "service")
	@OslcTitle("Service")
	public URI getService() {
		return service;
	}

	public void setService(URI service) {
		this.service = service;
	}
}
