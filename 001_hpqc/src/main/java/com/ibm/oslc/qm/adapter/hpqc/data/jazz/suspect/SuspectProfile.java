/*
 * Resource for a suspect profile. It names the owning OSLC service provider, carries a title, and
 * lists the LinkTypeProfile resources it covers. Values go in through the setters and come out
 * through the annotated getters, which define the shape.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Occurs;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace(ISuspectConstants.SUSPECT_NAMESPACE)
@OslcResourceShape(title = "Suspect Profile", describes = ISuspectConstants.SUSPECT_PROFILE_RESOURCE)
public class SuspectProfile extends AbstractResource {

    private URI serviceProviderURI;
    private String title;

    /**
     * The list starts empty, yet its getter declares OneOrMany, so at least one LinkTypeProfile
     * must be added before the resource meets its shape. The getter returns this same list, so
     * adding to it is enough.
     */
    private List<LinkTypeProfile> linkTypeProfiles = new ArrayList<LinkTypeProfile>();

    /**
     * Uses the core OSLC serviceProvider property and range rather than the suspect namespace, so
     * this link points at a standard ServiceProvider resource.
     */
    @OslcName("serviceProvider")
    @OslcDescription("A link to the resource's OSLC Service Provider")
    @OslcOccurs(Occurs.ExactlyOne)
    @OslcPropertyDefinition("http://open-services.net/ns/core#serviceProvider")
    @OslcRange("http://open-services.net/ns/core#ServiceProvider")
    @OslcTitle("Service Provider")
    public URI getServiceProvider() {
        return this.serviceProviderURI;
    }

    /**
     * The title is declared as an XML literal rather than a plain string value.
     */
    @OslcName("title")
    @OslcDescription("Title of this resurce")
    @OslcOccurs(Occurs.ExactlyOne)
    @OslcPropertyDefinition(
            "http://purl.org/dc/terms/title")
    @OslcValueType(ValueType.XMLLiteral)
    @OslcTitle("Title")
    public String getTitle() {
      return this.title;
    }

    @OslcOccurs(Occurs.OneOrMany)
    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_LINK_TYPE_PROFILE_PROPERTY)
    public List<LinkTypeProfile> getLinkTypeProfiles() {
        return linkTypeProfiles;
    }

    public void setServiceProvider(URI serviceProviderURI) {
        this.serviceProviderURI = serviceProviderURI;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLinkTypeProfiles(List<LinkTypeProfile> linkTypeProfiles) {
        this.linkTypeProfiles = linkTypeProfiles;
    }

}
