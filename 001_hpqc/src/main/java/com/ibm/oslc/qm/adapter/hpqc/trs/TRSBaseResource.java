/*
 * Models one resource of the tracked resource set's base as an OSLC resource, holding its ALM
 * location, last-modified time and a deleted flag next to the inherited about URI and types. The
 * annotated getters map these fields to properties in the TRS namespace when the resource is
 * converted to RDF. The change event collector builds or reads these objects, checks their flag
 * and sets it once ALM reports a deletion. Two instances count as equal when their about URIs
 * print the same.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

@OslcNamespace(TRSConsts.TRS_NAMESPACE)
@OslcName("BaseResource")
@OslcResourceShape(title = "Base Resource Resource Shape", describes = "https://jazz.net/ns/hpqm/trs#BaseResource")
public class TRSBaseResource extends AbstractResource implements TRSConsts {

    /*
     * Members
     */

    private URI almLocation; // location in HP ALM
    /**
     * Zero when unset. The collector persists the deleted flag only for resources whose value is
     * above zero.
     */
    private long lastModified; // last mod time of resource
    /**
     * Set to true by the change event collector after it finds a DELETE audit entry, so later
     * passes skip this resource.
     */
    private boolean isDeleted; // flag to indicate if this resource has been deleted


    /*
     * Constructors
     */

    public TRSBaseResource() {
    }

    /**
     * The about URI becomes the resource's identity, used by toString and equals.
     */
    public TRSBaseResource(final URI about) throws URISyntaxException {
        super(about);
    }


    /*
     * Getters and Setters
     */
    
    @OslcName("almLocation")
    @OslcDescription("HP ALM location")
    @OslcPropertyDefinition(TRSConsts.TRS_NAMESPACE + "almLocation")
    @OslcTitle("HP ALM Location")
    public URI getALMLocation() {
        return almLocation;
    }
    
    public void setALMLocation(final URI almLocation) {
        this.almLocation = almLocation;
    }
    
    @OslcName("lastModified")
    @OslcDescription("Last modification time")
    @OslcPropertyDefinition(TRSConsts.TRS_NAMESPACE + "lastModified")
    @OslcTitle("Last Modified")
    public long getLastModified() {
        return lastModified;
    }
    
    public void setLastModified(final long lastModified) {
        this.lastModified = lastModified;
    }

    @OslcName("isDeleted")
    @OslcDescription("Resource deleted")
    @OslcPropertyDefinition(TRSConsts.TRS_NAMESPACE + "isDeleted")
    @OslcTitle("Is Deleted")
    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public boolean equals(final Object obj) {
        if ((obj != null) && (obj instanceof TRSBaseResource)) {
            // Compares only the about URIs, so resources that differ in ALM location, time or
            // deleted flag still count as equal.
            return obj.toString().equals(toString());
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        // The about URI string serves as the identity that equals compares.
        return getAbout().toString();
    }
    
}
