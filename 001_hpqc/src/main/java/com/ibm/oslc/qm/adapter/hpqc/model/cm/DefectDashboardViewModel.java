package com.ibm.oslc.qm.adapter.hpqc.model.cm;

import com.ibm.oslc.qm.adapter.hpqc.model.ProjectContextViewModel;

/**
 * View model of the defects dashboard of a project.
 */
public class DefectDashboardViewModel extends ProjectContextViewModel
{
	/**
	 * Null until setCmServiceURI is called; nothing is derived here.
	 */
	private String cmServiceURI;

	public String getCmServiceURI()
	{
		return cmServiceURI;
	}

	public void setCmServiceURI(String cmServiceURI)
	{
		this.cmServiceURI = cmServiceURI;
	}
}
