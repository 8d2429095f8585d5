/*
 * Keeps named RDF models in a Jena TDB dataset on disk, and wraps each public call in its own read
 * or write transaction that is closed in a finally block. Reads return a detached in-memory copy,
 * so callers must write changes back through updateModel or addModel. All writes go through one
 * helper, which can clear the stored graph before adding the given statements and prefixes, and
 * Jena exceptions are rethrown as ModelPersistenceException.
 */
package com.ibm.oslc.qm.adapter.hpqc.persist;

import java.io.File;

import org.apache.jena.query.Dataset;
import org.apache.jena.query.ReadWrite;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.shared.JenaException;
import org.apache.jena.tdb.TDBFactory;
import org.apache.log4j.Logger;

/**
 * Keeps the named models in a Jena TDB dataset in a folder, one transaction per call.
 */
public class TDBPersistence implements ModelPersistence {

	private static Logger LOGGER = Logger.getLogger(TDBPersistence.class);

	private final Dataset dataset;

	/** The store's folder: under the folder named by this system property, else in the working directory */
	public static final String STORE_PROPERTY = "com.ibm.oslc.qm.adapter.hpqc.store"; //$NON-NLS-1$

	public TDBPersistence(String location) {
		String folder = System.getProperty(STORE_PROPERTY);
		// Only a relative location is moved under the property's folder; an absolute path or an
		// unset property leaves it as given, so folder "/data" with location "qm" gives
		// "/data/qm".
		if (folder != null && !new File(location).isAbsolute()) {
			File dir = new File(folder, location);
			dir.mkdirs();
			location = dir.getPath();
		}
		LOGGER.info("Opening TDB store " + location); //$NON-NLS-1$
		dataset = TDBFactory.createDataset(location);
	}

	public boolean modelExists(String name) throws ModelPersistenceException {
		dataset.begin(ReadWrite.READ);
		try {
			return dataset.containsNamedModel(name);
		} catch (JenaException e) {
			throw new ModelPersistenceException(e.getMessage(), e);
		} finally {
			dataset.end();
		}
	}

	public void createModel(String name, Model model) throws ModelPersistenceException {
		write(name, model, true);
	}

	public Model readModel(String name) throws ModelPersistenceException {
		dataset.begin(ReadWrite.READ);
		try {
			if (!dataset.containsNamedModel(name)) {
				throw new ModelNotFoundException(name);
			}
			Model stored = dataset.getNamedModel(name);
			// The copy is filled before end() runs, so the caller gets the statements and prefixes
			// without holding the dataset's transaction open.
			Model copy = ModelFactory.createDefaultModel();
			copy.setNsPrefixes(stored.getNsPrefixMap());
			copy.add(stored);
			return copy;
		} catch (JenaException e) {
			throw new ModelPersistenceException(e.getMessage(), e);
		} finally {
			dataset.end();
		}
	}

	public void updateModel(String name, Model model) throws ModelPersistenceException {
		write(name, model, true);
	}

	public void addModel(String name, Model model) throws ModelPersistenceException {
		write(name, model, false);
	}

	public void deleteModel(String name) throws ModelPersistenceException {
		// TDB keeps no empty named model
		write(name, ModelFactory.createDefaultModel(), true);
	}

	private void write(String name, Model model, boolean replace) throws ModelPersistenceException {
		dataset.begin(ReadWrite.WRITE);
		try {
			Model stored = dataset.getNamedModel(name);
			if (replace) {
				stored.removeAll();
			}
			// removeAll clears only statements, so prefixes from earlier writes stay unless the
			// incoming model maps the same prefix again.
			stored.setNsPrefixes(model.getNsPrefixMap());
			stored.add(model);
			dataset.commit();
		} catch (JenaException e) {
			// Aborting discards the partial write, so the stored model is left as it was before
			// this call.
			dataset.abort();
			throw new ModelPersistenceException(e.getMessage(), e);
		} finally {
			dataset.end();
		}
	}
}
