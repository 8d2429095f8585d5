/*
 * Holds a single TestSet for a view in a project context. The no-argument constructor leaves it
 * null until it is set.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.TestSet;

public class TestSetViewModel extends ProjectContextViewModel {
	private TestSet testSet;
	public TestSetViewModel(TestSet testSet) {
		this.testSet = testSet;
	}
	
	public TestSetViewModel() {
		
	}
	
	public TestSet getTestSet() {
		return testSet;
	}
	
	public void setTestSet(TestSet testSet) {
		this.testSet = testSet;
	}
}
