/*
 * JAXB-bound pair of value and display_value attributes, one option in a UserPref's EnumValue
 * list; FIELD access binds the private fields, which only the setters fill.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class EnumValue
{
	@XmlAttribute(name="value")
	private String value;
	@XmlAttribute(name="display_value")
	private String displayName;

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
