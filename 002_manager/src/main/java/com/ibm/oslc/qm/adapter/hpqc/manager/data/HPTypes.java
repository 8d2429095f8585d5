package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents the type elements from types result class.
 */
@XmlType(name = "types")
@XmlAccessorType(XmlAccessType.NONE)
public class HPTypes {

	public HPTypes() {
		// nothing to do here
	}

	/**
	 * Not created on access, unlike most lists here, so the getter returns null when no type
	 * element was read.
	 */
	@XmlElement(name = "type")
	private List<HPTypeDefinition> types;

	public List<HPTypeDefinition> getTypeDefinitions() {
		return types;
	}

	public void setTypes(List<HPTypeDefinition> types) {
		this.types = types;
	}

}
