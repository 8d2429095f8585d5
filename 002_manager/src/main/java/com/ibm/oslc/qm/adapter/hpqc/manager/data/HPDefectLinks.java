/*
 * Root element of a defect-links document, holding its defect-link children in a list that starts
 * empty. A document with no links therefore yields an empty list, not null. setDefectLinks
 * replaces the list object itself.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="defect-links")
@XmlAccessorType(XmlAccessType.NONE)
public class HPDefectLinks {
	@XmlElement(name="defect-link")
	private List<HPDefectLink> links;
	
	public HPDefectLinks() {
		links = new ArrayList<HPDefectLink>();
	}
	
	public List<HPDefectLink> getDefectLinks() { return links; }
	public void setDefectLinks( List<HPDefectLink> links ) { this.links = links; }
}
