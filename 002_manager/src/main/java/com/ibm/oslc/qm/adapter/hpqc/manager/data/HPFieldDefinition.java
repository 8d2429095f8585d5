/*
 * Binds a field definition. Name, Label and PhysicalName come from XML attributes, while Type,
 * List-Id, Required and Verify come from child elements, so moving a value between attribute and
 * element needs a change here. Every value stays a string, so Required and Verify are not parsed
 * into booleans, and an absent one is null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The definition of a field of an HP ALM entity type, from the entity's fields
 * customization.
 */
@XmlType(name = "FieldDefinition")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFieldDefinition {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "Label")
	private String label;

	@XmlAttribute(name = "PhysicalName")
	private String physicalName;

	@XmlElement(name = "Type")
	private String type;

	@XmlElement(name = "List-Id")
	private String listID;

	@XmlElement(name = "Required")
	private String required;

	@XmlElement(name = "Verify")
	private String verify;

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public String getType() {
		return type;
	}

	public String getListID() {
		return listID;
	}

	public String getRequired() {
		return required;
	}

	public String getVerify() {
		return verify;
	}
}
