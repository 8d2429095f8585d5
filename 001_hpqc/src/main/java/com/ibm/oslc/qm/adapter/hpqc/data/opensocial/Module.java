/*
 * Binds a Module XML element and its ModulePrefs, Link, UserPref and Content children to fields
 * through JAXB. Field access means the annotations on the fields decide the mapping, not the
 * getters and setters. Repeated Link and UserPref elements become list entries in document order.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Module")
@XmlAccessorType(XmlAccessType.FIELD)
public class Module
{
    @XmlElement(name="ModulePrefs")
    private ModulePrefs modulePrefs;

    /**
     * Both lists start empty, so a new Module returns empty lists rather than null. setLinks and
     * setUserPrefs store the passed list itself, not a copy.
     */
    @XmlElement(name="Link")
    private List<Link> links = new ArrayList<Link>();

    @XmlElement(name="UserPref")
    private List<UserPref> userPrefs = new ArrayList<UserPref>();

    @XmlElement(name="Content")
    private Content content;

    public ModulePrefs getModulePrefs()
    {
    	return modulePrefs;
    }

    public void setModulePrefs(final ModulePrefs modulePrefs) 
    {
		this.modulePrefs = modulePrefs;
	}

	public List<Link> getLinks() 
	{
		return links;
	}

	public void setLinks(final List<Link> links) 
	{
		this.links = links;
	}

	public List<UserPref> getUserPrefs() 
	{
		return userPrefs;
	}

	public void setUserPrefs(final List<UserPref> userPrefs) 
	{
		this.userPrefs = userPrefs;
	}

	public Content getContent() 
	{
		return content;
	}

	public void setContent(final Content content) 
	{
		this.content = content;
	}
}
