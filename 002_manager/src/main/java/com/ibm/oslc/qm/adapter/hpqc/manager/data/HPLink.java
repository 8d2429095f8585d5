package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An OSLC link of an entity: its type, the linked resource and its label, and
 * the URL of the ".url" attachment made for it.
 */
@XmlType(name = "link")
@XmlAccessorType(XmlAccessType.NONE)
public class HPLink {

	/**
	 * All four are attributes of the link element; any left null is left out when the link is
	 * written back to XML.
	 */
	@XmlAttribute(name = "type")
	private String type;

	@XmlAttribute(name = "resource")
	private String resource;

	@XmlAttribute(name = "label")
	private String label;

	@XmlAttribute(name = "urlAttachment")
	private String urlAttachment;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrlAttachment() {
		return urlAttachment;
	}

	public void setUrlAttachment(String urlAttachment) {
		this.urlAttachment = urlAttachment;
	}
}
