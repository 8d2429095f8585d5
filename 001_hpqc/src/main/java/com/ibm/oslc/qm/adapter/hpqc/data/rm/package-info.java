/**
 * Binds three prefixes for the rm resources; oslc_hpqm and foaf repeat the data package's URIs, so
 * both packages write those namespaces the same way.
 */
@OslcSchema({
	@OslcNamespaceDefinition(prefix = "oslc_rm", namespaceURI = "http://open-services.net/ns/rm#"),
	@OslcNamespaceDefinition(prefix = "oslc_hpqm", namespaceURI = "https://jazz.net/ns/hpqm#"),
	@OslcNamespaceDefinition(prefix = "foaf", namespaceURI = "http://xmlns.com/foaf/0.1/")
})
package com.ibm.oslc.qm.adapter.hpqc.data.rm;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespaceDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcSchema;
