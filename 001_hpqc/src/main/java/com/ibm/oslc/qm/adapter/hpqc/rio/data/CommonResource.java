/*
 * Base resource that extends OSLC4J's AbstractResource with the Dublin Core properties created,
 * description, identifier, modified and title, plus a set of service provider URIs. The OSLC
 * annotations on the getters fix each property's name, definition URI, occurrence and value type
 * when the resource is described or serialized. The setters only store values. The protected URI
 * constructor hands the URI to the superclass and derives the identifier from the URI's last path
 * segment.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;
import org.eclipse.lyo.oslc4j.core.model.Occurs;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

public class CommonResource extends AbstractResource
                            implements IConstants
{
    private Date			    created;
    private String				description;
    private String				identifier;
    private Date			    modified;
    /**
     * A HashSet, so duplicate URIs collapse to one entry and getServiceProviders returns them in
     * no fixed order.
     */
    private Set<URI>            serviceProviders = new HashSet<URI>(); // Resources can belong to multiple service providers
    private String              title;

    public CommonResource()
    {
    }

    protected CommonResource(final URI about) throws URISyntaxException
    {
        super(about);
        
        if(about!=null) {
            
            String uri = about.getPath();
            identifier = uri.substring(uri.lastIndexOf('/')+1);
        
        }
    }
    
    @OslcName("created")
    @OslcDescription("The date and time that this resource was created")
    @OslcPropertyDefinition("http://purl.org/dc/terms/created")
    @OslcReadOnly
    @OslcTitle("Created")
    @OslcValueType(ValueType.DateTime)
    public Date getCreated()
    {
        return created;
    }

    @OslcName("description")
    @OslcDescription("A description of this resource")
    @OslcPropertyDefinition("http://purl.org/dc/terms/description")
    @OslcTitle("Description")
    public String getDescription()
    {
        return description;
    }

    @OslcName("identifier")
    @OslcDescription("A unique identifier for this resource")
    @OslcOccurs(Occurs.ExactlyOne)
    @OslcPropertyDefinition("http://purl.org/dc/terms/identifier")
    @OslcTitle("Identifier")
    public String getIdentifier()
    {
        return identifier;
    }

    @OslcName("modified")
    @OslcDescription("The date and time that this resource was last modified")
    @OslcPropertyDefinition("http://purl.org/dc/terms/modified")
    @OslcReadOnly
    @OslcTitle("Modified")
    @OslcValueType(ValueType.DateTime)
    public Date getModified()
    {
        return modified;
    }
    
    @OslcDescription("The scope of a resource is a URI for the resource's OSLC Service Provider.")
    @OslcPropertyDefinition("http://open-services.net/ns/core#serviceProvider")
    @OslcRange("http://open-services.net/ns/core#ServiceProvider")
    @OslcTitle("Service Provider")
    @OslcName("serviceProvider")
    public URI[] getServiceProviders() {
        // Copies the set into a new array of exactly its size, so editing the returned array does
        // not change the stored providers.
        return serviceProviders.toArray(new URI[serviceProviders.size()]);
    }

    @OslcName("title")
    @OslcDescription("Title of this resurce")
    @OslcOccurs(Occurs.ExactlyOne)
    @OslcPropertyDefinition("http://purl.org/dc/terms/title")
    @OslcValueType(ValueType.XMLLiteral)
    @OslcTitle("Title")
    public String getTitle()
    {
        return title;
    }

    public void setCreated(final Date created)
    {
        this.created = created;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public void setIdentifier(final String identifier)
    {
        this.identifier = identifier;
    }

    public void setModified(final Date modified)
    {
        this.modified = modified;
    }

    public void setServiceProviders(final URI[] serviceProviders)
    {
        // Clearing first makes this a replace rather than a merge, and a null array leaves the set
        // empty.
        this.serviceProviders.clear();
        if (serviceProviders != null) {
            this.serviceProviders.addAll(Arrays.asList(serviceProviders));
        }
    }

    public void addServiceProvider(final URI serviceProvider)
    {
        // Adds to the existing set, and a URI already present is ignored.
        this.serviceProviders.add(serviceProvider);
    }

    public void setTitle(final String title)
    {
        this.title = title;
    }
}
