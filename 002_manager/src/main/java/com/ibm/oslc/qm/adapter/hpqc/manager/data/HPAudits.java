/*
 * Collects the audit records unmarshalled from an Audits element together with its TotalResults
 * count. addAudits merges several such pages into one.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Audits")
@XmlAccessorType(XmlAccessType.NONE)
public class HPAudits {
	
	@XmlAttribute(name = "TotalResults")
    private int totalResults;

	@XmlElement(name = "Audit")
	private List<HPAudit> audits;	

	public HPAudits()
	{
		this.audits = new ArrayList<HPAudit>();
	}

	public List<HPAudit> getAudits() {
		return audits;
	}		
	
	public int getTotalResults() {
		return totalResults;
	}

	/**
	 * A linear search by Id that returns the first match or null. Each stored audit needs a
	 * non-null id, since equals is called on it.
	 */
	public HPAudit getAudit(String auditId)
	{
		for (HPAudit audit : this.audits)
		{
			if (audit.getId().equals(auditId))
				return audit;
		}
		
		return null;
	}
	
	/**
	 * Appends another page's audits and sums the totals, so 50 plus 30 gives 80. Duplicates are
	 * not checked for.
	 */
	public void addAudits(HPAudits addAudits)
	{
		this.audits.addAll(addAudits.getAudits());
		this.totalResults += addAudits.getTotalResults();
	}

}
