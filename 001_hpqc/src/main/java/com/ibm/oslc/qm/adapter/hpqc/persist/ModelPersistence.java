package com.ibm.oslc.qm.adapter.hpqc.persist;

import org.apache.jena.rdf.model.Model;

/**
 * A store of named RDF models, kept across server restarts.
 */
public interface ModelPersistence {

	boolean modelExists(String name) throws ModelPersistenceException;

	/**
	 * Stores the model under the name, replacing any model stored there.
	 */
	void createModel(String name, Model model) throws ModelPersistenceException;

	/**
	 * @return a copy of the stored model; changes reach the store through {@link #updateModel}
	 * @throws ModelNotFoundException if no model is stored under the name
	 */
	Model readModel(String name) throws ModelPersistenceException;

	/**
	 * Replaces the stored model by the given one.
	 */
	void updateModel(String name, Model model) throws ModelPersistenceException;

	/**
	 * Adds the statements of the given model to the stored model.
	 */
	void addModel(String name, Model model) throws ModelPersistenceException;

	/**
	 * Removes the model stored under the name, if any.
	 */
	void deleteModel(String name) throws ModelPersistenceException;
}
