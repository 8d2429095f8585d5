package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The OSLC links of a child of an entity (e.g. a test instance of a test), kept
 * in the links attachment of the parent.
 */
@XmlType(name = "children")
@XmlAccessorType(XmlAccessType.NONE)
public class HPChildLinks {

	@XmlAttribute(name = "id")
	private String id;

	@XmlAttribute(name = "type")
	private String type;

	/**
	 * Created up front, so getLinks never returns null, and changes made through the returned list
	 * change this object.
	 */
	@XmlElement(name = "link")
	private List<HPLink> links = new ArrayList<HPLink>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<HPLink> getLinks() {
		return links;
	}
}
