/*
 * JAXB-bound model of one audit record read from XML: its id, the parent it concerns, the time and
 * user, and a wrapped list of changed properties, each with an old and a new value. The raw Action
 * element text is kept as a string. getAction maps it to the Action enum on first call and caches
 * the result.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Audit")
@XmlAccessorType(XmlAccessType.NONE)
public class HPAudit {

	public enum Action {
		INSERT,
		UPDATE,
		DELETE
	}
	
	@XmlElement(name="Id")
	private String id;
	@XmlElement(name="Action")
	private String action;
	@XmlElement(name="ParentId")
	private String parentId;
	@XmlElement(name="ParentType")
	private String parentType;
	@XmlElement(name="Time")
	private String time;
	@XmlElement(name="User")
	private String user;
	@XmlElement(name="Property")
	@XmlElementWrapper(name="Properties")
	private List<AuditProperty> properties;
	
	/**
	 * This field is not bound to XML because the access type is NONE. The first getAction call
	 * fills it from the action string, and later calls reuse it.
	 */
	private Action auditAction;
	
	public String getId() {return id;}
	public String getParentId() {return parentId;}
	public String getParentType() { return parentType; }
	public String getTime() { return time; }
	public String getUser() {return user;}
	public List<AuditProperty> getProperties() { return properties; }
	
	/**
	 * The raw text is compared case-sensitively against the three enum names. Any other value
	 * leaves auditAction null, so null is returned and the comparison runs again on the next call.
	 */
	public Action getAction() {
		if (auditAction == null) {
			if (action.equals("INSERT")) {
				auditAction = Action.INSERT;
			}
			else if (action.equals("UPDATE")) {
				auditAction = Action.UPDATE;
			}
			else if (action.equals("DELETE")) {
				auditAction = Action.DELETE;
			}
		}
		return auditAction;
	}
	
	public static class AuditProperty {
		@XmlAttribute(name="Label")
		private String label;
		@XmlAttribute(name="Name")
		private String name;
		@XmlElement(name="OldValue")
		private String oldValue;
		@XmlElement(name="NewValue")
		private String newValue;
		
		public String getLabel() { return label; }
		public String getName() { return name; }
		public String getOldValue() { return oldValue; }
		public String getNewValue() { return newValue; }
	}
}
