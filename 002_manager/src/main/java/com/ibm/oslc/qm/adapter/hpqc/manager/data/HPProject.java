/*
 * Binds a project element to its Name attribute only, since access type NONE binds just the
 * annotated field.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A project of an HP ALM domain.
 */
@XmlType(name = "Project")
@XmlAccessorType(XmlAccessType.NONE)
public class HPProject {

	@XmlAttribute(name = "Name")
	private String name;

	public String getName() {
		return name;
	}
}
