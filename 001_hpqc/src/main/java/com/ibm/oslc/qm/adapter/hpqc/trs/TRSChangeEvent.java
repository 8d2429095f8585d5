/*
 * Adds ALM-specific data to the Lyo change event: the ALM location of the changed item, a
 * last-modified time, and the URI and id of the ALM audit entry behind the event. The annotated
 * getters publish these as properties in the TRS namespace, alongside the changed URI, order and
 * types inherited from the Lyo class. Instances carry no behaviour beyond these accessors.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import java.net.URI;

import org.eclipse.lyo.core.trs.ChangeEvent;
import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;

/**
 * Namespace, name and shape tie this class to the TRS change event type when it is written to or
 * read from RDF.
 */
@OslcNamespace(TRSConsts.TRS_NAMESPACE)
@OslcName("ChangeEvent")
@OslcResourceShape(title = "Change Event Resource Shape", describes = "https://jazz.net/ns/hpqm/trs#ChangeEvent")
public class TRSChangeEvent extends ChangeEvent implements TRSConsts {

    /*
     * Member data
     */
    
    private long lastModified; // time of last update
    private URI almLocation; // location of event in ALM
    /**
     * Points at one entry in the item's audit list, which is where the adapter learns what
     * changed.
     */
    private URI auditUri; // URL of the audit entry in ALM 
    /**
     * The id is kept as a string as it was read, without parsing it.
     */
    private String auditId; // ID of the audit entry in ALM 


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

    /**
     * Property URI is the TRS namespace plus "auditUri", like the other properties of this class.
     */
    @OslcName("auditUri")
    @OslcDescription("Location of audit entry")
    @OslcPropertyDefinition(TRSConsts.TRS_NAMESPACE + "auditUri")
    @OslcTitle("Audit URI")
    public URI getAuditUri() {
        return auditUri;
    }
    
    public void setAuditUri(final URI auditUri) {
        this.auditUri = auditUri;
    }
    
    @OslcName("auditId")
    @OslcDescription("Id of audit entry")
    @OslcPropertyDefinition(TRSConsts.TRS_NAMESPACE + "auditId")
    @OslcTitle("Audit Id")
    public String getAuditId() {
        return auditId;
    }
    
    public void setAuditId(final String auditId) {
        this.auditId = auditId;
    }
}
