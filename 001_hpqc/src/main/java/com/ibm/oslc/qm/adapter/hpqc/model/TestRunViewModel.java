/*
 * Carries one TestResult, exposed under the name testRun, and a cm service URI to a view in a
 * project context.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.TestResult;

public class TestRunViewModel extends ProjectContextViewModel {
    
    private TestResult testRun;
    private String cmServiceURI;
	
	/**
	 * Leaves the test run null until setTestRun is called.
	 */
	public TestRunViewModel() {
		
	}
	
	public TestRunViewModel(TestResult testRun) {
		this.testRun = testRun;
	}
	
	public TestResult getTestRun() {
		return testRun;
	}
	
	public void setTestRun(TestResult testRun) {
		this.testRun = testRun;
	}

    public String getCmServiceURI() {
        return cmServiceURI;
    }

    public void setCmServiceURI(String cmServiceURI) {
        this.cmServiceURI = cmServiceURI;
    }
}
