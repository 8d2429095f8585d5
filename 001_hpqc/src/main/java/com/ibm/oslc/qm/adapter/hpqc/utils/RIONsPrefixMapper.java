package com.ibm.oslc.qm.adapter.hpqc.utils;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespace prefixes of the adapter's RDF/XML documents, for the service providers' prefix
 * definitions and for the JAXB marshaller (property "com.sun.xml.bind.namespacePrefixMapper").
 */
public class RIONsPrefixMapper extends NamespacePrefixMapper {

	/**
	 * LinkedHashMap keeps insertion order, so getAllNamespaces lists the prefixes in the order of
	 * the static block. Keys are namespace URIs and values are prefixes. A second put with the
	 * same URI would replace the earlier prefix.
	 */
	private static final Map<String, String> NAMESPACES = new LinkedHashMap<String, String>();

	static {
		NAMESPACES.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://www.w3.org/2000/01/rdf-schema#", "rdfs"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://purl.org/dc/terms/", "dcterms"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://xmlns.com/foaf/0.1/", "foaf"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://open-services.net/ns/core#", "oslc"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put(IQmConstants.OSLC_QM_NAMESPACE, IQmConstants.OSLC_QM_PREFIX);
		NAMESPACES.put("http://open-services.net/ns/cm#", "oslc_cm"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://open-services.net/ns/rm#", "oslc_rm"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://open-services.net/ns/core/trs#", "trs"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://open-services.net/xmlns/discovery/1.0/", "oslc_disc"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "jfs"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "jd"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://jazz.net/xmlns/prod/jazz/process/1.0/", "jp"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://jazz.net/xmlns/prod/jazz/calm/1.0/", "calm"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("http://jazz.net/ns/ui#", "ui"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put(IQmConstants.OSLC_HPQC_NAMESPACE, IQmConstants.OSLC_HPQC_PREFIX);
	}

	/**
	 * @return the prefixes by namespace URI
	 */
	public static Map<String, String> getAllNamespaces() {
		// This is a read-only view of the live map, not a copy.
		return Collections.unmodifiableMap(NAMESPACES);
	}

	@Override
	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
		// A namespace not listed here keeps the prefix the marshaller suggested, which may be
		// null.
		String prefix = NAMESPACES.get(namespaceUri);
		return prefix != null ? prefix : suggestion;
	}
}
