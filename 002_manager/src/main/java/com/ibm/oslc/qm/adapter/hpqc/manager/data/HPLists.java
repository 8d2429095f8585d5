/*
 * Binds a Lists root as a list of HPList. The getter supplies an empty list in place of null, and
 * setLists replaces the whole list.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Lists")
@XmlAccessorType(XmlAccessType.NONE)
public class HPLists {

	@XmlElement(name = "List")
	private List<HPList> lists;

	public List<HPList> getLists() {
		if (lists == null) {
			lists = new ArrayList<HPList>();
		}
		return lists;
	}
	
	/**
	 * Setting null here lasts only until the next getLists call, which puts in a fresh empty list.
	 */
	public void setLists(List<HPList> lists) {
	    this.lists = lists;
	}


}
