/*
 * Project page model that adds four dialog descriptors, for creating and for selecting test plans
 * and test cases, to the project context it inherits. Each descriptor is stored and returned as
 * given and stays null until its setter is called; nothing here ties the four together.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Dialog;

public class ProjectViewModel extends ProjectContextViewModel
{
	private Dialog testPlanCreationDialog;
	private Dialog testPlanSelectionDialog;
	private Dialog testCaseCreationDialog;
	private Dialog testCaseSelectionDialog;

	public Dialog getTestPlanCreationDialog()
	{
		return testPlanCreationDialog;
	}
	
	public void setTestPlanCreationDialog(Dialog newDialog)
	{
		testPlanCreationDialog = newDialog;
	}
	
	public Dialog getTestPlanSelectionDialog()
	{
		return testPlanSelectionDialog;
	}
	
	public void setTestPlanSelectionDialog(Dialog newDialog)
	{
		testPlanSelectionDialog = newDialog;
	}

	public Dialog getTestCaseCreationDialog()
	{
		return testCaseCreationDialog;
	}

	public void setTestCaseCreationDialog(Dialog dialog)
	{
		this.testCaseCreationDialog = dialog;
	}
	
	public Dialog getTestCaseSelectionDialog() {
		return testCaseSelectionDialog;
	}

	public void setTestCaseSelectionDialog(Dialog dialog) {
		this.testCaseSelectionDialog = dialog;
	}
	
	
}
