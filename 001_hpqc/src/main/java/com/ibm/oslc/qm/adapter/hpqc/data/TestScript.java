/*
 * QMResourceOld subtype adding nothing beyond the inherited no-argument constructor.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

public class TestScript extends QMResourceOld {

	public TestScript() {
		super();
	}

}
