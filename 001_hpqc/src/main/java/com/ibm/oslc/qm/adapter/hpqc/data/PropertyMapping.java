/*
 * Holds one row of a Mapping. It links an OSLC property URI (propertyType) to an HPQC field type
 * and adds a title, a flag for showing the field in the creation dialog, and a default value. It
 * does not extend QMResource, so it has no about URI of its own and is serialized inline inside
 * its Mapping. Mapping.getPropertyMapping finds rows by comparing propertyType.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcOccurs;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.Occurs;

@OslcNamespace ("https://jazz.net/ns/hpqm#")
@OslcResourceShape (title = "Property Mapping", describes = "https://jazz.net/ns/hpqm#PropertyMapping")
public class PropertyMapping implements IQmConstants
{
    private String   title;

    // This is the key that Mapping.getPropertyMapping compares with URI.equals. If it is left
    // null, the row cannot be found through that lookup.
    private URI      propertyType;

    private String   fieldType;

    // Uses the Boolean wrapper, so "not set" (null) stays distinct from false. Code that unboxes
    // it must handle null first.
    private Boolean  displayForCreate;

    // Held as a String whatever the HPQC field type is, so any conversion is left to the caller.
    private String   defaultValue;

    @OslcDescription ("TODO Add Description")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("http://purl.org/dc/terms/title")
    @OslcTitle ("title")
    @OslcName ("title")
    public String getTitle ()
    {
        return title;
    }

    public void setTitle (final String title)
    {
        this.title = title;
    }

    @OslcDescription ("The OSLC Property Type")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#propertyType")
    @OslcTitle ("OSLC Property Type")
    @OslcName ("propertyType")
    public URI getPropertyType ()
    {
        return propertyType;
    }

    public void setPropertyType (final URI oslcPropertyType)
    {
        propertyType = oslcPropertyType;
    }

    @OslcDescription ("The HPQC Field Type")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#fieldType")
    @OslcTitle ("HPQC Field Type")
    @OslcName("fieldType")
    public String getFieldType ()
    {
        return fieldType;
    }

    public void setFieldType (final String hpFieldType)
    {
        fieldType = hpFieldType;
    }

    @OslcDescription ("Display the field on the OSLC creation dialog")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#displayForCreate")
    @OslcTitle ("Display for Create")
    @OslcName("displayForCreate")
    public Boolean getDisplayForCreate ()
    {
        return displayForCreate;
    }

    public void setDisplayForCreate (final Boolean displayForCreate)
    {
        this.displayForCreate = displayForCreate;
    }

    // Serialized under the short name "default", not "defaultValue".
    @OslcDescription ("Default value on create")
    @OslcOccurs (Occurs.ExactlyOne)
    @OslcPropertyDefinition ("https://jazz.net/ns/hpqm#default")
    @OslcTitle ("Default value on create")
    @OslcName("default")
    public String getDefaultValue ()
    {
        return defaultValue;
    }

    public void setDefaultValue (final String defaultValue)
    {
        this.defaultValue = defaultValue;
    }
}
