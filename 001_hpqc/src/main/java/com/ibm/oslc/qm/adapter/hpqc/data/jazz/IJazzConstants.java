/*
 * Gathers the namespace strings and type URIs used by the Jazz resource classes. Those classes
 * implement this interface so they can use the names unqualified, and the package annotation maps
 * most of these namespaces to prefixes.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

/**
 * Namespaces and terms of the Jazz resources the adapter reads from and writes to Jazz servers.
 */
public interface IJazzConstants
{
	String JAZZ_JFS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

	String JAZZ_DISCOVERY_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/";

	String JAZZ_PROCESS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/process/1.0/";

	String JAZZ_PRESENTATION_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/presentation/1.0/";

	String JAZZ_DASHBOARD_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/dashboard/1.0/";

	/**
	 * Differs from OSLC_CORE_NAMESPACE below in form: it uses "/xmlns/discovery/1.0/" with a
	 * trailing slash, not a "/ns/...#" fragment.
	 */
	String OSLC_DISCOVERY_NAMESPACE = "http://open-services.net/xmlns/discovery/1.0/";

	String OSLC_CORE_NAMESPACE = "http://open-services.net/ns/core#";

	String DCTERMS_NAMESPACE = "http://purl.org/dc/terms/";

	/**
	 * This is the same RDF namespace string that Application writes out as a literal in its JAXB
	 * attributes.
	 */
	String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/**
	 * The only namespace here that uses https. The package maps it to the oslc_hpqm prefix.
	 */
	String HPQM_NAMESPACE = "https://jazz.net/ns/hpqm#";

	String JAZZ_FRIEND = JAZZ_DISCOVERY_NAMESPACE + "Friend";

	String JAZZ_HOME_MENU = JAZZ_PRESENTATION_NAMESPACE + "HomeMenu";

	String JAZZ_MENU_ITEM = JAZZ_PRESENTATION_NAMESPACE + "MenuItem";

	/**
	 * The dashboard type uses the dashboard namespace, while its service property uses the
	 * discovery namespace.
	 */
	String JAZZ_DASHBOARD_QUERY = JAZZ_DASHBOARD_NAMESPACE + "DashboardQuery";
}
