/*
 * Wraps the EntityResourceDescriptor list and finds one by name, in the same way as
 * HPEntityDescriptors.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="EntityResourceDescriptors")
@XmlAccessorType(XmlAccessType.NONE)
public class HPEntityResourceDescriptors 
{
	@XmlElement(name="EntityResourceDescriptor")
	private List<HPEntityResourceDescriptor> descriptors;
	
	public List<HPEntityResourceDescriptor> getDescriptors() { return descriptors; }
	
	/**
	 * Returns the first descriptor whose Name equals type, or null. Every listed descriptor needs
	 * a non-null name, since equals is called on it, and the list itself must be set.
	 */
	public HPEntityResourceDescriptor getDescriptor(String type)
	{
		for (HPEntityResourceDescriptor desc : descriptors)
		{
			if (desc.getName().equals(type))
				return desc;
		}
		
		return null;
	}
}
