/*
 * One suspect link record: the source and target resource URIs plus the URI of the suspect profile
 * it belongs to. Each is exposed as a suspect-namespace property, and the about URI comes from
 * AbstractResource.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

@OslcNamespace(ISuspectConstants.SUSPECT_NAMESPACE)
@OslcResourceShape(title = "Suspect Entry", describes = ISuspectConstants.SUSPECT_ENTRY_RESOURCE)
public class SuspectEntry extends AbstractResource {

    private URI source;
    private URI target;
    private URI suspectProfile;

    /**
     * None of the three properties declares a cardinality, and the setters accept null.
     */
    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_SOURCE_PROPERTY)
    public URI getSource() {
        return source;
    }

    public void setSource(URI source) {
        this.source = source;
    }

    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_TARGET_PROPERTY)
    public URI getTarget() {
        return target;
    }

    public void setTarget(URI traget) {
        this.target = traget;
    }

    /**
     * Holds the profile's URI rather than a SuspectProfile object, so the entry refers to the
     * profile without embedding it.
     */
    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_PROFILE_PROPERTY)
    public URI getSuspectProfile() {
        return suspectProfile;
    }

    public void setSuspectProfile(URI suspectProfile) {
        this.suspectProfile = suspectProfile;
    }



}
