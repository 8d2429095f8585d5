/*
 * JAXB-bound description of one entity type. It holds the table, name and label, a set of boolean
 * capability flags, the hierarchical root id, an extension name and a wrapped list of named
 * boolean attributes. Each bound field has a read-only getter, and there are no setters, so values
 * come only from unmarshalling. HPEntityDescriptors holds a list of these and looks them up by
 * name.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name="EntityDescriptor")
@XmlAccessorType(XmlAccessType.NONE)
public class HPEntityDescriptor {
	
	@XmlElement(name="Table")
	private String table;
	
	@XmlElement(name="Name")
	private String name;
	
	@XmlElement(name="Label")
	private String label;
	
	@XmlElement(name="SupportsHistory")
	private boolean supportsHistory;
	
	@XmlElement(name="SupportsMultiValue")
	private boolean supportsMultiValue;
	
	@XmlElement(name="SupportsWorkflow")
	private boolean supportsWorkflow;
	
	/**
	 * The XML element is SupportsDataHidingFilter, while the field and its getter use the shorter
	 * supportsDataFilter name.
	 */
	@XmlElement(name="SupportsDataHidingFilter")
	private boolean supportsDataFilter;
	
	@XmlElement(name="SupportsVC")
	private boolean supportsVC;
	
	@XmlElement(name="SupportsSubtypes")
	private boolean supportsSubtypes;
	
	/**
	 * This binds to int, so an absent HierarchicalRootId reads as 0.
	 */
	@XmlElement(name="HierarchicalRootId")
	private int rootId;
	
	@XmlElement(name="ExtensionName")
	private String extensionName;
	
	@XmlElement(name="IsSiteEntity")
	private boolean isSiteEntity;
	
	/**
	 * Maps an Attribute element with a name attribute and boolean text: the text becomes bool and
	 * the attribute becomes name. HPEntityResourceDescriptor also uses this class.
	 */
	public static class Attribute
	{
		@XmlValue
		private boolean bool;
		
		@XmlAttribute(name="name")
		private String name;
		
		public boolean getBoolean() { return bool; }
		public String getName() { return name; }
	}
	
	/**
	 * Attribute elements sit inside an Attributes wrapper, and no default list is created here.
	 */
	@XmlElement(name="Attribute")
	@XmlElementWrapper(name="Attributes")
	private List<Attribute> attributes;
	
	public HPEntityDescriptor()
	{
	}
	
	public String getTable() { return table; }
	public String getName() { return name; }
	public String getLabel() { return label; }
	public int getRootId() { return rootId; }
	public String getExtensionName() { return extensionName; }
	public boolean isSiteEntity() { return isSiteEntity; }
	public boolean supportsDataFilter() { return supportsDataFilter; }
	public boolean supportsMultiValue() { return supportsMultiValue; }
	public boolean supportsWorkflow() { return supportsWorkflow; }
	public boolean supportsHistory() { return supportsHistory; }
	public boolean supportsSubtypes() { return supportsSubtypes; }
	public boolean supportsVC() { return supportsVC; }
	public List<Attribute> getAttributes() { return attributes; }
}
