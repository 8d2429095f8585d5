/*
 * Base model for pages shown inside an HP project, holding the project, its base URL, a search
 * scope and four navigation links. initNavBar records the base URL and appends the Requirements,
 * Test Plan, Test Lab and Defects links to the inherited list, in that order. The constructor
 * taking a URI runs it at once. Models built with the no-argument constructor leave the link
 * fields and base URL null until it is called.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

public class ProjectContextViewModel extends JazzNavBarViewModel
{
	private Project project;

	private String projectBaseUrl;

	private JazzNavLink requirementsLink;
	private JazzNavLink planningLink;
	private JazzNavLink executionLink;
	private JazzNavLink defectsLink;

	/**
	 * Defaults to testCases until setSearchScope changes it.
	 */
	private String searchScope = "testCases"; //$NON-NLS-1$

	public ProjectContextViewModel()
	{
	}
	
	public ProjectContextViewModel(String projectBaseURI)
	{
		initNavBar(projectBaseURI);
	}

	// Only the URI constructor calls this; VM's created without a project base URI
	// MUST call this method before accessing any other methods on this class
	public void initNavBar(String projectBaseURI)
	{
		// Calling this again appends four more links instead of replacing the first four, and
		// points the link fields at the new ones.
		this.projectBaseUrl = projectBaseURI;
	
		final String dashboardsURL = getUri("requirements", "dashboard");
		requirementsLink = new JazzNavLink(Messages.getString("ProjectContextViewModel.Requirements"), dashboardsURL);
		navBarLinks.add(requirementsLink);
		
		// Unlike the other three links, Test Plan targets the project base URI itself rather than
		// a value built by getUri.
		planningLink = new JazzNavLink(Messages.getString("ProjectContextViewModel.TestPlan"), projectBaseURI);
		navBarLinks.add(planningLink);
		
		final String executionURL = getUri("testSets");
		executionLink = new JazzNavLink(Messages.getString("ProjectContextViewModel.TestLab"), executionURL);
		navBarLinks.add(executionLink);
		
		final String cmDashboardsURL = getUri("defects", "dashboard");
		defectsLink = new JazzNavLink(Messages.getString("ProjectContextViewModel.Defects"), cmDashboardsURL);
		navBarLinks.add(defectsLink);
	}
	
	
	public Project getProject()
	{
		return project;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}

	public String getProjectBaseUrl()
	{
		return projectBaseUrl;
	}

	public JazzNavLink getRequirementsLink()
	{
		return requirementsLink;
	}


	public JazzNavLink getPlanningLink()
	{
		return planningLink;
	}


	public JazzNavLink getExecutionLink()
	{
		return executionLink;
	}


	public JazzNavLink getDefectsLink()
	{
		return defectsLink;
	}


	public String getSearchScope() {
		return searchScope;
	}

	public void setSearchScope(String searchScope) {
		this.searchScope = searchScope;
	}
}
