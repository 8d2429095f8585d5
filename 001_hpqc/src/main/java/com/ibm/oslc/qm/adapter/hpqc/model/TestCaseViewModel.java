/*
 * Carries one test case resource to a view, together with its test plan, a requirement selection
 * dialog and the rm and cm service URIs, on top of the project context inherited from
 * ProjectContextViewModel. Every field is a plain property with no checks, so any of them may
 * still be null when the view reads it.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.QMResource;
import com.ibm.oslc.qm.adapter.hpqc.data.TestPlan;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Dialog;

public class TestCaseViewModel extends ProjectContextViewModel {

    private QMResource testCase;
    private Dialog requirementSelectionDialog;
    private TestPlan testPlan;
    private String rmServiceURI;
    private String cmServiceURI;

    /**
     * The no-argument form leaves the test case null until setTestCase is called.
     */
    public TestCaseViewModel() {
    }

    public TestCaseViewModel(QMResource testCase) {
        this.testCase = testCase;
    }

    public QMResource getTestCase() {
        return testCase;
    }

    public void setTestCase(QMResource testCase) {
        this.testCase = testCase;
    }

    public Dialog getRequirementSelectionDialog() {
        return requirementSelectionDialog;
    }

    public void setRequirementSelectionDialog(Dialog requirementSelectionDialog) {
        this.requirementSelectionDialog = requirementSelectionDialog;
    }

    public TestPlan getTestPlan() {
        return testPlan;
    }

    public void setTestPlan(TestPlan testPlan) {
        this.testPlan = testPlan;
    }

    public String getRmServiceURI() {
        return rmServiceURI;
    }

    public void setRmServiceURI(String rmServiceURI) {
        this.rmServiceURI = rmServiceURI;
    }

    public String getCmServiceURI() {
        return cmServiceURI;
    }

    public void setCmServiceURI(String cmServiceURI) {
        this.cmServiceURI = cmServiceURI;
    }
}
