/*
 * Pairs one HP audit record with the person, the converted resource and the raw entity it belongs
 * to, and turns them into an activity stream Activity. toActivity fills the actor from the person
 * and the object from the resource. It takes the published time from the audit and the updated
 * time from the entity's last-modified field, and the verb from the audit action. It builds the
 * HTML title and content from escaped values. getAuditDate and compareTo let lists of these be
 * sorted by audit time. Times are read with the HP pattern and written in the RFC 3339 UTC
 * pattern, through per-thread formats.
 */
package com.ibm.oslc.qm.adapter.hpqc.actstream;

import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPAudit;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPEntity;
import com.ibm.oslc.qm.adapter.hpqc.manager.data.HPField;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;
import com.ibm.team.integration.sdk.toolkit.activitystream.datatype.Activity;
import com.ibm.team.integration.sdk.toolkit.activitystream.datatype.ActivityObject;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class ActivityResource implements Comparable<ActivityResource>
{

	/**
	 * Maps audit actions to activity verbs; an action missing from the map gives a null verb.
	 */
	private static Map<HPAudit.Action, String>	auditActionMap	= new HashMap<HPAudit.Action, String>();
	private ActivityResourceType				type;
	private Person								user;
	private CommonResource						resource;
	private HPEntity							entity;
	private HPAudit								audit;

	static
	{
		auditActionMap.put(HPAudit.Action.INSERT, "post");
		auditActionMap.put(HPAudit.Action.UPDATE, "update");
		auditActionMap.put(HPAudit.Action.DELETE, "delete");
	}

	public ActivityResource(ActivityResourceType type, Person user, CommonResource resource, HPEntity entity, HPAudit audit)
	{
		this.type = type;
		this.user = user;
		this.resource = resource;
		this.entity = entity;
		this.audit = audit;
	}

	public Activity toActivity() throws ParseException
	{
		Activity activity = new Activity();
		ActivityObject actor = new ActivityObject();
		String userName = this.user.getName();

		// The display name falls back to the person's identifier when the name is null; the
		// identifier is always used as the actor id.
		if (userName != null)
		{
			actor.setDisplayName(this.user.getName());
		}
		else
		{
			actor.setDisplayName(this.user.getIdentifier());
		}

		actor.setId(this.user.getIdentifier());
		actor.setUrl(this.user.getAbout().toString());
		actor.setObjectType("person");
		activity.setActor(actor);

		ActivityObject object = new ActivityObject();
		object.setId(this.resource.getIdentifier());
		object.setUrl(this.resource.getAbout().toString());
		object.setObjectType(this.type.getQualifiedName());
		object.setSummary(this.resource.getDescription());
		object.setContent(this.resource.getDescription());
		object.setDisplayName(this.resource.getIdentifier() + ":" + this.resource.getTitle());

		// The entity field looked up is "last-modified"; updated is set only when that field
		// exists and has a non-null value.
		HPField lastModifiedField = this.entity.getField(ASConstants.MODIFIED_TIME_FILTER);
		if (lastModifiedField != null)
		{
			String updated = lastModifiedField.getValue();
			if (updated != null)
			{
				activity.setUpdated(convertDate(updated));
			}
		}

		activity.setObject(object);
		// convertDate throws ParseException when the audit time does not match the HP pattern,
		// which aborts the whole conversion.
		activity.setPublished(convertDate(this.audit.getTime()));

		String verb = auditActionMap.get(this.audit.getAction());
		activity.setVerb(verb);

		/* The activity id combines the audit time and the audit id */
		activity.setId(this.audit.getTime() + "#" + this.audit.getId());

		// The verb gets a "d" appended, so "update" reads "updated" and "delete" reads "deleted";
		// escapeHtml turns any null value into the text "null" before escaping.
		String title = "<a href=\"" + escapeHtml(actor.getUrl()) + "\">" + escapeHtml(actor.getDisplayName()) + " </a>" + verb + "d <a href=\""
				+ escapeHtml(this.resource.getAbout()) + "\">" + escapeHtml(this.resource.getIdentifier()) + ": " + escapeHtml(this.resource.getTitle()) + "</a>";
		activity.setTitle(title);

		String content = "";
		List<HPAudit.AuditProperty> props = this.audit.getProperties();

		// Each audited property adds one HTML line showing its label, name, old value and new
		// value; an empty property list leaves content as the empty string.
		for (HPAudit.AuditProperty prop : props)
		{
			content += "Modified the property <b>" + escapeHtml(prop.getLabel()) + "</b>" + " (" + escapeHtml(prop.getName()) + ")";
			String oldValue = prop.getOldValue();
			// A missing old value is shown as empty quotes rather than "null".
			if (oldValue == null)
				oldValue = "";
			content += " from value '<i><b>" + escapeHtml(oldValue) + "</b></i>'" + " to new value '" + "<i><b>" + escapeHtml(prop.getNewValue())
					+ "</b></i>'<br />";
		}

		activity.setContent(content);
		return activity;
	}

	/**
	 * The audit time is read as UTC in the HP pattern, so the result is in the same zone as the
	 * builder's cutoff calendar.
	 */
	public Calendar getAuditDate() throws ParseException
	{
		Date auditDate = ASConstants.HP_DATE_TIME_FORMAT.get().parse(this.audit.getTime());
		Calendar cal = Calendar.getInstance(ASConstants.AS_TIME_ZONE);
		cal.setTime(auditDate);
		return cal;
	}

	// Orders the activity resources by audit date, earliest first
	@Override
	public int compareTo(ActivityResource resource)
	{
		// If either audit time fails to parse, the stack trace is printed and the two resources
		// compare as equal.
		try
		{
			Calendar cal = resource.getAuditDate();
			Calendar myCal = getAuditDate();
			return myCal.compareTo(cal);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Both formats use the same UTC zone, so only the layout changes: the space becomes a T,
	 * ".000" milliseconds are added and a Z is appended.
	 */
	private String convertDate(String str) throws ParseException
	{
		Date date = ASConstants.HP_DATE_TIME_FORMAT.get().parse(str);
		return ASConstants.AS_DATE_TIME_FORMAT.get().format(date);
	}

	/**
	 * Converts any value with String.valueOf first, so URIs and nulls can be passed directly.
	 */
	private static String escapeHtml(Object value)
	{
		return StringEscapeUtils.escapeHtml(String.valueOf(value));
	}

}
