/*
 * Exposes a list of test plans to a view in a project context.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;

import java.util.ArrayList;
import java.util.List;

/** Provides data for JSPs using
 * 'it' context variable.
 *
 */
public class TestPlansViewModel extends ProjectContextViewModel {
	
	private List<TestPlan> testPlans;

	public TestPlansViewModel(List<TestPlan> testPlans) {
		this.testPlans = testPlans;
	}
	
	public TestPlansViewModel() {
	}

	/**
	 * Replaces a null list, from the no-argument constructor or a null argument, with an empty one
	 * so the view never sees null.
	 */
	public List<TestPlan> getTestPlans() {
		if (testPlans == null) {
			testPlans = new ArrayList<TestPlan>();
		}
		return testPlans;
	}
}
