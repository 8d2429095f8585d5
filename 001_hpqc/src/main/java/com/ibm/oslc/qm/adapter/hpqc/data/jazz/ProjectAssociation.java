/*
 * Bean that links an HP Quality Center domain and project to a service provider under a typed
 * link, for exchange as RDF. Setters store each value, and the annotated getters give the property
 * URI and local name under which it appears. The class does not extend AbstractResource, so it has
 * no about URI of its own.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace("https://jazz.net/ns/hpqm#")
@OslcResourceShape(title = "HP QualityCenter Project Association Resource Shape", describes = "https://jazz.net/ns/hpqm#ProjectAssociation")

public class ProjectAssociation  {

    /**
     * Link type values a caller can pass to setLinkType. The setter accepts any string and does
     * not check it against these.
     */
    public static final String RELATED_TO = "related-to";
    public static final String VALIDATES = "validates";
    public static final String TESTS = "tests";
    public static final String TRACKS_CHANGES = "tracks-changes";

    private String linkType;
    private String hpDomain;
    private String hpProject;
    private AssociatedServiceProvider provider;

    public ProjectAssociation() {
        super();
    }

    /**
     * Unlike the two HP properties, link-type sits in the Jazz process namespace rather than the
     * class namespace. It is declared as exactly one value, as are domain and project.
     */
    @OslcPropertyDefinition("http://jazz.net/xmlns/prod/jazz/process/1.0/link-type")
    @OslcName("link-type")
    @OslcOccurs(Occurs.ExactlyOne)
    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#domainName")
    @OslcName("domainName")
    @OslcOccurs(Occurs.ExactlyOne)
    public String getHpDomain() {
        return hpDomain;
    }

    public void setHpDomain(String hpDomain) {
        this.hpDomain = hpDomain;
    }

    @OslcPropertyDefinition("https://jazz.net/ns/hpqm#projectName")
    @OslcName("projectName")
    @OslcOccurs(Occurs.ExactlyOne)
    public String getHpProject() {
        return hpProject;
    }

    public void setHpProject(String hpProject) {
        this.hpProject = hpProject;
    }

    /**
     * The provider is held as a full object, and no cardinality is declared for it.
     */
    @OslcPropertyDefinition("http://open-services.net/ns/core#serviceProvider")
    @OslcName("serviceProvider")
    public AssociatedServiceProvider getProvider() {
        return provider;
    }

    public void setProvider(AssociatedServiceProvider provider) {
        this.provider = provider;
    }

}
