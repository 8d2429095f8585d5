/*
 * Project-context page model for one run step, which may be passed to the constructor or set
 * afterwards.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.RunStep;

public class RunStepViewModel extends ProjectContextViewModel
{
	private RunStep runStep;

	public RunStepViewModel(RunStep runStep)
	{
		this.runStep = runStep;
	}
	
	public RunStepViewModel()
	{
	}

	public RunStep getRunStep()
	{
		return runStep;
	}

	public void setRunStep(RunStep runStep)
	{
		this.runStep = runStep;
	}
	
}
