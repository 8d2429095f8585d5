/*
 * JAXB bean for an OSLC discovery ServiceProvider root element. It holds a Dublin Core title,
 * details and services links in the discovery namespace, and a consumerRegistry link in the jazz
 * process namespace. Access type NONE binds only annotated fields, so a new field needs an
 * annotation before JAXB reads or writes it.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ServiceProvider", namespace = "http://open-services.net/xmlns/discovery/1.0/")
@XmlAccessorType(XmlAccessType.NONE)
public class OslcV1ServiceProvider {
    
	@XmlElement(name = "title", namespace = "http://purl.org/dc/terms/")
    private String title;

	@XmlElement(name = "details", namespace = "http://open-services.net/xmlns/discovery/1.0/")
    private Resource<Object> details;
    
    @XmlElement(name = "services", namespace = "http://open-services.net/xmlns/discovery/1.0/")
    private Resource<Object> services;
    
    /**
     * This element is matched only under the jazz process namespace, not the discovery namespace
     * used by the other links, so a consumerRegistry element in any other namespace stays unbound.
     */
    @XmlElement(name = "consumerRegistry", namespace = "http://jazz.net/xmlns/prod/jazz/process/1.0/")
    private Resource<Object> consumerRegistry;
    
    public OslcV1ServiceProvider() {
    }
    
    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Resource<Object> getDetails() {
        return this.details;
    }

    public void setDetails(Resource<Object> details) {
        this.details = details;
    }

    public Resource<Object> getServices() {
        return this.services;
    }

    public void setServices(Resource<Object> services) {
        this.services = services;
    }

    public Resource<Object> getConsumerRegistry() {
        return this.consumerRegistry;
    }

    public void setConsumerRegistry(Resource<Object> consumerRegistry) {
        this.consumerRegistry = consumerRegistry;
    }
}
