/*
 * JAXB bean for a compact resource representation. rdf:about is an optional attribute, and
 * shortTitle, icon and the two previews are elements in the OSLC core namespace, while title uses
 * the Dublin Core namespace. Field access means JAXB reads and writes the fields directly, and the
 * getters and setters only store and return them.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Compact", namespace = "http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class Compact {

    /**
     * With required = false, a Compact without rdf:about still reads and writes, leaving about
     * null.
     */
    @XmlAttribute(
            namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
            name = "about",
            required = false)
    private String about;

    @XmlElement(
            name = "shortTitle",
            namespace = "http://open-services.net/ns/core#")
    private String shortTitle;

    @XmlElement(
            name = "title",
            namespace = "http://purl.org/dc/terms/")
    private String title;

    /**
     * Each link field is a Resource wrapper whose own mapping is defined by Resource. The previews
     * are typed with Preview and the icon with Object.
     */
    @XmlElement(
            name = "icon",
            namespace = "http://open-services.net/ns/core#")
    private Resource<Object> icon;
    
    @XmlElement(
            name = "smallPreview",
            namespace = "http://open-services.net/ns/core#")
    private Resource<Preview> smallPreview;

    @XmlElement(
            name = "largePreview",
            namespace = "http://open-services.net/ns/core#")
    private Resource<Preview> largePreview;

    public Compact() {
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

    public String getShortTitle() {
        return this.shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public Resource<Object> getIcon() {
        return this.icon;
    }

    public void setIcon(Resource<Object> icon) {
        this.icon = icon;
    }

    public Resource<Preview> getSmallPreview() {
        return this.smallPreview;
    }

    public void setSmallPreview(Resource<Preview> smallPreview) {
        this.smallPreview = smallPreview;
    }

    public Resource<Preview> getLargePreview() {
        return this.largePreview;
    }

    public void setLargePreview(Resource<Preview> largePreview) {
        this.largePreview = largePreview;
    }
}
