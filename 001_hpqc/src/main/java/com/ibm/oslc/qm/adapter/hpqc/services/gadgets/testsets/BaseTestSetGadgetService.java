/*
 * Supplies the test-set-specific parts of a BaseGadgetService: an icon, one shared JSP page, and
 * user preferences for domain and project, page size and a hidden filter name. Each concrete
 * subclass adds only a title and the predefined test set filter it returns.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets.testsets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;
import com.ibm.oslc.qm.adapter.hpqc.services.gadgets.BaseGadgetService;

import java.util.List;

public abstract class BaseTestSetGadgetService extends BaseGadgetService {

	protected abstract HPQCManager.TestSetPredefinedFilter getPredefinedFilter();

	@Override
	protected String getIconPath() {
		return "theme/testSet_16.gif";
	}

	@Override
	protected String getGadgetJspPath() {
		return "/gadgets/baseTestSets/gadget.jsp";
	}

	@Override
	protected void addUserPrefs(List<UserPref> userPrefs) {
		addDomainAndProjectUserPref(userPrefs);
		addPageSizeUserPref(userPrefs);

		UserPref predefinedFilterName = new UserPref();
		predefinedFilterName.setName("predefinedFilterName");
		predefinedFilterName.setDisplayName("predefinedFilterName");
		predefinedFilterName.setRequired("false");
		predefinedFilterName.setDatatype("hidden");
		// The enum's toString() becomes the hidden preference's default, which is the value that
		// tells apart the gadgets that share this JSP.
		predefinedFilterName.setDefaultValue(getPredefinedFilter().toString());
		userPrefs.add(predefinedFilterName);
	}

}
