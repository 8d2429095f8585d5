// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.activitystream.datatype;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream of activities; items are added through {@link #getItems()}.
 */
public class ActivityStream {

	private String url;
	private List<Activity> items = new ArrayList<Activity>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<Activity> getItems() {
		return items;
	}

	public int getTotalItems() {
		return items.size();
	}
}
