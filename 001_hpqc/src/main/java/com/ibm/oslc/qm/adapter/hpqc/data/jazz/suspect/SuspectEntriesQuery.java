/*
 * Result document for a suspect entries query: a list of SuspectEntry resources written under the
 * suspectEntry property. It has no about URI because it does not extend AbstractResource.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;

@OslcName(ISuspectConstants.SUSPECT_ENTRIES_QUERY_TERM)
@OslcNamespace(ISuspectConstants.SUSPECT_NAMESPACE)
@OslcResourceShape(title = "Suspect Entries Query", describes = ISuspectConstants.SUSPECT_ENTRIES_QUERY_RESOURCE)
public class SuspectEntriesQuery {

    /**
     * The list starts empty, and the getter returns this same list, so callers can add entries to
     * it directly.
     */
    private List<SuspectEntry> suspectEntries = new ArrayList<SuspectEntry>();

    @OslcPropertyDefinition(ISuspectConstants.SUSPECT_ENTRY_PROPERTY)
    public List<SuspectEntry> getSuspectEntries() {
        return suspectEntries;
    }

    public void setSuspectEntries(List<SuspectEntry> suspectEntries) {
        this.suspectEntries = suspectEntries;
    }


}
