/*
 * A read-only JAXB binding of a Favorite element: Id and Name as text and the nested Filter
 * element as an HPFilter. There are no setters, so values come only from unmarshalling, and an
 * absent element leaves its getter returning null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A favorite (saved filter) of an HP ALM project.
 */
@XmlRootElement(name = "Favorite")
@XmlAccessorType(XmlAccessType.NONE)
public class HPFavorite {

	@XmlElement(name = "Id")
	private String id;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Filter")
	private HPFilter filter;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public HPFilter getFilter() {
		return filter;
	}
}
