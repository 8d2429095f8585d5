/*
 * Holds a test plan as a mutable bean that OSLC4J turns into RDF. The serializer reads each getter
 * that carries @OslcPropertyDefinition and writes its value under that predicate, and the resource
 * can be filled back through the matching setters. Every list field starts as an empty ArrayList,
 * so a new object serializes with no values instead of holding nulls. Setters keep the caller's
 * reference, so later edits to a passed list show through the getter.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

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
@OslcResourceShape(title = "Test Plan", describes = "http://open-services.net/ns/qm#TestPlan")
public class TestPlan extends QMResource {
	private List<Person>	contributors			= new ArrayList<Person>();
	private List<Person>	creators				= new ArrayList<Person>();
	private List<String>	subjects				= new ArrayList<String>();
	private List<Link>		relatedChangeRequests	= new ArrayList<Link>();
	private List<Link>		usesTestCases			= new ArrayList<Link>();
	private List<Link>		validatesRequirementCollections	= new ArrayList<Link>();
	private List<Link>		testsDevelopmentPlan = new ArrayList<>();
	/**
	 * Plain URI reference to the parent plan, kept apart from parentId; neither setter updates the
	 * other, so callers must set both to keep them in step.
	 */
	private URI parent;
	private String parentId;
	
	/**
	 * Passes null as the about URI, so this path also runs the type registration done by the URI
	 * constructor.
	 */
	public TestPlan() throws URISyntaxException {
		this(null);
	}

	public TestPlan(final URI about) throws URISyntaxException {
		super(about);
		// Adds the hpqm test-folder type URI to every instance through the inherited addType; the
		// literal is fixed, so the declared URISyntaxException does not arise from this line in
		// practice.
		this.addType(new URI("https://jazz.net/ns/hpqm#test-folder"));
	}

	/**
	 * Written inline as local resources, so each Person's own properties are nested in the plan's
	 * representation instead of being a link to a separate resource.
	 */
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

	/**
	 * Stores the given list itself, not a copy; passing null makes getContributors return null.
	 */
	public void setContributors(final List<Person> contribs) {
		this.contributors = contribs;
	}

	/**
	 * Serialized inline like contributors, but under the dc:terms creator predicate.
	 */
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

	public void setCreators(final List<Person> creators) {
		this.creators = creators;
	}

	/**
	 * No value type is given, so OSLC4J takes it from the String element type; each list element
	 * becomes one separate dc:subject value.
	 */
	@OslcDescription("Tag or keyword for a resource. Each occurrence of a dc:subject property denotes an additional tag for the resource.")
	@OslcName("subject")
	@OslcPropertyDefinition("http://purl.org/dc/terms/subject")
	@OslcTitle("Subject")
	public List<String> getSubjects() {
		return subjects;
	}

	public void setSubjects(final List<String> subjects) {
		this.subjects = subjects;
	}

	/**
	 * Reference representation: each Link is written as the change request's URI, not as an
	 * embedded copy.
	 */
	@OslcDescription("A related change request. It is likely that the target resource will be an oslc_cm:ChangeRequest but that is not necessarily the case.")
	@OslcName("relatedChangeRequest")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#relatedChangeRequest")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Related Change Requests")
	@OslcValueType(ValueType.Resource)
	public List<Link> getRelatedChangeRequests() {
		return relatedChangeRequests;
	}

	public void setRelatedChangeRequests(final List<Link> changeRequests) {
		this.relatedChangeRequests = changeRequests;
	}

	/**
	 * Carries no OSLC annotations, so OSLC4J maps this list to no RDF property; it is reachable
	 * only through these Java accessors.
	 */
	public List<Link> getUsesTestCases() {
		return this.usesTestCases;
	}

	public void setUsesTestCases(final List<Link> testCases) {
		this.usesTestCases = testCases;
	}

	@OslcDescription("Requirement Collection that is validated by the Test Plan. It is likely that the target resource will be an oslc_rm:RequirementCollection but that is not necessarily the case..")
	@OslcName("validatesRequirementCollection")
	@OslcPropertyDefinition("http://open-services.net/ns/qm#validatesRequirementCollection")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Validates Requirement Collection")
	@OslcValueType(ValueType.Resource)
	public List<Link> getValidatesRequirementCollections() {
		return this.validatesRequirementCollections;
	}

	public void setValidatesRequirementCollections(final List<Link> reqCollections) {
		this.validatesRequirementCollections = reqCollections;
	}
	
	/**
	 * Uses a jazz calm predicate instead of the qm namespace; as with the other Link lists, each
	 * entry is written as a reference.
	 */
	@OslcName("testsDevelopmentPlan")
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/calm/1.0/testsDevelopmentPlan")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Tests Development Plan")
	@OslcValueType(ValueType.Resource)
    public List<Link> getTestsDevelopmentPlan()
	{
		return testsDevelopmentPlan;
	}
	
	public void setTestsDevelopmentPlan( List<Link> testsDevelopmentPlan )
	{
		this.testsDevelopmentPlan = testsDevelopmentPlan;
	}
	
    /**
     * Written as a plain string literal, unlike parent, which is written as a resource reference.
     */
    @OslcDescription(value = "The Parent Test Plan Identifier")
    @OslcName(value = "parentId")
    @OslcPropertyDefinition(value = "https://jazz.net/ns/hpqm#parentId")
    @OslcTitle(value = "Parent Test Plan Identifier")
    public String getParentId() {
        return parentId;
    }
    
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    
    @OslcDescription(value = "The Parent Test Plan")
    @OslcName(value = "parent")
    @OslcPropertyDefinition(value = "https://jazz.net/ns/hpqm#parent")
    @OslcRepresentation(Representation.Reference)
    @OslcTitle(value = "Parent Test Plan")
    @OslcValueType(ValueType.Resource)
    public URI getParent() {
        return parent;
    }
    
    /**
     * Changing parent here leaves parentId as it was.
     */
    public void setParent(URI parent) {
        this.parent = parent;
    }
	
}
