/*
 * A JAXB binding of one filter field, read from its Name, Value and Direction attributes. With
 * access type NONE only these annotated fields are bound, and the getter for any absent attribute
 * returns null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A field of the where or sort element of a favorite filter.
 */
@XmlType(name = "FilterField")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFavoriteFilterField {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "Value")
	private String value;

	@XmlAttribute(name = "Direction")
	private String direction;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDirection() {
		return direction;
	}
}
