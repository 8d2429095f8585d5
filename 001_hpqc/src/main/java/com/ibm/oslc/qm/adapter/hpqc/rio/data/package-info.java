/**
 * The adapter's discovery and user resources; the namespaces declare the prefixes their RDF and JSON forms use.
 */
@OslcSchema({
	// Only foaf is declared here; the data packages declare their own prefixes separately.
	@OslcNamespaceDefinition(prefix = "foaf", namespaceURI = "http://xmlns.com/foaf/0.1/")
})
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespaceDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcSchema;
