/*
 * Exposes a list of test sets to a view in a project context.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;

import java.util.ArrayList;
import java.util.List;

public class TestSetsViewModel extends ProjectContextViewModel {
	
	private List<TestSet> testSets;
	
	public TestSetsViewModel(List<TestSet> testSets) {
		this.testSets = testSets;
	}
	
	public TestSetsViewModel() {
		
	}
	
	/**
	 * Turns a null list into an empty one that is kept, so callers can iterate or add without null
	 * checks.
	 */
	public List<TestSet> getTestSets() {
		
		if (testSets == null) {
			testSets = new ArrayList<TestSet>();
		}
		return testSets;
	}
}
