/*
 * JAXB-bound element that describes one preference. It has string attributes, required and
 * datatype among them, and a nested list of EnumValue options; every attribute is set through a
 * setter and marshalled from its private field.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserPref
{
	@XmlAttribute(name="name")
	private String name;
	@XmlAttribute(name="display_name")
	private String displayName;
	@XmlAttribute(name="required")
	private String required;
	@XmlAttribute(name="datatype")
	private String datatype;
	@XmlAttribute(name="default_value")
	private String defaultValue;

	/**
	 * Starts empty, so callers add options directly to the list that getEnumValues returns; with
	 * no options, no EnumValue element is written.
	 */
	@XmlElement(name="EnumValue")
	private List<EnumValue> enumValues = new ArrayList<EnumValue>();

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public void setRequired(String required)
	{
		this.required = required;
	}

	public void setDatatype(String datatype)
	{
		this.datatype = datatype;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public List<EnumValue> getEnumValues()
	{
		return enumValues;
	}
}
