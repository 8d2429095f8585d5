/*
 * Configures the gadget at /gadgets/recentRuns with its title, icon, JSP view and preferences,
 * which the base class serves.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.util.List;

import javax.ws.rs.Path;

@Path("/gadgets/recentRuns")
public class RecentRunsGadgetService extends BaseGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.RecentRuns.Title");
	}

	@Override
	protected String getIconPath() {
		return "theme/hpqc-icons/test-result_obj.gif";
	}

	@Override
	protected String getGadgetJspPath() {
		return "/gadgets/recentRuns/gadget.jsp";
	}

	/**
	 * Only the shared preferences are used here, in the order domain, project, pageSize.
	 */
	@Override
	protected void addUserPrefs(List<UserPref> userPrefs) {

		addDomainAndProjectUserPref(userPrefs);

		addPageSizeUserPref(userPrefs);
	}
}
