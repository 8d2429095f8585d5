/*
 * Binds a Fields element as a list of HPField, with lookup of a field by its Name attribute.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Fields")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFields {

	@XmlElement(name = "Field")
	private List<HPField> fields;

	public List<HPField> getFields() {
		if (fields == null) {
			fields = new ArrayList<HPField>();
		}
		return fields;
	}

	/**
	 * Linear scan that returns the first field whose name equals the argument, or null if none
	 * does. Name is compared only inside the loop, so an empty list returns null for any argument.
	 */
	public HPField getFieldByName(String name) {
		HPField ret = null;
		for (HPField f : getFields()) {
			if (name.equals(f.getName())) {
				ret = f;
				break;
			}
		}
		return ret;
	}

}
