/*
 * A small OSLC4J resource bean that extends AbstractResource directly and implements IQmConstants.
 * Its one property is a required dc:title. The constructor passes its URI argument straight to
 * AbstractResource's constructor.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace("http://open-services.net/ns/qm#")
@OslcResourceShape(title = "Iaas Image Resource Shape", describes = "Test")
public class Test extends AbstractResource implements IQmConstants {
	private String title;

	public Test(URI type) throws URISyntaxException {
		super(type);
	}

	/**
	 * ExactlyOne marks the title as mandatory in the generated shape, so a Test whose title is
	 * still null does not satisfy its own shape.
	 */
	@OslcDescription("TODO Add Description")
	@OslcOccurs(Occurs.ExactlyOne)
	@OslcPropertyDefinition("http://purl.org/dc/terms/title")
	@OslcTitle("title")
	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}
				
}
