/*
 * Describes, as an OSLC4J oslc:ServiceProvider, the remote project area linked to a project
 * association. It holds its title, its details page, its services document, its consumer registry
 * and its dashboard URIs. Its properties draw on several namespaces: Dublin Core, OSLC core, the
 * older OSLC discovery namespace, the Jazz process namespace and the hpqm namespace.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

/**
 * The remote service provider (project area) of a project association, and its dashboard.
 */
@OslcName("ServiceProvider")
@OslcNamespace(IJazzConstants.OSLC_CORE_NAMESPACE)
@OslcResourceShape(title = "Associated Service Provider Resource Shape", describes = IJazzConstants.OSLC_CORE_NAMESPACE + "ServiceProvider")
public class AssociatedServiceProvider extends AbstractResource implements IJazzConstants {

	private String title;
	private URI details;
	private URI services;
	private URI consumerRegistry;
	private URI dashboard;
	/**
	 * This field is the only one whose getter has no OSLC annotations, so it is not part of the
	 * resource shape and is not written as an RDF property.
	 */
	private URI dashBoardQuery;

	/**
	 * A no-argument constructor with no about URI. Every field starts null until its setter is
	 * called.
	 */
	public AssociatedServiceProvider() {
	}

	/**
	 * Written as dcterms:title.
	 */
	@OslcDescription("Title of the service provider")
	@OslcPropertyDefinition(DCTERMS_NAMESPACE + "title")
	@OslcTitle("Title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Written as oslc:details in the OSLC core namespace.
	 */
	@OslcDescription("Web page of the service provider")
	@OslcPropertyDefinition(OSLC_CORE_NAMESPACE + "details")
	@OslcTitle("Details")
	public URI getDetails() {
		return details;
	}

	public void setDetails(URI details) {
		this.details = details;
	}

	/**
	 * Uses the older OSLC discovery namespace (open-services.net/xmlns/discovery/1.0/), not OSLC
	 * core, for the services document link.
	 */
	@OslcDescription("Service provider document")
	@OslcPropertyDefinition(OSLC_DISCOVERY_NAMESPACE + "services")
	@OslcTitle("Services")
	public URI getServices() {
		return services;
	}

	public void setServices(URI services) {
		this.services = services;
	}

	/**
	 * Taken from the Jazz process namespace, where a project area publishes its OAuth consumer
	 * registry.
	 */
	@OslcDescription("Consumer registry of the service provider")
	@OslcPropertyDefinition(JAZZ_PROCESS_NAMESPACE + "consumerRegistry")
	@OslcTitle("Consumer Registry")
	public URI getConsumerRegistry() {
		return consumerRegistry;
	}

	public void setConsumerRegistry(URI consumerRegistry) {
		this.consumerRegistry = consumerRegistry;
	}

	/**
	 * Written in the hpqm namespace, which is one of the prefixes declared for this package.
	 */
	@OslcDescription("Dashboard of the service provider")
	@OslcPropertyDefinition(HPQM_NAMESPACE + "dashboard")
	@OslcTitle("Dashboard")
	public URI getDashboard() {
		return dashboard;
	}

	public void setDashboard(URI dashboard) {
		this.dashboard = dashboard;
	}

	/**
	 * It can only be read and set in Java, because without OSLC annotations it is skipped when the
	 * resource is serialized.
	 */
	public URI getDashBoardQuery() {
		return dashBoardQuery;
	}

	public void setDashBoardQuery(URI dashBoardQuery) {
		this.dashBoardQuery = dashBoardQuery;
	}
}
