/*
 * Carries the outcome of one test run as a mutable bean for OSLC4J, mixing qm properties (status,
 * change requests, test case and plan links) with hpqm ones (test instance, execution date, sub
 * type). Only getters with @OslcPropertyDefinition become RDF properties; the many plain
 * accessors, such as duration, host or the os fields, hold data for Java callers alone. Unlike
 * TestPlan, the constructors add no extra type URI. Apart from the change-request list, every
 * field starts as null.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;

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
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Occurs;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace("http://open-services.net/ns/qm#")
@OslcResourceShape(title = "Test Result", describes = "http://open-services.net/ns/qm#TestResult")
public class TestResult extends QMResource {
	/**
	 * status and state are separate fields; only status is mapped to the qm status predicate,
	 * while state is never serialized.
	 */
	private String					status;
	/**
	 * A single Person rather than a list, so at most one contributor can be recorded.
	 */
	private Person					contributor;
	
	private String testInstance;
	/**
	 * testCycleID and cycleID are separate fields, and no code here copies one into the other.
	 */
	private String testCycleID;
	private String testCaseID;
	private Date executionDate;
	private String draft;
	private String duration;
	private String comments;
	private String host;
	private String testConfigID;
	private String pinnedBaseline;
	private String state;
	private String runVerStamp;
	private String osName;
	private String osServicePack;
	private String osConfig;
	private String osBuild;
	private String cycleID;
	private String cycleName;
	
	
	/**
	 * The only field given a non-null starting value; getAffectedByChangeRequest returns an empty
	 * list until a setter replaces it.
	 */
	private List<Link>		affectedByChangeRequest	= new ArrayList<Link>();
	/**
	 * Held as a full object, not a URI, because its getter asks for inline representation: the
	 * record's own properties are nested in this result's RDF.
	 */
	private TestExecutionRecord	producedByTestExecutionRecord;
	private URI				reportsOnTestCase;
	private URI				reportsOnTestPlan;
	private String subType;

	/**
	 * Passes a null about URI to the other constructor, which forwards it unchanged to QMResource.
	 */
	public TestResult() throws URISyntaxException {
		this(null);
	}

	public TestResult(final URI about) throws URISyntaxException {
		super(about);
	}

	@OslcName("status")
	@OslcDescription("Used to indicate the state of the Test Result.")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#status")
	@OslcTitle("Status")
	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	@OslcDescription("The test result owner.")
	@OslcName("contributor")
	@OslcPropertyDefinition("http://purl.org/dc/terms/contributor")
	@OslcRange("http://xmlns.com/foaf/0.1/Person")
	@OslcTitle("Contributor")
	public Person getContributor() {
		return this.contributor;
	}

	public void setContributor(final Person contributor) {
		this.contributor = contributor;
	}
	
	/**
	 * No title or value type is set, so OSLC4J takes the value type from the String return.
	 */
	@OslcName("testInstance")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#testInstance")
	public String getTestInstance() {
		return testInstance;
	}
	
	public void setTestInstance(String testInstance) {
		this.testInstance = testInstance;
	}
	
	/**
	 * Not annotated, so the test case ID is not written to RDF; reportsOnTestCase is the
	 * serialized link to the test case, and nothing here derives one from the other.
	 */
	public String getTestCaseID() {
		return testCaseID;
	}
	
	public void setTestCaseID(String testCaseID) {
		this.testCaseID = testCaseID;
	}
	
	/**
	 * ZeroOrOne lets the date be null; a set date is written as a dateTime literal.
	 */
	@OslcName("executionDate")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#executionDate")
    @OslcTitle("Execution Date")
    @OslcOccurs (Occurs.ZeroOrOne)
    @OslcValueType (ValueType.DateTime)
	public Date getExecutionDate() {
		return executionDate;
	}
	
	/**
	 * Date is mutable and stored by reference, so changing the passed Date afterwards also changes
	 * this result's execution date.
	 */
	public void setExecutionDate(Date executionDate) {
		this.executionDate = executionDate;
	}
	
	/**
	 * draft, duration and the fields down to cycleName are unannotated strings, stored and
	 * returned verbatim with no parsing or validation.
	 */
	public String getDraft() {
		return draft;
	}
	
	public void setDraft(String draft) {
		this.draft = draft;
	}
	
	public String getDuration() {
		return duration;
	}
	
	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public String getComments() {
		return comments;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getTestConfigID() {
		return testConfigID;
	}
	
	public void setTestConfigID(String testConfigID) {
		this.testConfigID = testConfigID;
	}
	
	public String getPinnedBaseline() {
		return pinnedBaseline;
	}
	
	public void setPinnedBaseline(String pinnedBaseline) {
		this.pinnedBaseline = pinnedBaseline;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public String getRunVerStamp() {
		return runVerStamp;
	}
	
	public void setRunVerStamp(String runVerStamp) {
		this.runVerStamp = runVerStamp;
	}

	/**
	 * The four os fields are kept as given; none is combined into another value.
	 */
	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsServicePack() {
		return osServicePack;
	}

	public void setOsServicePack(String osServicePack) {
		this.osServicePack = osServicePack;
	}

	public String getOsConfig() {
		return osConfig;
	}

	public void setOsConfig(String osConfig) {
		this.osConfig = osConfig;
	}

	public String getOsBuild() {
		return osBuild;
	}

	public void setOsBuild(String osBuild) {
		this.osBuild = osBuild;
	}
	
	public String getCycleID() {
		return cycleID;
	}
	
	public void setCycleID(String cycleID) {
		this.cycleID = cycleID;
	}
	
	public String getCycleName() {
		return cycleName;
	}
	
	public void setCycleName(String cycleName) {
		this.cycleName = cycleName;
	}

	/**
	 * Reference representation: each Link is written as the change request's URI.
	 */
	@OslcDescription("A change request that affects this test result.")
	@OslcName("affectedByChangeRequest")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#affectedByChangeRequest")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Affected by Change Request")
	@OslcValueType(ValueType.Resource)
	public List<Link> getAffectedByChangeRequest() {
		return this.affectedByChangeRequest;
	}

	/**
	 * Keeps the caller's list without copying; passing null makes the getter return null.
	 */
	public void setAffectedByChangeRequest(final List<Link> affectedByChangeRequest) {
		this.affectedByChangeRequest = affectedByChangeRequest;
	}

	@OslcDescription("Test Execution Record that the Test Result was produced by.")
	@OslcName("producedByTestExecutionRecord")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#producedByTestExecutionRecord")
	@OslcRepresentation(Representation.Inline)
	@OslcTitle("Produced by Test Execution Record")
	@OslcValueType(ValueType.Resource)
	public TestExecutionRecord getProducedByTestExecutionRecord() {
		return this.producedByTestExecutionRecord;
	}

	public void setProducedByTestExecutionRecord(final TestExecutionRecord producedByTestExecutionRecord) {
		this.producedByTestExecutionRecord = producedByTestExecutionRecord;
	}

	/**
	 * Stored as a bare URI, so only the link is serialized, not the test case's content.
	 */
	@OslcDescription("Test Case that the Test Result reports on.")
	@OslcName("reportsOnTestCase")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#reportsOnTestCase")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Reports on Test Case")
	@OslcValueType(ValueType.Resource)
	public URI getReportsOnTestCase() {
		return this.reportsOnTestCase;
	}

	public void setReportsOnTestCase(final URI reportsOnTestCase) {
		this.reportsOnTestCase = reportsOnTestCase;
	}

	@OslcDescription("Test Plan that the Test Result reports on.")
	@OslcName("reportsOnTestPlan")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#reportsOnTestPlan")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Reports on Test Plan")
	@OslcValueType(ValueType.Resource)
	public URI getReportsOnTestPlan() {
		return this.reportsOnTestPlan;
	}

	public void setReportsOnTestPlan(final URI reportsOnTestPlan) {
		this.reportsOnTestPlan = reportsOnTestPlan;
	}
	
	/**
	 * Explicit String value type; the value is stored verbatim and not checked against any fixed
	 * set of sub types.
	 */
	@OslcDescription(value = "The Sub Type of the Test Result.")
    @OslcName(value = "subType")
    @OslcPropertyDefinition(value = "https://jazz.net/ns/hpqm#subType")
    @OslcTitle(value = "Test Result type")
    @OslcValueType(value = ValueType.String)
    public String getSubType() {
        return subType;
    }
    
    public void setSubType(String subType) {
        this.subType = subType;
    }

	/**
	 * The getter for testCycleID carries no annotation, so OSLC4J leaves this value out of the
	 * RDF.
	 */
	public void setTestCycleID(String testCycleID) {
		this.testCycleID = testCycleID;
	}

	public String getTestCycleID() {
		return testCycleID;
	}
	
}
