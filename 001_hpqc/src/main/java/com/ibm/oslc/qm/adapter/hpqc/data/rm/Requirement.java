/*
 * Represents one requirement as an OSLC RM resource built on CommonResource, and tags every
 * instance with the hpqm requirement type during construction. Annotated getters expose links to
 * validating test cases, referenced requirements and affecting defects, as well as the parent
 * folder, contributors, creators and subjects. Other String properties, field links looked up by
 * label, and a map of custom field values carry no OSLC annotations. Lists and the map are
 * returned live, so callers add entries through the getters instead of building new collections.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.rm;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IRmConstants;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;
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
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace("http://open-services.net/ns/rm#")
@OslcResourceShape(title = "Requirement", describes = "http://open-services.net/ns/rm#Requirement")
public class Requirement extends CommonResource  implements IQmConstants, IRmConstants {

	/**
	 * Create a Requirement using the supplied resource URL
	 * 
	 * @param about - URI for this resource
	 * @throws URISyntaxException
	 */
    public Requirement(final URI about) throws URISyntaxException {
		// The URI is passed on unchanged; null is allowed here, and the no-argument constructor
		// uses it.
		super(about);
		
		// Runs after super so the type is added to an initialised resource. The URI constructor is
		// checked, which is why both constructors declare URISyntaxException even though this
		// literal is fixed. RequirementCollection adds the same type URI.
		addType(new URI ("https://jazz.net/ns/hpqm#requirement"));
	}
    
	/**
	 * Create an empty Requirement
	 * @throws URISyntaxException 
	 */
    public Requirement() throws URISyntaxException {
    	// Delegates so that an empty requirement still gets the hpqm type. It has no about URI
    	// until one is assigned elsewhere.
    	this(null);
    }

	// Defined link/related resource properties
	private List<Link>	validatedBy		= new ArrayList<Link>();
	/**
	 * Every list starts empty, so getters never return null on a new object. A setter given null,
	 * however, makes the matching getter return null.
	 */
	private List<Link>	references		= new ArrayList<Link>();
	private List<Link>	affectedBy		= new ArrayList<Link>();
	/**
	 * Not exposed as an OSLC property; it is reached only through addFieldLink, getFieldLinks and
	 * getFieldLink.
	 */
	private List<RequirementFieldLink> fieldLinks = new ArrayList<RequirementFieldLink>();
    /**
     * parent holds the folder as a URI reference and parentId its identifier as text. The two are
     * set separately, and nothing here keeps them consistent.
     */
    private URI    parent;
    private String parentId;

	private List<Person>	contributors	= new ArrayList<Person>();
	private List<Person>	creators		= new ArrayList<Person>();
	private List<String>	subjects		= new ArrayList<String>();

	// Simple properties
	private String comments;
	private String subtypeID;
	private String status;
	private String priority;
	private String type;
	private String typeId;
	private String richContent;
	private String targetRel;
	private String targetCycle;

	/**
	 * Keyed by the property URI of each custom field. There is no setter, so callers fill this map
	 * through getCustomFields.
	 */
	private Map<URI, String> customFields = new HashMap<URI, String>();


	@OslcDescription("Test case that validates this requirement.")
	@OslcName("validatedBy")
	@OslcPropertyDefinition("http://open-services.net/ns/rm#validatedBy")
	@OslcRange("http://open-services.net/ns/qm#TestCase")
	@OslcReadOnly(false)
	@OslcTitle("Validated By Test Case")
	public List<Link> getValidatedBy()
	{
		return this.validatedBy;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in this requirement.
	 */
	public void setValidatedBy(final List<Link> validatedByList)
	{
		this.validatedBy = validatedByList;
	}
	
	@OslcDescription("References Requirement")
	@OslcName("references")
	@OslcPropertyDefinition("http://purl.org/dc/terms/references")
	@OslcRange("http://open-services.net/ns/rm#Requirement")
	@OslcReadOnly(false)
	@OslcTitle("Related To Requirement")
	public List<Link> getReferences()
	{
		return this.references;
	}

	public void setReferences(final List<Link> referencesList)
	{
		this.references = referencesList;
	}
	
	@OslcDescription("Defect that affects this requirement.")
	@OslcName("affectedBy")
	@OslcPropertyDefinition("http://open-services.net/ns/rm#affectedBy")
	@OslcRange("http://open-services.net/ns/cm#ChangeRequest")
	@OslcReadOnly(false)
	@OslcTitle("Affected By Defect")
	public List<Link> getAffectedBy()
	{
		return this.affectedBy;
	}

	public void setAffectedBy(final List<Link> affectedByList)
	{
		this.affectedBy = affectedByList;
	}
	
	@OslcDescription("The Parent Folder")
	@OslcName("parent")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#parent")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Parent Test Plan")
	@OslcValueType(ValueType.Resource)
	public URI getParent() 
	{
		return parent;
	}

	public void setParent(URI parent) 
	{
		this.parent = parent;
	}
	
	@OslcDescription("The Parent Folder Identifier")
	@OslcName("parentId")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#parentId")
	@OslcTitle("Parent Folder Identifier")
	public String getParentId()
	{
		return parentId;
	}
	
	public void setParentId(String id)
	{
		this.parentId = id;
	}
	
	/**
	 * Serialised inline as local Person resources rather than as links, per the
	 * Representation.Inline and ValueType.LocalResource annotations.
	 */
	@OslcDescription("Contributor or contributors to resource (reference: Dublin Core). It is likely that the target resource will be an foaf:Person but that is not necessarily the case.")
	@OslcName("contributor")
	@OslcPropertyDefinition("http://purl.org/dc/terms/contributor")
	@OslcRange("http://xmlns.com/foaf/0.1/Person")
	@OslcRepresentation(Representation.Inline)
	@OslcTitle("Contributor")
	@OslcValueShape("TODO/shapes/Person")
	@OslcValueType(ValueType.LocalResource)
	public List<Person> getContributors()
	{
		return this.contributors;
	}

	public void setContributors(final List<Person> contributors)
	{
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
	public List<Person> getCreators()
	{
		return this.creators;
	}

	public void setCreators(final List<Person> creators)
	{
		this.creators = creators;
	}


	@OslcDescription("Tag or keyword for a resource. Each occurrence of a dc:subject property denotes an additional tag for the resource.")
	@OslcName("subject")
	@OslcPropertyDefinition("http://purl.org/dc/terms/subject")
	@OslcTitle("Subject")
	public List<String> getSubjects()
	{
		return this.subjects;
	}

	public void setSubjects(final List<String> subjects)
	{
		this.subjects = subjects;
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(final String value) {
		this.comments = value;
	}

	public String getSubtypeID() {
		return this.subtypeID;
	}

	public void setSubtypeID(final String value) {
		this.subtypeID = value;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(final String value) {
		this.status = value;
	}

	public String getPriority() {
		return this.priority;
	}

	public void setPriority(final String value) {
		this.priority = value;
	}

	public String getType() {
		return this.type;
	}

	public void setType(final String value) {
		this.type = value;
	}

	public String getTypeId() {
		return this.typeId;
	}

	public void setTypeId(final String value) {
		this.typeId = value;
	}

	public String getRichContent() {
		return this.richContent;
	}

	public void setRichContent(final String value) {
		this.richContent = value;
	}

	public String getTargetRel() {
		return this.targetRel;
	}

	public void setTargetRel(final String value) {
		this.targetRel = value;
	}

	public String getTargetCycle() {
		return this.targetCycle;
	}

	public void setTargetCycle(final String value) {
		this.targetCycle = value;
	}


	/**
	 * Returns the live map: entries put through it are stored in this requirement directly.
	 */
	public Map<URI, String> getCustomFields() {
		return this.customFields;
	}
	
	/**
	 * Duplicates, as judged by RequirementFieldLink.equals, are skipped, so adding the same link
	 * twice leaves one entry. contains scans the list, making each add linear in the number of
	 * links.
	 */
	public void addFieldLink(final RequirementFieldLink fieldLink)
	{
		if (this.fieldLinks.contains(fieldLink))
			return;
		this.fieldLinks.add(fieldLink);
	}
	
	public List<RequirementFieldLink> getFieldLinks()
	{
		return this.fieldLinks;
	}
	
	/**
	 * Scans in insertion order and returns the first link whose label equals the argument, or null
	 * when none matches. With labels [Owner, Owner] the earlier one wins.
	 */
	public RequirementFieldLink getFieldLink(String label)
	{
		for (RequirementFieldLink fieldLink : this.fieldLinks)
		{
			if (fieldLink.getLabel().equals(label))
				return fieldLink;
		}
		return null;
	}
}
