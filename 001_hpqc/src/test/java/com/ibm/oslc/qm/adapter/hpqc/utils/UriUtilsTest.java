/*
 * Checks how UriUtils builds an adapter REST URI for a project and how it maps that URI to the HP
 * ALM one. Both checks use fixed base and server URLs set on the shared HPConfiguration singleton.
 */
package com.ibm.oslc.qm.adapter.hpqc.utils;

import static org.junit.Assert.assertEquals;

import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UriUtilsTest {

	private final HPConfiguration config = HPConfiguration.getInstance();

	private final ProjectContext context = new ProjectContext("DEFAULT", "Demo Project");

	private String baseURI;

	private String hpServerURL;

	/**
	 * The singleton is shared by everything in the JVM, so its old values are saved here and put
	 * back in restore; without that, later tests would see these example URLs.
	 */
	@Before
	public void configure() throws Exception {
		baseURI = config.getBaseURI();
		hpServerURL = config.getHPServerURL();
		config.setBaseURI("http://adapter.example:8080/hpqc/");
		config.setHPServerURL("http://alm.example:8081/qcbin");
	}

	@After
	public void restore() throws Exception {
		config.setBaseURI(baseURI);
		config.setHPServerURL(hpServerURL);
	}

	@Test
	public void restURIOfAProjectIsUnderThePublicURI() {
		assertEquals("http://adapter.example:8080/hpqc/rest/domains/DEFAULT/projects/Demo%20Project/testCases/12",
				UriUtils.restURI(context, "testCases", "12").toString());
	}

	@Test
	public void adapterURIMapsToTheHPALMURI() {
		// The expected value shows "testCases" turned into "tests" and the adapter base replaced
		// by the HP server URL, while the space in the project name stays percent-encoded.
		assertEquals("http://alm.example:8081/qcbin/rest/domains/DEFAULT/projects/Demo%20Project/tests/12",
				UriUtils.fromAdapterToHP(UriUtils.restURI(context, "testCases", "12")).toString());
	}
}
