/*
 * A domain named by its Name attribute, with a nested Projects element. Adding or removing a
 * project and checking whether any exist all work on the list inside that HPProjects object.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="Domain")
@XmlAccessorType(XmlAccessType.NONE)
public class HPDomain
{
	@XmlAttribute(name="Name")
	private String name;
	
	@XmlElement(name="Projects")
	private HPProjects projects;

	/**
	 * Starts with a fresh HPProjects so that projects is non-null before unmarshalling or
	 * setProjects replaces it.
	 */
	public HPDomain()
	{
	    projects = new HPProjects();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public HPProjects getProjects()
	{
		return projects;
	}

	public void setProjects(HPProjects projects)
	{
		this.projects = projects;
	}
	
	public boolean hasProjects()
	{
	    return (projects.getProjects().size() > 0);
	}
	
	public void addProject(HPProject project)
	{
	    projects.getProjects().add(project);
	}
	
	public void removeProject(HPProject project)
	{
	    projects.getProjects().remove(project);
	}
	
	/**
	 * Equality rests on the name alone. The other domain's name must be non-null, since equals is
	 * called on it.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof HPDomain)
			return ((HPDomain)obj).getName().equals(this.name); 
		
		return false;
	}

}
