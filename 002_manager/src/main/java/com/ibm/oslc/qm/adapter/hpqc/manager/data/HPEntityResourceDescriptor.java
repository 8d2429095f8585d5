/*
 * A richer JAXB-bound descriptor of an entity type, in which many capabilities are elements
 * carrying a boolean value plus a url attribute. BooleanWithURLType and its two subclasses model
 * those elements. Plain boolean getters such as supportsLock unwrap an element to its value.
 * Getters such as getSupportsLock return the whole object, so the url and any extra attributes can
 * be read. Resource-level info records which HTTP methods are supported at the first level and for
 * each second-level resource.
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

@XmlType(name="EntityResourceDescriptor")
@XmlAccessorType(XmlAccessType.NONE)
public class HPEntityResourceDescriptor
{
    /**
     * An element whose text is a boolean and whose url attribute is kept as a string. The fields
     * are protected so the subclasses share the binding.
     */
    public static class BooleanWithURLType {
        @XmlValue
        protected boolean bool;
        @XmlAttribute(name="url")
        protected String url;
        
        public String getURL() { return url; }
        public boolean getValue() { return bool; }
    }

    /**
     * Adds the subTypeFieldName attribute to the boolean-with-url shape used by SupportsSubtypes.
     */
    public static class SupportSubtypeInfo extends BooleanWithURLType {
        @XmlAttribute(name="subTypeFieldName")
        private String subtypeFieldName;
        
        public String getSubtypeFieldName() { return subtypeFieldName; }
    }

    /**
     * Adds per-method flags read from the supportsPOST, supportsGET, supportsPUT and
     * supportsDELETE attributes, plus a parentEntity name. Absent attributes read as false.
     */
    public static class ResourceLevelInfo extends BooleanWithURLType {
        @XmlAttribute(name="supportsPOST")
        private boolean supportsPost;
        
        @XmlAttribute(name="supportsGET")
        private boolean supportsGet;
        
        @XmlAttribute( name="supportsPUT" )
        private boolean supportsPut;
        
        @XmlAttribute(name="supportsDELETE")
        private boolean supportsDelete;
        
        @XmlAttribute(name="parentEntity")
        private String parentEntity;
        
        public boolean getSupportsPost() { return supportsPost; }
        public boolean getSupportsGEt() { return supportsGet; }
        public boolean getSupportsPut() { return supportsPut; }
        public boolean getSupportsDelete() { return supportsDelete; }
        public String getParentEntity() { return parentEntity; }
    }
    
    @XmlElement(name="Table")
    private String table;
    
    @XmlElement(name="Name")
    private String name;
    
    @XmlElement(name="Label")
    private String label;
    
    /**
     * Unlike the plain boolean in HPEntityDescriptor, this is wrapped in BooleanWithURLType, so
     * supportsHistory() must unwrap it.
     */
    @XmlElement(name="SupportsHistory")
    private BooleanWithURLType supportsHistory;
    
    @XmlElement(name="SupportsAttachment")
    private BooleanWithURLType supportsAttachment;
    
    @XmlElement(name="SupportsLock")
    private BooleanWithURLType supportsLock;
    
    @XmlElement(name="SupportsGrouping")
    private BooleanWithURLType supportsGrouping;
    
    @XmlElement(name="SupportsMailing")
    private BooleanWithURLType supportsMailing;
    
    /**
     * These three stay plain booleans, so they have no url and no object getter.
     */
    @XmlElement(name="SupportsMultiValue")
    private boolean supportsMultiValue;
    
    @XmlElement(name="SupportsWorkflow")
    private boolean supportsWorkflow;
    
    @XmlElement(name="SupportsDataHidingFilter")
    private boolean supportsDataFilter;
    
    @XmlElement(name="SupportsVC")
    private BooleanWithURLType supportsVC;
    
    @XmlElement(name="SupportsSubtypes")
    private SupportSubtypeInfo supportsSubtypes;
    
    @XmlElement(name="SupportsCopying")
    private BooleanWithURLType supportsCopying;
    
    @XmlElement(name="SupportsStorage")
    private BooleanWithURLType supportsStorage;
    
    @XmlElement(name="HierarchicalRootId")
    private int rootId;
    
    @XmlElement(name="ExtensionName")
    private String extensionName;
    
    @XmlElement(name="IsSiteEntity")
    private boolean isSiteEntity;
    
    /**
     * Reuses the Attribute class from HPEntityDescriptor, bound under an Attributes wrapper.
     */
    @XmlElement(name="Attribute")
    @XmlElementWrapper(name="Attributes")
    private List<HPEntityDescriptor.Attribute> attributes;
    
    @XmlElement(name="IsFirstLevelResource")
    private ResourceLevelInfo isFirstLevelResource;
    
    /**
     * Each IsSecondLevelResource element inside SecondLevelResources becomes one
     * ResourceLevelInfo.
     */
    @XmlElement(name="IsSecondLevelResource")
    @XmlElementWrapper(name="SecondLevelResources")
    private List<ResourceLevelInfo> isSecondLevelResources;

    
	public HPEntityResourceDescriptor() {	}

	public String getTable() { return table; }
	public String getName() { return name; }
	public String getLabel() { return label; }
	public int getRootId() { return rootId; }
	public String getExtensionName() { return extensionName; }
	public boolean isSiteEntity() { return isSiteEntity; }
	public List<HPEntityDescriptor.Attribute> getAttributes() { return attributes; }
	public boolean supportsMultiValue() { return supportsMultiValue; }
	public boolean supportsWorkflow() { return supportsWorkflow; }
	public boolean supportsDataFilter() { return supportsDataFilter; }
	
	/**
	 * Each unwrapping getter here dereferences its element object, so the matching element must
	 * have been present in the XML. When unsure, check the corresponding object getter for null
	 * first.
	 */
	public boolean supportsAttachment() { return supportsAttachment.getValue(); }
	public boolean supportsLock() { return supportsLock.getValue(); }
	public boolean supportsGrouping() { return supportsGrouping.getValue(); }
	public boolean supportsMailing() { return supportsMailing.getValue(); }
	public boolean supportsCopying() { return supportsCopying.getValue(); }
	public boolean supportsStorage() { return supportsStorage.getValue(); }
	public boolean supportsSubtypes() { return supportsSubtypes.getValue(); }
	
	public boolean supportsHistory() { return supportsHistory.getValue(); }
	public boolean supportsVC() { return supportsVC.getValue(); }
	
	/**
	 * Returns only the boolean. getFirstLevelResourceInfo gives the method flags and the parent
	 * entity.
	 */
	public boolean isFirstLevelResource() { return isFirstLevelResource.getValue(); }
	
	public BooleanWithURLType getSupportsAttachment() { return supportsAttachment; }
	public BooleanWithURLType getSupportsLock() { return supportsLock; }
	public BooleanWithURLType getSupportsGrouping() { return supportsGrouping; }
	public BooleanWithURLType getSupportsMailing() { return supportsMailing; }
	public BooleanWithURLType getSupportsCopying() { return supportsCopying; }
	public BooleanWithURLType getSupportsStorage() { return supportsStorage; }
	
	public SupportSubtypeInfo getSupportsSubtypes() { return supportsSubtypes; }
	
	/**
	 * The field name keeps the is prefix but holds the full ResourceLevelInfo.
	 */
	public ResourceLevelInfo getFirstLevelResourceInfo() { return isFirstLevelResource; }
	public List<ResourceLevelInfo> getSecondLevelResources() { return isSecondLevelResources; }
}
