/*
 * Models one step of a test run as an OSLC4J resource bean whose RDF type is hpqm#run-step. OSLC4J
 * maps only getters that carry @OslcPropertyDefinition to RDF properties: step order, expected and
 * actual text, status, execution date, and reference links to the containing test run, the test
 * case and related change requests. parentID and testCaseID have plain getters with no
 * annotations, so Java callers can use them but OSLC4J does not map them.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Occurs;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace("https://jazz.net/ns/hpqm#")
@OslcName("run-step")
@OslcResourceShape(title = "Run Step", describes = "https://jazz.net/ns/hpqm#run-step")
public class RunStep extends QMResource {
	public RunStep() throws URISyntaxException {
		// Delegates to the URI constructor with a null about, so a step built this way starts with
		// no subject URI of its own.
		this(null);
	}

	public RunStep(final URI about) throws URISyntaxException {
		super(about);
	}

	/**
	 * Neither this identifier nor testCaseID is annotated, so neither appears in the RDF form of
	 * the step.
	 */
	private String parentID;
	private String status;
	private String testCaseID;
	private Date executionDate;
	private String stepOrder;
    private String expected;
    private String actual;

	/**
	 * Both links start as null, and OSLC4J skips null getter values, so a step without a run or
	 * test case simply has no run or runsTestCase property.
	 */
	private Link testRun = null;
	private Link testCase = null;
	/**
	 * Starts as an empty list rather than null, so callers can always iterate it. The getter
	 * returns this same list, so links added to it are kept; the setter replaces the whole list.
	 */
	private List<Link> relatedChangeRequest = new ArrayList<>();

	public String getParentID() {
		return parentID;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	/**
	 * ZeroOrOne means the shape allows at most one step order; the value is free text held as a
	 * String.
	 */
	@OslcName("stepOrder")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#stepOrder")
	@OslcTitle("Step Order")
	@OslcOccurs(Occurs.ZeroOrOne)
	public String getStepOrder() {
		return stepOrder;
	}

	public void setStepOrder(String stepOrder) {
		this.stepOrder = stepOrder;
	}
	
	@OslcName("expected")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#expected")
    @OslcTitle("Expected")
    public String getExpected() {
        return expected;
    }

    public void setExpected(String expected) {
        this.expected = expected;
    }

    @OslcName("actual")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#actual")
    @OslcTitle("Actual")
    public String getActual() {
        return actual;
    }

    public void setActual(String actual) {
        this.actual = actual;
    }

	@OslcName("status")
	@OslcDescription("Used to indicate the state of the Test Execution Record.")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#status")
	@OslcTitle("Status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@OslcName("executionDate")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#executionDate")
	@OslcTitle("Execution Date")
	@OslcOccurs(Occurs.ZeroOrOne)
	@OslcValueType(ValueType.DateTime)
	public Date getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate;
	}

	@OslcDescription("Test Case run by the Run Step.")
	@OslcName("runsTestCase")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#runsTestCase")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Runs Test Case")
	@OslcValueType(ValueType.Resource)
	public Link getRunsTestCase() {
		return testCase;
	}

	public void setRunsTestCase(Link testCase) {
		this.testCase = testCase;
	}

	@OslcDescription("Test Run containing this Run Step")
	@OslcName("run")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#run")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Test Run")
	@OslcValueType(ValueType.Resource)
	public Link getTestRun() {
		return testRun;
	}

	public void setTestRun(Link testRun) {
		this.testRun = testRun;
	}

	@OslcDescription("A related change request.")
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

	/**
	 * Holds a plain identifier alongside the runsTestCase link; nothing in this class keeps the
	 * two consistent.
	 */
	public void setTestCaseID(String testCaseID) {
		this.testCaseID = testCaseID;
	}

	public String getTestCaseID() {
		return testCaseID;
	}

}
