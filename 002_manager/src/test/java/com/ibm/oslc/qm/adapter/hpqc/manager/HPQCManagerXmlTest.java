/*
 * Feeds sample HP ALM XML answers to HPQCManager.deserializePojo and checks the unmarshalled
 * entity page and error body field by field. Permissions are read through a JAXB context built
 * directly on their package instead. setUp runs once and builds the manager from a session whose
 * client gets null arguments and whose domain list is empty, so no server is contacted.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPDomains;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntities;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPQCRestException;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions.HPPermissions;

/**
 * HP ALM answers read through the JAXB contexts HPQCManager builds.
 */
public class HPQCManagerXmlTest {

	private static HPQCManager manager;

	@BeforeClass
	public static void setUp() {
		// Set before the session and manager are built, so the property is already in place when
		// their constructors run.
		System.setProperty("com.ibm.oslc.qm.adapter.hpqc.server.version", "11");
		HPQCSession session = new HPQCSession();
		session.setClient(new HPQCClient(null, null));
		session.setDomains(new HPDomains());
		manager = new HPQCManager(session);
	}

	@Test
	public void readsEntitiesPage() throws Exception {
		// The sample covers a plain value, a value with a ReferenceValue attribute and an empty
		// Value element. TotalResults is 42 although only one entity is present, which shows the
		// count is read from the attribute and not from the number of entities.
		String xml = "<Entities TotalResults=\"42\">"
				+ "<Entity Type=\"test\"><Fields>"
				+ "<Field Name=\"id\"><Value>12</Value></Field>"
				+ "<Field Name=\"name\"><Value>Login works</Value></Field>"
				+ "<Field Name=\"assign-rcyc\"><Value ReferenceValue=\"Cycle 1\">1001</Value></Field>"
				+ "<Field Name=\"owner\"><Value/></Field>"
				+ "</Fields></Entity></Entities>";
		HPEntities page = manager.deserializePojo(xml, HPEntities.class);
		assertEquals(42, page.getTotalResults());
		HPEntity test = page.getEntities().get(0);
		assertEquals("test", test.getType());
		assertEquals("Login works", test.getField("name").getValue());
		assertEquals("1001", test.getField("assign-rcyc").getValue());
		assertEquals("Cycle 1", test.getField("assign-rcyc").getReferenceValue());
		// An empty Value element reads back as an empty string, not null.
		assertEquals("", test.getField("owner").getValue());
	}

	@Test
	public void readsQCRestException() throws Exception {
		String xml = "<QCRestException><Id>qccore.entity-not-found</Id><Title>Entity not found</Title>"
				+ "<ExceptionProperties/><StackTrace>x: Entity not found\n</StackTrace></QCRestException>";
		HPQCRestException e = manager.deserializePojo(xml, HPQCRestException.class);
		assertEquals("qccore.entity-not-found", e.getId());
		assertEquals("Entity not found", e.getTitle());
		assertEquals("x: Entity not found\n", e.getStack());
	}

	@Test
	public void readsPermissions() throws Exception {
		String xml = "<Permissions><Create>Yes</Create><Modify>OwnerOnly</Modify><Delete>No</Delete></Permissions>";
		// A context built from a package name needs an ObjectFactory or a jaxb.index in that
		// package to find HPPermissions.
		JAXBContext jc = JAXBContext.newInstance("com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions");
		HPPermissions p = (HPPermissions) jc.createUnmarshaller().unmarshal(new StringReader(xml));
		// "OwnerOnly" counts as allowed, so canModify and canLink are true; Delete "No" makes
		// canDelete false.
		assertTrue(p.canCreate());
		assertTrue(p.canModify());
		assertFalse(p.canDelete());
		assertTrue(p.canLink());
	}
}
