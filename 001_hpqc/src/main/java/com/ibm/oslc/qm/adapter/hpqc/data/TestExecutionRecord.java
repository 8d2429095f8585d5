/*
 * Models a test execution record (one test instance) as an OSLC4J resource bean, and adds the RDF
 * type hpqm#test-instance to every instance. Annotated getters expose the instance name, order,
 * status, cycle, sub type, owner, actual tester, execution date, and reference links to the test
 * case that is run, the containing test set and change requests. The identifier fields for test
 * case, test set and test config have plain accessors, so Java code can use them but OSLC4J does
 * not map them. Each link property has a matching ID field, and this class does not keep the two
 * consistent.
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
@OslcResourceShape(title = "Test Execution Record", describes = "http://open-services.net/ns/qm#TestExecutionRecord")
public class TestExecutionRecord extends QMResource {
    public TestExecutionRecord() throws URISyntaxException {
    	// Delegates with a null about URI, so the hpqm#test-instance type is still added by the
    	// other constructor.
    	this(null);
    }
    
    public TestExecutionRecord(URI about) throws URISyntaxException {
        super(about);
        // Runs after super(about) on both construction paths, so every record carries this extra
        // type in addition to whatever QMResource sets.
        addType(new URI("https://jazz.net/ns/hpqm#test-instance"));
    }
    
    /**
     * Plain text name of the instance, mapped to hpqm#testInstance with no title or occurrence
     * limits declared.
     */
    private String testInstance;
    /**
     * These three ID fields and testSetID mirror the runsTestCase and testSet links as raw
     * identifiers; only the links are serialized.
     */
    private String testCaseID;
    private String testConfigID;
    private String testOrder;
    private String status;
    private String cycle;
    private String subType;
    private String testSetID;
    /**
     * Two separate Person values: contributor maps to dc:contributor as the owner, and
     * actualTester maps to hpqm#actualTester.
     */
    private Person contributor;
    private Person actualTester;
    private Date   executionDate;
    
    /**
     * Links start as null and are then left out of the RDF. The change request lists start empty,
     * and their getters return the live list for callers to append to.
     */
    private Link runsTestCase = null;
    private Link testSet = null;
    private List<Link> blockedByChangeRequest = new ArrayList<Link>();
    //List of Change Requests associated to this resource (it uses a more generic relation)
    private List<Link> relatedChangeRequest = new ArrayList<Link>();

	@OslcName("testInstance")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#testInstance")
	public String getTestInstance() {
		return testInstance;
	}

	public void setTestInstance(String testInstance) {
		this.testInstance = testInstance;
	}

	public String getTestCaseID() {
        return testCaseID;
    }

    public void setTestCaseID(String testCaseID) {
        this.testCaseID = testCaseID;
    }

    public String getTestSetID() {
        return testSetID;
    }

    public void setTestSetID(String testSetID) {
        this.testSetID = testSetID;
    }

    public String getTestConfigID() {
        return testConfigID;
    }

    public void setTestConfigID(String testConfigID) {
        this.testConfigID = testConfigID;
    }
    
    /**
     * Order is a String with at most one value, so it is carried as text and not checked as a
     * number here.
     */
    @OslcName("testOrder")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#testOrder")
    @OslcTitle("Test Order")
    @OslcOccurs(Occurs.ZeroOrOne)
    public String getTestOrder() {
    	return testOrder;
    }
    
    public void setTestOrder(String testOrder) {
    	this.testOrder = testOrder;
    }

	/**
	 * Same qm#status property as RunStep and TestCase, but only here and in RunStep is it
	 * annotated for serialization.
	 */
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
	
	@OslcName("cycle")
	@OslcDescription("The Test Execution Record's associated release cycle.")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#cycle")
	@OslcTitle("Cycle")
	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}
	
	@OslcDescription("The Sub Type of the Test Execution Record.")
    @OslcName("subType")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#subType")
    @OslcTitle("Test Execution Record type")
    @OslcValueType(ValueType.String)
    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }
	
	/**
	 * Declares a foaf:Person range but no value type or representation, so those are left to
	 * OSLC4J defaults, unlike getActualTester, which sets Resource explicitly.
	 */
	@OslcDescription("The test instance owner.")
    @OslcName("contributor")
    @OslcPropertyDefinition("http://purl.org/dc/terms/contributor")
    @OslcRange("http://xmlns.com/foaf/0.1/Person")
    @OslcTitle("Contributor")
    public Person getContributor() {
        return contributor;
    }
    
    public void setContributor(Person contributor) {
        this.contributor = contributor;
    }
    
    @OslcName("actualTester")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#actualTester")
    @OslcTitle("Actual Tester")
    @OslcOccurs(Occurs.ZeroOrOne)
    @OslcValueType(ValueType.Resource)
    @OslcRange("http://xmlns.com/foaf/0.1/Person")
    public Person getActualTester() {
        return actualTester;
    }
    
    public void setActualTester(Person actualTester) { 
        this.actualTester = actualTester;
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
    
    @OslcDescription("Test Case run by the Test Execution Record.")
    @OslcName("runsTestCase")
    @OslcPropertyDefinition("http://open-services.net/ns/qm#runsTestCase")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle("Runs Test Case")
    @OslcValueType(ValueType.Resource)
    public Link getRunsTestCase() {
        return runsTestCase;
    }
    
    /**
     * The parameter is named testCase but is stored in runsTestCase; there is no separate testCase
     * field in this class.
     */
    public void setRunsTestCase(Link testCase) {
        this.runsTestCase = testCase;
    }
    
    @OslcDescription("Test Set containing this Test Execution Record")
    @OslcName("testSet")
    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#testSet")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle("Test Set")
    @OslcValueType(ValueType.Resource)
    public Link getTestSet() {
        return testSet;
    }
    
    public void setTestSet(Link testSet) {
        this.testSet = testSet;
    }
    
    @OslcDescription("Change Request that prevents execution of the Test Execution Record.")
    @OslcName("blockedByChangeRequest")
    @OslcPropertyDefinition("http://open-services.net/ns/qm#blockedByChangeRequest")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle("Blocked by Change Request")
    @OslcValueType(ValueType.Resource)
    public List<Link> getBlockedByChangeRequest() {
        return blockedByChangeRequest;
    }
    
    public void setBlockedByChangeRequest(List<Link> blockedByChangeRequest) {
        this.blockedByChangeRequest = blockedByChangeRequest;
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
}
