package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.Project;

/**
 * View model of the admin page that configures one project.
 */
public class ConfigureProjectsViewModel extends AdminNavBarViewModel
{
	/**
	 * Null until setProject is called; nothing is defaulted.
	 */
	private Project project;

	public Project getProject()
	{
		return project;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}
}
