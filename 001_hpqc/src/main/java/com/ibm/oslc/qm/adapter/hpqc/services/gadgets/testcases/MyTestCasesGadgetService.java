/*
 * Publishes the test case gadget at JAX-RS path /gadgets/myTestCases, with its hidden filter
 * preference defaulting to myTestCases and a localized title.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets.testcases;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;

import javax.ws.rs.Path;

@Path("/gadgets/myTestCases")
public class MyTestCasesGadgetService extends BaseTestCaseGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.MyTestCases.Title");
	}

	@Override
	protected HPQCManager.TestCasePredefinedFilter getPredefinedFilter() {
		return HPQCManager.TestCasePredefinedFilter.myTestCases;
	}

}
