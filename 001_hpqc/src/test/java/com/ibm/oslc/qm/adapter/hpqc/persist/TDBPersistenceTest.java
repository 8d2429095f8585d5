/*
 * Checks that TDBPersistence writes a Jena model into a TDB directory and that a new instance on
 * the same directory reads it back unchanged. It also checks that a model never written is
 * reported as missing, and that reading it throws ModelNotFoundException. The TemporaryFolder rule
 * gives each test its own empty directory.
 */
package com.ibm.oslc.qm.adapter.hpqc.persist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.tdb.StoreConnection;
import org.apache.jena.tdb.base.file.Location;
import org.apache.jena.vocabulary.DCTerms;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TDBPersistenceTest {

	private static final String MODEL = "https://jazz.net/ns/hpqm#test";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void modelIsReadBackAfterTheStoreIsReopened() throws Exception {
		String dir = folder.getRoot().getAbsolutePath();
		Model model = ModelFactory.createDefaultModel();
		model.createResource("http://example.org/a").addProperty(DCTerms.title, "A");
		new TDBPersistence(dir).createModel(MODEL, model);
		// Releasing the cached connection for this location drops the open dataset, so the second
		// TDBPersistence has to open the files on disk again instead of reusing the store held in
		// memory.
		StoreConnection.release(Location.create(dir));

		ModelPersistence reopened = new TDBPersistence(dir);
		assertTrue(reopened.modelExists(MODEL));
		// isIsomorphicWith compares the two graphs as graphs, so the order of statements does not
		// matter.
		assertTrue(reopened.readModel(MODEL).isIsomorphicWith(model));
	}

	@Test(expected = ModelNotFoundException.class)
	public void readingAMissingModelFails() throws Exception {
		ModelPersistence persistence = new TDBPersistence(folder.getRoot().getAbsolutePath());
		assertFalse(persistence.modelExists(MODEL));
		persistence.readModel(MODEL);
	}
}
