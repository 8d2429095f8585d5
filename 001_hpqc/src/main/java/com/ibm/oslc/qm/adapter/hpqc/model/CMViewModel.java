/*
 * Holds what a page needs to open a dialog for a test case, test instance or test run: the three
 * identifiers, the dialog URL and the project base URL. Each value is stored and returned exactly
 * as set and is null until its setter runs.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class CMViewModel extends ViewModelBase
{
	private String testCaseID;
	private String testInstanceID;
	private String testRunID;
	private String dialogURL;
	private String projectBaseUrl;
	
	public String getTestCaseID()
	{
		return testCaseID;
	}
	
	public void setTestCaseID(String testCaseID)
	{
		this.testCaseID = testCaseID;
	}
	
	public String getTestInstanceID()
	{
		return testInstanceID;
	}
	
	public void setTestInstanceID(String testInstanceID)
	{
		this.testInstanceID = testInstanceID;
	}
	
	public String getTestRunID()
	{
		return testRunID;
	}
	
	public void setTestRunID(String testRunID)
	{
		this.testRunID = testRunID;
	}
	
	public String getDialogURL()
	{
		return dialogURL;
	}
	
	public void setDialogURL(String url)
	{
		dialogURL = url;
	}
	
	public String getProjectBaseUrl()
	{
		return projectBaseUrl;
	}

	public void setProjectBaseUrl(String projectBaseUrl)
	{
		this.projectBaseUrl = projectBaseUrl;
	}
}
