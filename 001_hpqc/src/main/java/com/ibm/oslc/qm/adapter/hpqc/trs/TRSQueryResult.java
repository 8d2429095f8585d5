/*
 * Carries one page of query results together with a flag saying whether the following page holds
 * at least one more row.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import java.util.List;

public class TRSQueryResult {

    private List<?> results;
    private boolean moreResults;

    protected TRSQueryResult(List<?> results, boolean moreResults) {
        this.results = results;
        this.moreResults = moreResults;
    }

    public List<?> getResults() {
        return results;
    }

    public boolean hasMoreResults() {
        return moreResults;
    }

}
