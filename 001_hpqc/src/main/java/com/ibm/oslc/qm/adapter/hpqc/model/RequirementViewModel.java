/*
 * Page model for one requirement within a project page, holding the requirement, its parent
 * collection and RM and CM service URIs. The requirement can be passed to the constructor or set
 * later. The no-argument constructor leaves every field null, and nothing here checks that the
 * parent actually contains the requirement.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;

public class RequirementViewModel extends ProjectViewModel
{
	private Requirement requirement;
	private RequirementCollection parent;
	private String rmServiceURI;
	private String cmServiceURI;

	public RequirementViewModel(Requirement req)
	{
		this.requirement = req; 
	}
	
	public RequirementViewModel()
	{

	}


	public Requirement getRequirement()
	{
		return requirement;
	}

	public void setRequirement(Requirement req)
	{
		this.requirement = req;
	}


	public RequirementCollection getParent()
	{
		return parent;
	}

	public void setParent(RequirementCollection parent)
	{
		this.parent = parent;
	}
	
	public String getRmServiceURI()
	{
		return rmServiceURI;
	}

	public void setRmServiceURI(String rmServiceURI)
	{
		this.rmServiceURI = rmServiceURI;
	}

	public String getCmServiceURI()
	{
		return cmServiceURI;
	}

	public void setCmServiceURI(String cmServiceURI)
	{
		this.cmServiceURI = cmServiceURI;
	}

}
