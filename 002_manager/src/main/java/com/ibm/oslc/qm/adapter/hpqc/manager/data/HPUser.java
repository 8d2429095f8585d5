/*
 * Binds a user: Name and FullName come from attributes, and email and phone come from lower-case
 * child elements. Element names are case-sensitive, so an "Email" element would leave the field
 * null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A user of an HP ALM project.
 */
@XmlType(name = "User")
@XmlAccessorType(XmlAccessType.NONE)
public class HPUser {

	@XmlAttribute(name = "Name")
	private String name;

	@XmlAttribute(name = "FullName")
	private String fullName;

	@XmlElement(name = "email")
	private String email;

	@XmlElement(name = "phone")
	private String phone;

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}
