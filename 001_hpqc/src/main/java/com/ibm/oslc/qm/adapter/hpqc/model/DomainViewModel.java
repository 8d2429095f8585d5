package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;

import java.util.List;

/**
 * View model of the domain details page: the domain and its projects.
 */
public class DomainViewModel extends ViewModelBase
{
	private Domain domain;
	/**
	 * Unlike ConfigureDomainsModel, both fields start null; the list is stored as passed, not
	 * copied.
	 */
	private List<Project> projects;

	public Domain getDomain()
	{
		return domain;
	}

	public void setDomain(Domain domain)
	{
		this.domain = domain;
	}

	public List<Project> getProjects()
	{
		return projects;
	}

	public void setProjects(List<Project> projects)
	{
		this.projects = projects;
	}
}
