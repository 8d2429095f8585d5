/*
 * JAXB bean for a link root element in the jazz process namespace that pairs a link-type string
 * with a nested ServiceProvider element. The nested element is unmarshalled into
 * OslcV1ServiceProvider, whose own annotations decide which of its fields are read and written.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "link", namespace = "http://jazz.net/xmlns/prod/jazz/process/1.0/")
@XmlAccessorType(XmlAccessType.FIELD)
public class JazzProjectAssociation {

    @XmlElement(name = "link-type", namespace = "http://jazz.net/xmlns/prod/jazz/process/1.0/")
    private String linkType;

    @XmlElement(name = "ServiceProvider", namespace = "http://open-services.net/xmlns/discovery/1.0/") 
    private OslcV1ServiceProvider provider;

    public JazzProjectAssociation() {
    }

    public String getLinkType() {
        return this.linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public OslcV1ServiceProvider getProvider() {
        return this.provider;
    }

    public void setProvider(OslcV1ServiceProvider provider) {
        this.provider = provider;
    }

}
