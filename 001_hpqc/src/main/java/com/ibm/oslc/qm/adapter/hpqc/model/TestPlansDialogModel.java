/*
 * Adds nothing to ViewModelBase and uses only its shared state.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class TestPlansDialogModel extends ViewModelBase {
    
    public TestPlansDialogModel() {}
}
