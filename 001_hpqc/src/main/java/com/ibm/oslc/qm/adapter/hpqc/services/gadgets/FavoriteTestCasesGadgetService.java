/*
 * Defines the gadget at /gadgets/favoriteTestCases by returning its title, icon, JSP and
 * preferences, which the base class turns into the gadget XML and the rendered content.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.util.List;

import javax.ws.rs.Path;

@Path("/gadgets/favoriteTestCases")
public class FavoriteTestCasesGadgetService extends BaseGadgetService {

	/**
	 * The localized title also serves as the default of the hidden baseTitleValue preference.
	 */
	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestCases.Title");
	}

	@Override
	protected String getIconPath() {
		return "theme/hpqc-icons/test-case_obj.gif";
	}

	@Override
	protected String getGadgetJspPath() {
		return "/gadgets/favoriteTestCases/gadget.jsp";
	}

	/**
	 * The resulting order is domain, project, FavoriteName (hidden, optional, no default value),
	 * then the page-size enum with its four choices.
	 */
	@Override
	protected void addUserPrefs(List<UserPref> userPrefs) {

		addDomainAndProjectUserPref(userPrefs);

		UserPref favoritePref = new UserPref();
		favoritePref.setName("FavoriteName");
		favoritePref
				.setDisplayName(Messages
						.getString("OpenSocial.Catalog.Gadget.UserPrefs.FavoriteName"));
		favoritePref.setRequired("false");
		favoritePref.setDatatype("hidden");
		userPrefs.add(favoritePref);

		addPageSizeUserPref(userPrefs);
	}
}
