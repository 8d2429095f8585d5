package com.ibm.oslc.qm.adapter.hpqc.model.cm;

import com.ibm.oslc.qm.adapter.hpqc.data.ChangeRequest;
import com.ibm.oslc.qm.adapter.hpqc.model.ProjectContextViewModel;

/**
 * View model of the defect page and its preview: the defect, its cleaned developer comments and the CM service URI.
 */
public class DefectViewModel extends ProjectContextViewModel
{
	private ChangeRequest changeRequest;
	/**
	 * Held apart from the change request as one string; the caller passes comments already
	 * cleaned, and nothing here cleans them.
	 */
	private String comments;
	/**
	 * Null until setCmServiceURI is called.
	 */
	private String cmServiceURI;

	public ChangeRequest getChangeRequest()
	{
		return changeRequest;
	}

	public void setChangeRequest(ChangeRequest changeRequest)
	{
		this.changeRequest = changeRequest;
	}

	public String getComments()
	{
		return comments;
	}

	public void setComments(String comments)
	{
		this.comments = comments;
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
