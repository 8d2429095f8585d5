/*
 * Models a QM test case as an OSLC4J resource bean. Every instance gets the extra RDF type
 * hpqm#test. Annotated getters expose Dublin Core contributors, creators and subjects, a test plan
 * reference, and three lists of reference links to requirements and change requests. parentId,
 * comments, subtypeID, status and customFields have plain accessors, so Java code can read them
 * but OSLC4J does not map them. TestFolderTree relies on getParentId to find the folder that holds
 * each test case, and on getTitle and getIdentifier to order test cases within that folder.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace("http://open-services.net/ns/qm#")
@OslcResourceShape(title="Test Case", describes="http://open-services.net/ns/qm#TestCase")
public class TestCase extends QMResource {
    /**
     * Each collection starts empty rather than null. Getters return the live list, so callers may
     * append to it, while setters replace the list outright.
     */
    private List<Person> contributors = new ArrayList<Person>();
    private List<Person> creators = new ArrayList<Person>();
    private List<String> subjects = new ArrayList<String>();
    
    /**
     * Stored as a bare URI rather than a Link, so only the address of the test plan is kept, with
     * no label.
     */
    private URI testPlan;
    /**
     * The identifier of the containing folder. TestFolderTree.add(TestCase) looks it up in its
     * folder map and throws IllegalArgumentException when no folder is registered under this
     * value.
     */
    private String parentId;
    private String comments;
    private String subtypeID;
    private String status;

    private List<Link> validatesRequirements = new ArrayList<Link>();
    private List<Link> testsChangeRequest = new ArrayList<Link>();
    
    //List of Change Requests associated to this resource (it uses a more generic relation)
    private List<Link> relatedChangeRequest = new ArrayList<Link>();
    
    /**
     * Keyed by URI, with string values. There is no setter, so this map is never replaced and
     * callers fill it through getCustomFields. The getter has no OSLC annotations, so OSLC4J does
     * not serialize these fields.
     */
    private Map<URI, String> customFields = new HashMap<URI, String>();
    
    public TestCase(URI about) throws URISyntaxException {
        super(about);
        // Adds hpqm#test to the resource types on every construction path, because the no-argument
        // constructor also comes through here.
        addType(new URI("https://jazz.net/ns/hpqm#test"));
    }
    
    public TestCase() throws URISyntaxException {
    	// Delegates with a null about URI, so the instance still receives the hpqm#test type but
    	// has no subject URI yet.
    	this(null);
    }
    
    @OslcDescription("Contributor or contributors to resource (reference: Dublin Core). It is likely that the target resource will be an foaf:Person but that is not necessarily the case.")
    @OslcName("contributor")
    @OslcPropertyDefinition("http://purl.org/dc/terms/contributor")
    @OslcRange("http://xmlns.com/foaf/0.1/Person")
    @OslcRepresentation(Representation.Inline)
    @OslcTitle("Contributor")
    @OslcValueShape("TODO/shapes/Person")
    @OslcValueType(ValueType.LocalResource)
    public List<Person> getContributors() {
        return contributors;
    }
    public void setContributors(List<Person> contributors) {
        this.contributors = contributors;
    }
    
    @OslcDescription("Contributor or contributors to resource (reference: Dublin Core). It is likely that the target resource will be an foaf:Person but that is not necessarily the case.")
    @OslcName("creator")
    @OslcPropertyDefinition("http://purl.org/dc/terms/creator")
    @OslcRange("http://xmlns.com/foaf/0.1/Person")
    @OslcRepresentation(Representation.Inline)
    @OslcTitle("Creator")
    @OslcValueShape("TODO/shapes/Person")
    @OslcValueType(ValueType.LocalResource)
    public List<Person> getCreators() {
        return creators;
    }
    public void setCreators(List<Person> creators) {
        this.creators = creators;
    }
    
    /**
     * A List getter makes OSLC4J emit one dc:subject statement per element, so a list holding two
     * tags produces two subject values.
     */
    @OslcDescription("Tag or keyword for a resource. Each occurrence of a dc:subject property denotes an additional tag for the resource.")
    @OslcName("subject")
    @OslcPropertyDefinition("http://purl.org/dc/terms/subject")
    @OslcTitle("Subject")
    public List<String> getSubjects() {
        return subjects;
    }
    public void setSubjects(List<String> subjects) {
        this.subjects = subjects;
    }
    
    @OslcDescription("Contributor or contributors to resource (reference: Dublin Core). It is likely that the target resource will be an foaf:Person but that is not necessarily the case.")
    @OslcName("testPlan")
    @OslcPropertyDefinition("http://open-services.net/ns/qm#testPlan")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle("Test Plan")
    @OslcValueShape("TODO/shapes/testPlan")
    @OslcValueType(ValueType.Resource)
    public URI getTestPlan() {
        return testPlan;
    }
    
    public void setTestPlan(URI testPlan) {
        this.testPlan = testPlan;
    }

    /**
     * Unannotated, like comments, subtypeID and status below, so these values stay in Java only.
     */
    public String getParentId() {
        return parentId;
    }
    
    public String getComments() {
        return comments;
    }
    
    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getSubtypeID() {
        return subtypeID;
    }

    public void setSubtypeID(String subtypeID) {
        this.subtypeID = subtypeID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @OslcName("validatesRequirement")
    @OslcPropertyDefinition("http://open-services.net/ns/qm#validatesRequirement")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle("Validates Requirement")
    @OslcValueType(ValueType.Resource)
    public List<Link> getValidatesRequirements() {
        return validatesRequirements;
    }

    public void setValidatesRequirements(List<Link> validatesRequirements) {
        this.validatesRequirements = validatesRequirements;
    }

    @OslcName("testsChangeRequest")
    @OslcPropertyDefinition("http://open-services.net/ns/qm#testsChangeRequest")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle("Tests Change Request")
    @OslcValueType(ValueType.Resource)
    public List<Link> getTestsChangeRequest() {
        return testsChangeRequest;
    }

    public void setTestsChangeRequest(List<Link> testsChangeRequest) {
        this.testsChangeRequest = testsChangeRequest;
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

    public Map<URI, String> getCustomFields() {
        return customFields;
    }
}
