/*
 * Read-only binding of a Filter element: the KeepHierarchical and Entity attributes plus optional
 * Where and Sort children, which HPWhere and HPSort turn into query strings. With no setters,
 * these values come only from unmarshalling.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Filter")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFilter {

	/**
	 * A missing attribute leaves the primitive default, false.
	 */
	@XmlAttribute(name = "KeepHierarchical")
	private boolean keepHierarchical;

	@XmlAttribute(name = "Entity")
	private String entity;

	/**
	 * Stays null when the XML has no Where element, so callers must check before asking it for
	 * query parameters.
	 */
	@XmlElement(name = "Where")
	private HPWhere where;

	@XmlElement(name = "Sort")
	private HPSort sort;

	public boolean getKeepHierarchical() {
		return keepHierarchical;
	}

	public String getEntity() {
		return entity;
	}

	public HPWhere getWhere() {
		return where;
	}

	public HPSort getSort() {
		return sort;
	}

}
