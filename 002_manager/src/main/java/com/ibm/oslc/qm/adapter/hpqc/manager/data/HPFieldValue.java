/*
 * Holds a field value as the element's text content, plus its ReferenceValue attribute; JAXB uses
 * the no-argument constructor to create instances. For example, <Value ReferenceValue="Cycle
 * 1">1001</Value> gives value "1001" and reference value "Cycle 1", and an empty <Value/> gives ""
 * rather than null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The value of an entity field, with the display value of the entity it refers to.
 */
@XmlType(name = "Value")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFieldValue {

	@XmlValue
	private String value;

	@XmlAttribute(name = "ReferenceValue")
	private String referenceValue;

	public HPFieldValue() {
	}

	public HPFieldValue(String value, String referenceValue) {
		this.value = value;
		this.referenceValue = referenceValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getReferenceValue() {
		return referenceValue;
	}

	public void setReferenceValue(String referenceValue) {
		this.referenceValue = referenceValue;
	}
}
