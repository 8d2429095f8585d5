/*
 * Holds the list of field definitions read from a Fields element. The list stays null until JAXB
 * or setFields supplies it.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Fields")
@XmlAccessorType(XmlAccessType.NONE)
public class HPCustomization {

	@XmlElement(name = "Field")
	private List<HPFieldDefinition> fields;
	
	public List<HPFieldDefinition> getFields() { return fields;	}
	public void setFields( List<HPFieldDefinition> fields ) { this.fields = fields; }
}
