/*
 * Supplies the title, requirement icon, JSP view and preferences for /gadgets/suspectRequirements,
 * from which the base class builds the gadget XML and content page.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets;

import com.ibm.oslc.qm.adapter.hpqc.data.opensocial.UserPref;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

import java.util.List;

import javax.ws.rs.Path;

@Path("/gadgets/suspectRequirements")
public class SuspectRequirementsGadgetService extends BaseGadgetService {

	@Override
	protected String getTitle() {
		return Messages.getString("OpenSocial.Catalog.Gadget.SuspectRequirements.Title");
	}

	@Override
	protected String getIconPath() {
		return "theme/hpqc-icons/requirement_obj.gif";
	}

	@Override
	protected String getGadgetJspPath() {
		return "/gadgets/suspectRequirements/gadget.jsp";
	}

	/**
	 * The page size comes before the extra hidden requirementFolder preference, so the order is
	 * domain, project, pageSize, requirementFolder; the folder preference is optional and has no
	 * default.
	 */
	@Override
	protected void addUserPrefs(List<UserPref> userPrefs) {
		addDomainAndProjectUserPref(userPrefs);

		addPageSizeUserPref(userPrefs);

		UserPref requirementFolder = new UserPref();
		requirementFolder.setName("requirementFolder");
		requirementFolder
				.setDisplayName(Messages
						.getString("OpenSocial.Catalog.Gadget.Requirements.RequirementFolderID"));
		requirementFolder.setRequired("false");
		requirementFolder.setDatatype("hidden");
		userPrefs.add(requirementFolder);
	}
}
