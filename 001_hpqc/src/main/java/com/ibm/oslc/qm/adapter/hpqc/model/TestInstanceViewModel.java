/*
 * Wraps one TestExecutionRecord, exposed under the name testInstance, and a cm service URI for a
 * view in a project context. The only constructor takes the record, so it is supplied at creation,
 * possibly as null.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.TestExecutionRecord;

public class TestInstanceViewModel extends ProjectContextViewModel {
    private TestExecutionRecord testInstance;
    private String cmServiceURI;

    public TestInstanceViewModel(TestExecutionRecord testInstance) {
        this.testInstance = testInstance;
    }

    public TestExecutionRecord getTestInstance() {
        return testInstance;
    }

    public void setTestInstance(TestExecutionRecord testInstance) {
        this.testInstance = testInstance;
    }

    public String getCmServiceURI() {
        return cmServiceURI;
    }

    public void setCmServiceURI(String cmServiceURI) {
        this.cmServiceURI = cmServiceURI;
    }

}
