package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View model of the admin page that lists the domains and their projects for configuration.
 */
public class ConfigureDomainsModel extends AdminNavBarViewModel
{
	private List<Domain> domains = new ArrayList<Domain>();
	/**
	 * Both start empty and never null; callers fill them through the getters, with one project
	 * list per string key.
	 */
	private Map<String, List<Project>> projects = new HashMap<String, List<Project>>();

	public List<Domain> getDomains()
	{
		return domains;
	}

	public Map<String, List<Project>> getProjects()
	{
		return projects;
	}
}
