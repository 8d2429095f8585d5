/*
 * Dialog model carrying only the URI of a test plan, stored and returned as set.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class RequirementCollectionDialogModel extends ViewModelBase
{
	private String testPlanURI;

	public String getTestPlanURI()
	{
		return testPlanURI;
	}

	public void setTestPlanURI(String testPlanURI)
	{
		this.testPlanURI = testPlanURI;
	}
}
