/**
 * Jazz resources (friends, rootservices, home menus, dashboards, project associations); the namespaces declare the
 * prefixes their RDF and JSON forms use.
 */
@OslcSchema({
	// These prefixes are used when the resources in this package are written; renaming one changes
	// their RDF and JSON output.
	@OslcNamespaceDefinition(prefix = "jd", namespaceURI = IJazzConstants.JAZZ_DISCOVERY_NAMESPACE),
	@OslcNamespaceDefinition(prefix = "jfs", namespaceURI = IJazzConstants.JAZZ_JFS_NAMESPACE),
	@OslcNamespaceDefinition(prefix = "jp", namespaceURI = IJazzConstants.JAZZ_PROCESS_NAMESPACE),
	@OslcNamespaceDefinition(prefix = "jpres", namespaceURI = IJazzConstants.JAZZ_PRESENTATION_NAMESPACE),
	@OslcNamespaceDefinition(prefix = "dashboard", namespaceURI = IJazzConstants.JAZZ_DASHBOARD_NAMESPACE),
	@OslcNamespaceDefinition(prefix = "oslc_disc", namespaceURI = IJazzConstants.OSLC_DISCOVERY_NAMESPACE),
	@OslcNamespaceDefinition(prefix = "oslc_hpqm", namespaceURI = IJazzConstants.HPQM_NAMESPACE)
})
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespaceDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcSchema;
