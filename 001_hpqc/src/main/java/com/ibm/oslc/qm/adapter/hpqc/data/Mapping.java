/*
 * Describes one mapping between an OSLC resource type and an HPQC entity type, published as an
 * OSLC resource shape. The mapping carries an inline list of PropertyMapping entries, one for each
 * OSLC property. getPropertyMappings creates that list on first use, so callers can always add to
 * it. getPropertyMapping parses a property URI string and scans the list for the entry whose
 * propertyType equals it.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.IHPConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Occurs;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

@OslcNamespace ("https://jazz.net/ns/hpqm#")
@OslcResourceShape (title = "Mapping", describes = "https://jazz.net/ns/hpqm#Mapping")
public class Mapping extends QMResource implements IHPConstants
{
    // The OSLC type URI that this mapping covers. It is published with ExactlyOne occurrence, but
    // it stays null until setResourceType is called.
    private URI                 resourceType;

    private String              entityType;

    // Stays null until getPropertyMappings or setPropertyMappings runs. If the setter stores null,
    // the next get replaces it with an empty list.
    private List <PropertyMapping> propertyMappings;

    public Mapping (final URI about) throws URISyntaxException
    {
        super (about);
    }

    // The no-argument constructor lets reflective frameworks such as OSLC4J create the bean and
    // then fill it through its setters.
    public Mapping () throws URISyntaxException
    {
    }

    @OslcDescription ("The OSLC Resource Type")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#resourceType")
    @OslcRange ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")
    @OslcTitle ("OSLC Resource Type")
    public URI getResourceType ()
    {
        return resourceType;
    }

    public void setResourceType (final URI oslcResourceType)
    {
        resourceType = oslcResourceType;
    }

    @OslcDescription ("The HPQC Entity Type")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#entityType")
    @OslcTitle ("HPQC Entity Type")
    public String getEntityType ()
    {
        return entityType;
    }

    public void setEntityType (final String hpEntityType)
    {
        entityType = hpEntityType;
    }

    // The entries are serialized inline as local resources named propertyMapping, so each
    // PropertyMapping is nested in this resource instead of being linked by URI.
    @OslcDescription ("The Property Mappings")
    @OslcOccurs (Occurs.ZeroOrMany)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#propertyMapping")
    @OslcRange ("https://jazz.net/ns/hpqm#PropertyMapping")
    @OslcTitle ("Property Mappings")
    @OslcValueType (ValueType.LocalResource)
    @OslcRepresentation (Representation.Inline)
    @OslcName ("propertyMapping")
    public List <PropertyMapping> getPropertyMappings ()
    {
        // Returns the live field, not a copy, so items that callers add or remove change this
        // mapping directly.
        if (propertyMappings == null)
            propertyMappings = new ArrayList <PropertyMapping> ();
        return propertyMappings;
    }

    // Stores the caller's list reference as it is, so later changes to that list show up here.
    public void setPropertyMappings (final List <PropertyMapping> propertyMappings)
    {
        this.propertyMappings = propertyMappings;
    }

    // Returns the first entry whose propertyType equals the given URI, or null if none does. A
    // malformed string throws URISyntaxException before any scan. For example, with entries typed
    // A, B and B, a lookup of B returns the second entry.
    public PropertyMapping getPropertyMapping (final String propertyURI) throws URISyntaxException
    {
        PropertyMapping ret = null;

        final URI uri = new URI (propertyURI);

        final List <PropertyMapping> mappings = getPropertyMappings ();

        for (final PropertyMapping mapping : mappings)
        {
            final URI mappingURI = mapping.getPropertyType ();
            // Calling equals on the parsed URI means an entry with a null propertyType never
            // matches and raises no exception.
            if (uri.equals (mappingURI))
            {
                ret = mapping;
                // Stops at the first hit, so among duplicate property types the earlier entry
                // always wins.
                break;
            }
        }

        return ret;
    }
}
