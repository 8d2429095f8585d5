/*
 * Dialog model carrying a test case URI, the URL of the dialog to open and the project base URL;
 * each value is stored and returned unchanged and is null until set.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class RequirementDialogModel extends ViewModelBase
{
	private String testCaseURI;
	private String dialogURL;
	private String projectBaseUrl;

	public String getTestCaseURI()
	{
		return testCaseURI;
	}

	public void setTestCaseURI(String testCaseURI)
	{
		this.testCaseURI = testCaseURI;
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
