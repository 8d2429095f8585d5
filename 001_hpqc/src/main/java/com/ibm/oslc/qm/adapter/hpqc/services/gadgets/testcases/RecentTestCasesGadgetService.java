/*
 * Publishes the test case gadget at JAX-RS path /gadgets/recentTestCases, with its hidden filter
 * preference defaulting to recentTestCases and a localized title.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets.testcases;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;

import javax.ws.rs.Path;

@Path("/gadgets/recentTestCases")
public class RecentTestCasesGadgetService extends BaseTestCaseGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.RecentTestCases.Title");
	}

	@Override
	protected HPQCManager.TestCasePredefinedFilter getPredefinedFilter() {
		return HPQCManager.TestCasePredefinedFilter.recentTestCases;
	}

}
