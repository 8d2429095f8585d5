/*
 * JAXB bean for a Home root element in the jazz calm namespace, holding a Dublin Core title and a
 * webHome link wrapped in Resource. Field access binds both fields directly, and the accessors
 * only pass values through.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Home", namespace = "http://jazz.net/xmlns/prod/jazz/calm/1.0/")
@XmlAccessorType(XmlAccessType.FIELD)
public class Home {
    
    @XmlElement(name = "title", namespace = "http://purl.org/dc/terms/")
    private String title;

    @XmlElement(name = "webHome", namespace = "http://jazz.net/xmlns/prod/jazz/calm/1.0/")
    private Resource<Object> webHome;

    public Home() {

    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Resource<Object> getWebHome() {
        return this.webHome;
    }

    public void setWebHome(Resource<Object> webHome) {
        this.webHome = webHome;
    }
}
