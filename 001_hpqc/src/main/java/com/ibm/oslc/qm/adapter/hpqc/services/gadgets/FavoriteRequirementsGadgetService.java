/*
 * Provides the per-gadget title, requirement icon, JSP path and preferences for
 * /gadgets/favoriteRequirements, leaving XML generation and content rendering to the base class.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.util.List;

import javax.ws.rs.Path;

@Path("/gadgets/favoriteRequirements")
public class FavoriteRequirementsGadgetService extends BaseGadgetService {

	/**
	 * The localized title is reused as the default of the hidden baseTitleValue preference.
	 */
	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.FavoriteRequirements.Title");
	}

	@Override
	protected String getIconPath() {
		return "theme/hpqc-icons/requirement_obj.gif";
	}

	@Override
	protected String getGadgetJspPath() {
		return "/gadgets/favoriteRequirements/gadget.jsp";
	}

	/**
	 * The preferences follow the title preference in this order: domain, project, a hidden
	 * optional FavoriteName with no default, and pageSize.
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
