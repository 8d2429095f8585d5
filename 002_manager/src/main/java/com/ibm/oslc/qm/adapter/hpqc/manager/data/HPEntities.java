/*
 * Root Entities element holding the TotalResults count reported in the XML and the Entity
 * children. addEntities merges another page into this one.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Entities")
@XmlAccessorType(XmlAccessType.NONE)
public class HPEntities {
	
	@XmlAttribute(name="TotalResults")
	private int totalResults;
	
	@XmlElement(name="Entity")
	private List<HPEntity> entities;
	
	public int getTotalResults() {
		return totalResults;
	}
	
	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}
	
	public List<HPEntity> getEntities() { 
		if (entities == null)
			entities = new ArrayList<HPEntity>();
		
		return entities; 
	}

	/**
	 * Counts the entities actually held, which can differ from totalResults. A null list counts as
	 * 0.
	 */
	public int getTotalEntities() {
		if ( this.entities != null )
			return entities.size();
		return 0;
	}

	/**
	 * Unlike HPAudits.addAudits, this leaves totalResults untouched. After merging, only
	 * getTotalEntities reflects the combined size.
	 */
	public void addEntities( HPEntities toAdd ) {
		if ( this.entities == null )
			this.entities = new ArrayList<HPEntity>();
		this.entities.addAll( toAdd.getEntities() );
	}
}
