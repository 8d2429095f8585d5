/*
 * Publishes the test case gadget at JAX-RS path /gadgets/unassignedTestCases, with its hidden
 * filter preference defaulting to unassignedTestCases and a localized title.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets.testcases;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;

import javax.ws.rs.Path;

@Path("/gadgets/unassignedTestCases")
public class UnassignedTestCasesGadgetService extends BaseTestCaseGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.UnassignedTestCases.Title");
	}

	@Override
	protected HPQCManager.TestCasePredefinedFilter getPredefinedFilter() {
		return HPQCManager.TestCasePredefinedFilter.unassignedTestCases;
	}

}
