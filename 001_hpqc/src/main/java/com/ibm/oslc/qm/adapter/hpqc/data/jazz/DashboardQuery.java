/*
 * Represents the Jazz dashboard query service as an OSLC4J resource typed in the dashboard
 * namespace. It holds a single service URI, and that property is named in the Jazz discovery
 * namespace.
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
 * The Jazz dashboard query service, found through the discovery service of a rootservices document.
 */
@OslcNamespace(IJazzConstants.JAZZ_DASHBOARD_NAMESPACE)
@OslcResourceShape(title = "Jazz Dashboard Query Resource Shape", describes = IJazzConstants.JAZZ_DASHBOARD_QUERY)
public class DashboardQuery extends AbstractResource implements IJazzConstants {

	/**
	 * Null until setService is called.
	 */
	private URI service;

	public DashboardQuery() {
	}

	/**
	 * The class type comes from the dashboard namespace, but this property comes from the
	 * discovery namespace, so the two get different prefixes when written.
	 */
	@OslcDescription("Service answering dashboard queries")
	@OslcPropertyDefinition(JAZZ_DISCOVERY_NAMESPACE + "service")
	@OslcTitle("Service")
	public URI getService() {
		return service;
	}

	public void setService(URI service) {
		this.service = service;
	}
}
