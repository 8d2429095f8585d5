package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A requirement type (its id and name) from the requirement types customization.
 */
@XmlType(name = "type")
@XmlAccessorType(XmlAccessType.NONE)
public class HPTypeDefinition {

	/**
	 * The attribute names are lower-case id and name and must match the XML exactly.
	 */
	@XmlAttribute(name = "id")
	private String id;

	@XmlAttribute(name = "name")
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
