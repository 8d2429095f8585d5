/*
 * Publishes the test set gadget at JAX-RS path /gadgets/recentTestSets, with its hidden filter
 * preference defaulting to recentTestSets and a localized title.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets.testsets;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;

import javax.ws.rs.Path;

@Path("/gadgets/recentTestSets")
public class RecentTestSetsGadgetService extends BaseTestSetGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.RecentTestSets.Title");
	}

	@Override
	protected HPQCManager.TestSetPredefinedFilter getPredefinedFilter() {
		return HPQCManager.TestSetPredefinedFilter.recentTestSets;
	}

}
