/*
 * Binds one Field element: its Name attribute plus a nested Value element held as an HPFieldValue,
 * which carries a plain value and a reference value. The accessors pass through to that nested
 * object, and either setter creates it on demand.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Field")
@XmlAccessorType(XmlAccessType.NONE)
public class HPField {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlElement(name = "Value")
	private HPFieldValue value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return (value == null) ? null : value.getValue();
	}

    /**
     * With no Value element yet, builds one whose reference value is null; otherwise changes only
     * the plain value and keeps any reference value already set.
     */
    public void setValue(String v) {
        if (value == null) {
            value = new HPFieldValue(v, null);
        } else {
            value.setValue(v);
        }
    }

	public String getReferenceValue() {
		return (value == null) ? null : value.getReferenceValue();
	}

    /**
     * Mirrors setValue: a newly built HPFieldValue gets a null plain value.
     */
    public void setReferenceValue(String v) {
        if (value == null) {
            value = new HPFieldValue(null, v);
        } else {
            value.setReferenceValue(v);
        }
    }

	@Override
	public String toString() {
		// A field named status with value Open prints "status: Open"; with no Value element it
		// prints "status: null".
		return name + ": " + (value == null ? null : value.getValue());
	}
}
