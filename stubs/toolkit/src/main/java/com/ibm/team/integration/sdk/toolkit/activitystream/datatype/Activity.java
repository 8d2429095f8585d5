// Stands in for IBM's Jazz integration toolkit (com.ibm.team.integration.sdk.toolkit), which cannot be had.
package com.ibm.team.integration.sdk.toolkit.activitystream.datatype;

/**
 * An activity-stream entry (Activity Streams 1.0): who did what to which object, and when.
 */
public class Activity {

	private ActivityObject actor;
	private ActivityObject object;
	private String verb;
	private String published;
	private String updated;
	private String id;
	private String title;
	private String content;

	public ActivityObject getActor() {
		return actor;
	}

	public void setActor(ActivityObject actor) {
		this.actor = actor;
	}

	public ActivityObject getObject() {
		return object;
	}

	public void setObject(ActivityObject object) {
		this.object = object;
	}

	public String getVerb() {
		return verb;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public String getPublished() {
		return published;
	}

	public void setPublished(String published) {
		this.published = published;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
