/*
 * Represents a requirement folder or collection as an OSLC RM resource built on CommonResource,
 * tagged at construction with the same hpqm type as Requirement. Member resources are held as a
 * sorted, duplicate-free set of URIs that callers grow with addUses or replace wholesale with
 * setUses. The OSLC getter returns a fresh array. The collection also records its parent folder,
 * as URI and identifier, and links to affecting defects.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.rm;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.data.IRmConstants;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace("http://open-services.net/ns/rm#")
@OslcResourceShape(title = "Requirement Collection", describes = "http://open-services.net/ns/rm#RequirementCollection")
public class RequirementCollection extends CommonResource  implements IQmConstants, IRmConstants {

    /**
     * A TreeSet keeps the URIs in URI's natural order and drops duplicates. It rejects null with a
     * NullPointerException, both in addUses and in setUses.
     */
    private final Set<URI> uses             = new TreeSet<URI>();
    private List<Link>	affectedBy		= new ArrayList<Link>();
    private URI    parent;
    private String parentId;

   /**
     * Create a Requirement Collection using the supplied resource URI
     * @param about The URI for this resource.
     * @throws URISyntaxException
     */
    public RequirementCollection(final URI about) throws URISyntaxException {
        super(about);
        
		// Runs after super, so every collection, including one made with no URI, carries this
		// type.
		addType(new URI ("https://jazz.net/ns/hpqm#requirement"));
    }

    /**
     * Create an empty Requirement Collection
     * @throws URISyntaxException 
     */
    public RequirementCollection() throws URISyntaxException {
    	// Passes a null about URI, so the resource URI stays unset until assigned elsewhere.
    	this(null);
    }

    public void addUses(final URI value) {
        this.uses.add(value);
    }

    @OslcDescription("A collection uses a resource - the resource is in the requirement collection.")
	@OslcName("uses")
    @OslcPropertyDefinition("http://open-services.net/ns/rm#uses")
    public URI[] getUses() {
        // Copies the set into a new array, so changing the returned array does not affect the
        // collection. For uses {b, a} the result is [a, b].
        return uses.toArray(new URI[uses.size()]);
    }

    public void setUses(final URI[] used) {
        // Clears before adding, so the call replaces the members, and null leaves the set empty.
        // Given [c, a, a] the set becomes {a, c}; a null entry throws after the clear, leaving the
        // entries added so far.
        this.uses.clear();
        if (used != null) {
            this.uses.addAll(Arrays.asList(used));
        }
    }

    @OslcDescription("The Parent Folder")
	@OslcName("parent")
	@OslcPropertyDefinition("https://jazz.net/ns/hpqm#parent")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Parent Folder")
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
	
	@OslcDescription("Defect that affects this requirement folder.")
	@OslcName("affectedBy")
	@OslcPropertyDefinition("http://open-services.net/ns/rm#affectedBy")
	@OslcRange("http://open-services.net/ns/cm#ChangeRequest")
	@OslcReadOnly(false)
	@OslcTitle("Affected By Defect")
	public List<Link> getAffectedBy()
	{
		return this.affectedBy;
	}

	/**
	 * Stores the caller's list itself, not a copy; passing null makes getAffectedBy return null.
	 */
	public void setAffectedBy(final List<Link> affectedByList)
	{
		this.affectedBy = affectedByList;
	}


}
