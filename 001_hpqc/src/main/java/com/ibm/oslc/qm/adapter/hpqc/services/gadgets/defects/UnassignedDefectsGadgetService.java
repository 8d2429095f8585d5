/*
 * Publishes the defect gadget at JAX-RS path /gadgets/unassignedDefects, whose hidden filter
 * preference defaults to UNASSIGNED_DEFECTS and whose title comes from the localized message
 * bundle.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.gadgets.defects;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;

import javax.ws.rs.Path;

@Path("/gadgets/unassignedDefects")
public class UnassignedDefectsGadgetService extends BaseDefectsGadgetService {

    @Override
    protected String getTitle() {
        return Messages.getString("OpenSocial.Catalog.Gadget.UnassignedDefects.Title");
    }

    @Override
    protected HPQCManager.DefectPredefinedFilter getPredefinedFilter() {
    	return HPQCManager.DefectPredefinedFilter.UNASSIGNED_DEFECTS;
    }

}
