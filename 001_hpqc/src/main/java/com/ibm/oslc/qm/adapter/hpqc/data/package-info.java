/**
 * The adapter's OSLC resources; the namespaces declare the prefixes their RDF and JSON forms use.
 */
@OslcSchema({
	// These are declared at package level, so every resource class here shares the same prefix
	// bindings. oslc_hpqm and foaf carry the same URIs as in the rm package, so each of those
	// namespaces keeps one prefix across both packages.
	@OslcNamespaceDefinition(prefix = "oslc_cm", namespaceURI = "http://open-services.net/ns/cm#"),
	@OslcNamespaceDefinition(prefix = "oslc_cmx", namespaceURI = "http://open-services.net/ns/cm-x#"),
	@OslcNamespaceDefinition(prefix = "oslc_qm", namespaceURI = "http://open-services.net/ns/qm#"),
	@OslcNamespaceDefinition(prefix = "oslc_hpqm", namespaceURI = "https://jazz.net/ns/hpqm#"),
	@OslcNamespaceDefinition(prefix = "calm", namespaceURI = "http://jazz.net/xmlns/prod/jazz/calm/1.0/"),
	@OslcNamespaceDefinition(prefix = "foaf", namespaceURI = "http://xmlns.com/foaf/0.1/"),
	@OslcNamespaceDefinition(prefix = "lc", namespaceURI = "http://jazz.net/ns/lc#"),
	@OslcNamespaceDefinition(prefix = "wui", namespaceURI = "http://jazz.net/ns/wui#")
})
package com.ibm.oslc.qm.adapter.hpqc.data;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespaceDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcSchema;
