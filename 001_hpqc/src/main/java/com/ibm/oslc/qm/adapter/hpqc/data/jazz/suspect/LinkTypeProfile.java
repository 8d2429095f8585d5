/*
 * Resource describing one link type within a suspect profile. Its about URI comes from
 * AbstractResource, and its only property is the link type URI.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect;

import com.ibm.oslc.qm.adapter.hpqc.data.jazz.IJazzConstants;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace(ISuspectConstants.SUSPECT_NAMESPACE)
@OslcResourceShape(title = "Link Type Profile", describes = ISuspectConstants.SUSPECT_LINK_TYPE_PROFILE_RESOURCE)
public class LinkTypeProfile extends AbstractResource implements IJazzConstants {

    private URI linkType;

    /**
     * One link type is expected per profile, and the shape marks it read-only.
     */
    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_LINK_TYPE_PROPERTY)
    @OslcReadOnly
    @OslcOccurs(Occurs.ExactlyOne)
    public URI getLinkType() {
        return linkType;
    }

    public void setLinkType(URI linkType) {
        this.linkType = linkType;
    }
}
