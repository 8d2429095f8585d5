/*
 * Collects HP domains, their projects and the project associations shown on the project
 * configuration page. addAssociation files each association under a key made of its HP domain and
 * project joined by a slash. It goes into projectAssociations and into exactly one of provides or
 * uses, chosen by its link type. Every per-key set is a TreeSet ordered by
 * ProjectAssociationComparator, so iteration is sorted by link type and then provider title.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.data.jazz.ProjectAssociation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DomainsViewModel extends ProjectContextViewModel
{

	/**
	 * Orders by link type, then provider title. A TreeSet using it treats two associations with
	 * the same link type and provider title as one, so the second is not added.
	 */
	public class ProjectAssociationComparator implements Comparator<ProjectAssociation>
	{
		@Override
		public int compare(ProjectAssociation a1, ProjectAssociation a2)
		{
			int typeComparison = a1.getLinkType().compareTo(a2.getLinkType());
			if (typeComparison == 0)
			{
				return a1.getProvider().getTitle().compareTo(a2.getProvider().getTitle());
			}
			else
			{
				return typeComparison;
			}
		}
	}

	private List<Domain> domains;
	/**
	 * Filled only through setProjects; no method in this class adds entries to it.
	 */
	private Map<String, List<Project>> projects = new HashMap<String, List<Project>>();
	private Map<String, TreeSet<ProjectAssociation>> projectAssociations = new HashMap<String, TreeSet<ProjectAssociation>>();
	private Map<String, TreeSet<ProjectAssociation>> uses = new HashMap<String, TreeSet<ProjectAssociation>>();
	private Map<String, TreeSet<ProjectAssociation>> provides = new HashMap<String, TreeSet<ProjectAssociation>>();

	/**
	 * Creates the list lazily so callers can add domains to the returned list directly.
	 */
	public List<Domain> getDomains()
	{
		if (domains == null)
			domains = new ArrayList<Domain>();

		return domains;
	}

	public Map<String, List<Project>> getProjects()
	{
		return projects;
	}

	public void setProjects(Map<String, List<Project>> projects)
	{
		this.projects = projects;
	}

	public Map<String, TreeSet<ProjectAssociation>> getProjectAssociations()
	{
		return projectAssociations;
	}

	public void addAssociations(List<ProjectAssociation> associations)
	{
		for (ProjectAssociation associationToAdd : associations)
		{
			addAssociation(associationToAdd);
		}
	}

	public void addAssociation(ProjectAssociation associationToAdd)
	{
		String hpDomain = associationToAdd.getHpDomain();
		String hpProject = associationToAdd.getHpProject();
		// For domain DEFAULT and project Demo the key is DEFAULT/Demo; a null domain or project
		// appears in the key as the text null.
		final String key = hpDomain + "/" + hpProject;
		TreeSet<ProjectAssociation> l = projectAssociations.get(key);
		if (l == null)
		{
			l = new TreeSet<ProjectAssociation>(new ProjectAssociationComparator());
			projectAssociations.put(key, l);
		}
		l.add(associationToAdd);

		// The link types related-to, related-to-rm, tracks-rm and implements go into provides; any
		// other link type goes into uses.
		if ("related-to".equals(associationToAdd.getLinkType()) || "related-to-rm".equals(associationToAdd.getLinkType())
				|| "tracks-rm".equals(associationToAdd.getLinkType())
				|| "implements".equals(associationToAdd.getLinkType()))
		{
			TreeSet<ProjectAssociation> providesList = provides.get(key);
			if (providesList == null)
			{
				providesList = new TreeSet<ProjectAssociation>(new ProjectAssociationComparator());
				provides.put(key, providesList);
			}
			providesList.add(associationToAdd);
		}
		else
		{
			TreeSet<ProjectAssociation> usesList = uses.get(key);
			if (usesList == null)
			{
				usesList = new TreeSet<ProjectAssociation>(new ProjectAssociationComparator());
				uses.put(key, usesList);
			}
			usesList.add(associationToAdd);
		}
	}

	public Map<String, TreeSet<ProjectAssociation>> getUses()
	{
		return uses;
	}

	public void setUses(Map<String, TreeSet<ProjectAssociation>> uses)
	{
		this.uses = uses;
	}

	public Map<String, TreeSet<ProjectAssociation>> getProvides()
	{
		return provides;
	}

	public void setProvides(Map<String, TreeSet<ProjectAssociation>> provides)
	{
		this.provides = provides;
	}

}
