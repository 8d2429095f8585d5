/*
 * Admin navigation bar with two links, Application and Projects, whose targets are the relative
 * paths setup and domains/config appended to getServicesBaseUrl().
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;

public class AdminNavBarViewModel extends JazzNavBarViewModel
{
	private JazzNavLink applicationLink;
	private JazzNavLink projectsLink;
	
	/**
	 * Must run before the links are read, since both fields stay null until then; each call
	 * appends two more entries to navBarLinks.
	 */
	public void initNavBar()
	{
		applicationLink = new JazzNavLink(Messages.getString("AdminNavBarViewModel.Application"), getServicesBaseUrl() + "setup");
		navBarLinks.add(applicationLink);
		projectsLink = new JazzNavLink(Messages.getString("AdminNavBarViewModel.Projects"), getServicesBaseUrl() + "domains/config");
		navBarLinks.add(projectsLink);		
	}


	public JazzNavLink getApplicationLink()
	{
		return applicationLink;
	}

	/**
	 * Replaces only the field; the link that initNavBar already added to navBarLinks stays in the
	 * list.
	 */
	public void setApplicationLink(JazzNavLink applicationLink)
	{
		this.applicationLink = applicationLink;
	}

	public JazzNavLink getProjectsLink()
	{
		return projectsLink;
	}

	public void setProjectsLink(JazzNavLink projectsLink)
	{
		this.projectsLink = projectsLink;
	}


}
