/*
 * Wraps the EntityDescriptor list and resolves a descriptor by its Name.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="EntityDescriptors")
@XmlAccessorType(XmlAccessType.NONE)
public class HPEntityDescriptors 
{
	@XmlElement(name="EntityDescriptor")
	private List<HPEntityDescriptor> descriptors;
	
	public List<HPEntityDescriptor> getDescriptors() { return descriptors; }
	
	/**
	 * A linear scan that returns the first descriptor whose name equals type, or null. The list
	 * must have been unmarshalled first, since it is not created by default.
	 */
	public HPEntityDescriptor getDescriptor(String type)
	{
		for (HPEntityDescriptor desc : descriptors)
		{
			if (desc.getName().equals(type))
				return desc;
		}
		
		return null;
	}
}
