/*
 * A QM resource for an HPQC project, which adds only the name of the domain that holds it.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;

@OslcNamespace ("https://jazz.net/ns/hpqm#")
@OslcResourceShape (title = "Domain", describes = "https://jazz.net/ns/hpqm#Project")
public class Project extends QMResource
{
    // The domain that contains the project
    private String domain;

    public Project (final URI about) throws URISyntaxException
    {
        super (about);
    }

    // Delegates with a null about URI to the QMResource(URI) constructor, unlike Mapping's
    // no-argument constructor.
    public Project () throws URISyntaxException
    {
        this (null);
    }

    public String getDomain ()
    {
        return domain;
    }

    public void setDomain (final String domain)
    {
        this.domain = domain;
    }
}
