/*
 * Root Domains element that lists HPDomain children and supports lookup by name and appending.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Domains")
@XmlAccessorType(XmlAccessType.NONE)
public class HPDomains
{
	@XmlElement(name="Domain")
	private List<HPDomain> domains;
	
	public HPDomains() {
		domains = new ArrayList<HPDomain>();
	}

	/**
	 * Recreates the list if JAXB left it null, so callers always get a list object.
	 */
	public List<HPDomain> getDomains()
	{
	    if (domains == null)
	        domains = new ArrayList<HPDomain>();
	    
		return domains;
	}
	
	/**
	 * Returns the first domain whose name equals domainName, or null. It reads the field directly
	 * rather than through getDomains.
	 */
	public HPDomain getDomain(String domainName)
	{
		for (HPDomain domain : domains)
		{
			if (domain.getName().equals(domainName))
				return domain;
		}
		
		return null;
	}
	
	public void addDomain(HPDomain domain)
	{
	    domains.add(domain);
	}

}
