/*
 * JAXB bean describing a dialog. It has rdf:about as an attribute, a Dublin Core title, and OSLC
 * core label, dialog, hintWidth, hintHeight, resourceType and usage elements. Field access binds
 * the fields directly, so the accessors only pass values through without checks or copies.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Dialog", namespace = "http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class Dialog {

    @XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "about")
    private String about;

    @XmlElement(name = "title", namespace = "http://purl.org/dc/terms/")
    private String title;

    @XmlElement(name = "label", namespace = "http://open-services.net/ns/core#")
    private String label;

    /**
     * The dialog link itself, wrapped in a Resource.
     */
    @XmlElement(name = "dialog", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> dialog;

    /**
     * The width and height hints are kept as raw strings, so whatever units or format the XML text
     * carries pass through unparsed and unchecked.
     */
    @XmlElement(name = "hintWidth", namespace = "http://open-services.net/ns/core#")
    private String hintWidth;

    @XmlElement(name = "hintHeight", namespace = "http://open-services.net/ns/core#")
    private String hintHeight;
    
    @XmlElement(name = "resourceType", namespace = "http://open-services.net/ns/core#")
    private Resource<Object> resourceType;

    /**
     * Repeated usage elements map to this list. It is not created on demand, so getUsage may
     * return null, and setUsage stores the given list by reference, so later changes by the caller
     * show here too.
     */
    @XmlElement(name = "usage", namespace = "http://open-services.net/ns/core#")
    private List<Resource<Object>> usage;

    public Dialog() {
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

    public Resource<Object> getDialog() {
        return this.dialog;
    }

    public void setDialog(Resource<Object> dialog) {
        this.dialog = dialog;
    }

    public String getHintWidth() {
        return this.hintWidth;
    }

    public void setHintWidth(String hintWidth) {
        this.hintWidth = hintWidth;
    }

    public String getHintHeight() {
        return this.hintHeight;
    }

    public void setHintHeight(String hintHeight) {
        this.hintHeight = hintHeight;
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
