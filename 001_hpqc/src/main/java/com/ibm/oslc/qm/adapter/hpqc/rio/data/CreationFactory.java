/*
 * JAXB bean describing a creation factory. It has rdf:about as an attribute, a Dublin Core title,
 * and OSLC core label, creation, resourceShape, resourceType and usage elements. With field
 * access, unmarshalling fills the fields directly, and the accessors store and return values
 * unchanged.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreationFactory", namespace = "http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreationFactory {

    @XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
    private String about;

    @XmlElement(name = "title", namespace = "http://purl.org/dc/terms/")
    private String title;

    @XmlElement(name = "label", namespace = "http://open-services.net/ns/core#")
    private String label;

    /**
     * Link elements are wrapped in Resource: resourceShape has ResourceShape as its type
     * parameter, and the other links use Object.
     */
    @XmlElement(name = "creation", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> creation;

    @XmlElement(name = "resourceShape", namespace = "http://open-services.net/ns/core#")
    private Resource<ResourceShape> resourceShape;
    
    @XmlElement(name = "resourceType", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> resourceType;

    /**
     * Repeated usage elements map to this list. It is not created lazily, so getUsage can return
     * null when nothing has set it. setUsage keeps the caller's list by reference rather than
     * copying it.
     */
    @XmlElement(name = "usage", namespace = "http://open-services.net/ns/core#")
    private List<Resource<Object>> usage;

    public CreationFactory() {
    }

    public String getAbout() {
        return this.about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Resource<Object> getCreation() {
        return this.creation;
    }

    public void setCreation(Resource<Object> creation) {
        this.creation = creation;
    }

    public Resource<ResourceShape> getResourceShape() {
        return this.resourceShape;
    }

    public void setResourceShape(Resource<ResourceShape> resourceShape) {
        this.resourceShape = resourceShape;
    }

    public Resource<Object> getResourceType() {
        return this.resourceType;
    }

    public void setResourceType(Resource<Object> resourceType) {
        this.resourceType = resourceType;
    }

    public List<Resource<Object>> getUsage() {
        return this.usage;
    }

    public void setUsage(List<Resource<Object>> usage) {
        this.usage = usage;
    }
}
