package com.ibm.oslc.qm.adapter.hpqc.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.eclipse.lyo.oslc4j.provider.jena.OslcXmlProvider;

/**
 * Lyo's writer of OSLC resources as application/xml (RDF/XML), for writing only: request bodies in
 * application/xml stay with the JAXB reader.
 */
@Provider
@Produces({ "application/xml", "text/xml" })
public class OslcXmlWriter extends OslcXmlProvider {

	// Because this returns false, JAX-RS never picks this provider to read a body, so it is used
	// only for writing.
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return false;
	}
}
