/*
 * Resource that advertises the two suspect-link services, profiles and entries, by their URIs.
 * RootServices holds it as its suspect provider. Both properties are read-only and optional, so
 * either one may stay null.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace(ISuspectConstants.SUSPECT_NAMESPACE)
@OslcResourceShape(title = "Suspect Links Provider", describes = ISuspectConstants.SUSPECT_SERVICE_PROVIDER_RESOURCE)
public class SuspectServiceProvider extends AbstractResource {

    /**
     * The two service URIs are independent, so one service can be advertised without the other.
     */
    private URI suspectProfilesService;
    private URI suspectEntriesService;


    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_PROFILES_SERVICE_PROPERTY)
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getSuspectProfilesService() {
        return suspectProfilesService;
    }

    public void setSuspectProfilesService(URI suspectProfilesService) {
        this.suspectProfilesService = suspectProfilesService;
    }

    /**
     * The property URI comes from ISuspectConstants, the same constant set that defines the entry
     * and query resources.
     */
    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_ENTRIES_SERVICE_PROPERTY)
    @OslcReadOnly
    @OslcOccurs(Occurs.ZeroOrOne)
    public URI getSuspectEntriesService() {
        return suspectEntriesService;
    }

    public void setSuspectEntriesService(URI suspectEntriesService) {
        this.suspectEntriesService = suspectEntriesService;
    }


}
