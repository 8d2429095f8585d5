/*
 * Carries a test plan, its parent plan, its requirement collections and the rm service URI to a
 * project-level view.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;

import java.util.ArrayList;
import java.util.List;

public class TestPlanViewModel extends ProjectViewModel {
    private TestPlan testPlan;
    private TestPlan parent;
    private List<RequirementCollection> requirementCollections;
    private String rmServiceURI;

    public TestPlanViewModel(TestPlan testPlan) {
        this.testPlan = testPlan;
    }

    public TestPlanViewModel() {
    }

    public TestPlan getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlan testPlan) {
        this.testPlan = testPlan;
    }

    public TestPlan getParent() {
        return parent;
    }

    public void setParent(TestPlan parent) {
        this.parent = parent;
    }
    
    /**
     * Creates the list on the first call and returns that same live instance afterwards, so
     * callers add collections through it and never get null.
     */
    public List<RequirementCollection> getRequirementCollections() {
        if (requirementCollections == null) {
            requirementCollections = new ArrayList<RequirementCollection>();
        }
        
        return requirementCollections;
    }

    public String getRmServiceURI() {
        return rmServiceURI;
    }

    public void setRmServiceURI(String rmServiceURI) {
        this.rmServiceURI = rmServiceURI;
    }
    
    /**
     * Read from the JVM system property on every call rather than stored. Boolean.getBoolean
     * returns true only when that property exists and equals "true" ignoring case, so the default
     * is false.
     */
    public boolean isSkipUpdateOverwriteConfirm() {
        return Boolean.getBoolean("com.ibm.oslc.qm.adapter.hpqc.skipUpdateOverwriteConfirm");
    }
}
