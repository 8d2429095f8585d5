/*
 * Models an hpqm test set as an OSLC4J resource whose only property of its own is a list of
 * related change-request links, written as URI references. The class shape uses the hpqm namespace
 * and name, while that property keeps the qm relatedChangeRequest predicate.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcName("test-set")
@OslcNamespace("https://jazz.net/ns/hpqm#")
@OslcResourceShape(title = "Test Set", describes = "https://jazz.net/ns/hpqm#test-set")
public class TestSet extends QMResource {

	/**
	 * Starts as an empty list, so the getter returns null only after setRelatedChangeRequest is
	 * given null; that setter keeps the caller's list without copying.
	 */
	private List<Link> relatedChangeRequest = new ArrayList<>();
	
	public TestSet() throws URISyntaxException
	{
		this( null );
	}
	
	public TestSet( final URI about ) throws URISyntaxException 
	{
		super( about );
	}
	
	@OslcName("relatedChangeRequest")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#relatedChangeRequest")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Related Change Request")
	@OslcValueType(ValueType.Resource)
	public List<Link> getRelatedChangeRequest() {
		return relatedChangeRequest;
	}
	
	public void setRelatedChangeRequest(List<Link> relatedChangeRequest) {
		this.relatedChangeRequest = relatedChangeRequest;
	}
}
