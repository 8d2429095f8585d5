/*
 * Binds a list of allowed values with its Id and its Items element.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list (of allowed field values) of an HP ALM entity type.
 */
@XmlType(name = "List")
@XmlAccessorType(XmlAccessType.NONE)
public class HPList {

	@XmlElement(name = "Id")
	private String id;

	@XmlElement(name = "Items")
	private HPItems itemsCollection;

	public String getId() {
		return id;
	}

	/**
	 * If the Items element was absent, an empty HPItems is made on the first call and kept in the
	 * field, so callers never receive null.
	 */
	public HPItems getItemsCollection() {
		if (itemsCollection == null) {
			itemsCollection = new HPItems();
		}
		return itemsCollection;
	}
}
