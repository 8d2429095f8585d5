/*
 * Fills in the per-gadget title, icon, JSP path and preferences for /gadgets/suspectTestCases; the
 * base class builds and serves the gadget from them.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.util.List;

import javax.ws.rs.Path;

@Path("/gadgets/suspectTestCases")
public class SuspectTestCasesGadgetService extends BaseGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.SuspectTestCases.Title");
	}

	@Override
	protected String getIconPath() {
		return "theme/hpqc-icons/test-case_obj.gif";
	}

	@Override
	protected String getGadgetJspPath() {
		return "/gadgets/suspectTestCases/gadget.jsp";
	}

	/**
	 * The order is domain, project, pageSize, then a hidden, optional testPlan preference with a
	 * localized name and no default.
	 */
	@Override
	protected void addUserPrefs(List<UserPref> userPrefs) {
		addDomainAndProjectUserPref(userPrefs);

		addPageSizeUserPref(userPrefs);

		UserPref testPlan = new UserPref();
		testPlan.setName("testPlan");
		testPlan.setDisplayName(Messages
				.getString("OpenSocial.Catalog.Gadget.TestCases.TestPlanID"));
		testPlan.setRequired("false");
		testPlan.setDatatype("hidden");
		userPrefs.add(testPlan);
	}
}
