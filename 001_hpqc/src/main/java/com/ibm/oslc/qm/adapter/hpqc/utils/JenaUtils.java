package com.ibm.oslc.qm.adapter.hpqc.utils;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.vocabulary.DCTerms;

import java.io.StringWriter;

/**
 * Helpers for the Jena models kept in persistence.
 */
public class JenaUtils {

	/**
	 * Each call returns a new, empty in-memory model.
	 */
	public static Model createModel() {
		return ModelFactory.createDefaultModel();
	}

	/**
	 * Creates a model holding a resource titled with the given title, so that the model is not empty
	 * when it is stored.
	 */
	public static Model createModel(String title) {
		Model model = createModel();
		// The resource is blank (it has no URI), and the title is its only statement.
		model.createResource().addProperty(DCTerms.title, title);
		return model;
	}

	/**
	 * @return the model serialised as RDF/XML
	 */
	public static String modelToRDF(Model model) {
		StringWriter writer = new StringWriter();
		// Writing to a StringWriter leaves the XML as characters, with no byte encoding applied.
		model.write(writer, "RDF/XML"); //$NON-NLS-1$
		return writer.toString();
	}
}
