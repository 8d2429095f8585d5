/*
 * Abstract base for exported artifacts: each holds an ordered list of name/value properties that
 * JAXB writes as child elements of a result element. Subclasses fill the list, and setProperty
 * either updates the first property with that name or appends a new one.
 */
package com.ibm.oslc.qm.adapter.hpqc.ds;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a generic artifact
 */
@XmlRootElement(name="result", namespace=DSConstants.DS_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
public abstract class Artifact
{

	/**
	 * With lax set, JAXB marshals each ArtifactProperty through its own mapping instead of
	 * requiring raw DOM elements.
	 */
	@XmlAnyElement(lax=true)
	protected List<ArtifactProperty> properties = new ArrayList<ArtifactProperty>();

	/**
	 * @return the properties
	 */
	public List<ArtifactProperty> getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(List<ArtifactProperty> properties) {
		this.properties = properties;
	}
	
	public void addProperty(ArtifactProperty property)
	{
		properties.add(property);
	}
	
	public ArtifactProperty getProperty(String name)
	{
		for(ArtifactProperty prop: properties)
		{
			// The search is linear and returns the first match, so a later entry with the same
			// name is never found here. A property whose name is null throws NullPointerException.
			if(prop.getName().equals(name))
			{
				return prop;
			}
		}
		return null;
	}
	
	public void setProperty(String name, String value)
	{
		ArtifactProperty prop = getProperty(name);
		
		if(prop == null)
		{
			prop = new ArtifactProperty(name, value);
			properties.add(prop);
		}
		else
		{
			prop.setValue(value);
		}
	}
}
