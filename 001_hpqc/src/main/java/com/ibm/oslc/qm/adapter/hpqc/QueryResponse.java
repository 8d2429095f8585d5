package com.ibm.oslc.qm.adapter.hpqc;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the resources a query found, with the number of all results.
 */
public class QueryResponse<T> {

	/**
	 * Starts empty; it is null only if setResources is given null.
	 */
	private List<T> resources = new ArrayList<T>();
	/**
	 * Count of all matches, so it can be larger than this page of resources.
	 */
	private int totalResults;

	public List<T> getResources() {
		return resources;
	}

	public void setResources(List<T> resources) {
		this.resources = resources;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}
}
