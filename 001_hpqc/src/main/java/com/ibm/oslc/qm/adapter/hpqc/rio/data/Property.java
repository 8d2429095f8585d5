/*
 * JAXB model of one OSLC core property entry, where T is the type of its allowed and default
 * values. Field access binds every field except javaType, which is transient and so is lost in an
 * XML round trip. The two collections come from lists created on demand, while all other values
 * are plain fields that stay null when absent.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(namespace = "http://open-services.net/ns/core#", name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
public class Property<T>
{
	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "description")
	private String							description;

	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "title")
	private String							title;

	/**
	 * allowedValues binds a single allowedValues element, while inlinedAllowedValues collects
	 * repeated allowedValue elements; the class keeps the two separately.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "allowedValues")
	private AllowedValues<T>				allowedValues;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "allowedValue")
	private List<T>							inlinedAllowedValues;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "defaultValue")
	private T								defaultValue;

	/**
	 * The flags are Boolean so that an absent element stays null; callers of isHidden,
	 * isMemberProperty and isReadOnly must test for null before unboxing.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "hidden")
	private Boolean							hidden;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "isMemberProperty")
	private Boolean							memberProperty;

	/**
	 * The required flag on name, occurs, propertyDefinition and valueType is schema metadata, and
	 * the setters for these fields accept null.
	 */
	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "name", required = true)
	private String							name;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "maxSize")
	private Integer							maxSize;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "occurs", required = true)
	private Resource<Object>						occurs;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "propertyDefinition", required = true)
	private Resource<Object>						propertyDefinition;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "range")
	private List<Resource<Object>>					ranges;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "readOnly")
	private Boolean							readOnly;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "representation")
	private Resource<Object>						representation;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "valueType", required = true)
	private Resource<Object>						valueType;

	@XmlElement(namespace = "http://open-services.net/ns/core#", name = "valueShape")
	private Resource<ResourceShape>				valueShape;

	/**
	 * javaType holds the Java class matching T for callers; because it is transient it is never
	 * marshalled or filled by unmarshalling, so code must set it.
	 */
	@XmlTransient
	private Class<T>						javaType;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public AllowedValues<T> getAllowedValues()
	{
		return allowedValues;
	}

	public void setAllowedValues(AllowedValues<T> allowedValues)
	{
		this.allowedValues = allowedValues;
	}

	public T getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(T defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public Boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(Boolean hidden)
	{
		this.hidden = hidden;
	}

	public Boolean isMemberProperty()
	{
		return memberProperty;
	}

	public void setMemberProperty(Boolean memberProperty)
	{
		this.memberProperty = memberProperty;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(Integer maxSize)
	{
		this.maxSize = maxSize;
	}

	public Resource<Object> getOccurs()
	{
		return occurs;
	}

	public void setOccurs(Resource<Object> occurs)
	{
		this.occurs = occurs;
	}

	public Resource<Object> getPropertyDefinition()
	{
		return propertyDefinition;
	}

	public void setPropertyDefinition(Resource<Object> propertyDefinition)
	{
		this.propertyDefinition = propertyDefinition;
	}

	public Boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public Resource<Object> getRepresentation()
	{
		return representation;
	}

	public void setRepresentation(Resource<Object> representation)
	{
		this.representation = representation;
	}

	public Resource<Object> getValueType()
	{
		return valueType;
	}

	public void setValueType(Resource<Object> valueType)
	{
		this.valueType = valueType;
	}

	public Resource<ResourceShape> getValueShape()
	{
		return valueShape;
	}

	public void setValueShape(Resource<ResourceShape> valueShape)
	{
		this.valueShape = valueShape;
	}

	public Class<T> getJavaType()
	{
		return javaType;
	}

	public void setJavaType(Class<T> javaType)
	{
		this.javaType = javaType;
	}

	/**
	 * Creates and stores an empty list on the first call, so it never returns null; there is no
	 * setter, so callers add values to the returned list, which is the same object JAXB writes.
	 */
	public List<T> getInlinedAllowedValues()
	{
		if (inlinedAllowedValues == null)
		{
			inlinedAllowedValues = new ArrayList<T>();
		}
		return inlinedAllowedValues;
	}

	/**
	 * Uses the same on-demand pattern as getInlinedAllowedValues: the first call stores a new
	 * list, later calls return it, and range entries are added through it.
	 */
	public List<Resource<Object>> getRanges()
	{
		if (ranges == null)
		{
			ranges = new ArrayList<Resource<Object>>();
		}
		return ranges;
	}

}
