/*
 * Holds the base state for every view model: the request, web, services and HP server URLs, the
 * public host name, an admin flag, a sign-out URL and a ProjectContext. Domain and project names
 * are not stored separately. They are read and written through the ProjectContext, and subclasses
 * build REST URIs from that same context through getURI. Viewable sets the sign-out URL just
 * before the page is rendered.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.net.URI;

public abstract class ViewModelBase {

	private String requestUrl;
	private String webBaseUrl;
	private String servicesBaseUrl;
	private String hpServerUrl;
	private String publicHostName;
	private boolean admin;
	/**
	 * Created eagerly so that setDomainName and setProjectName work before any context has been
	 * supplied.
	 */
	private ProjectContext projectContext = new ProjectContext();
	private String signOutUrl;
	
	public String getSignOutUrl() {
		return signOutUrl;
	}

	
	public void setSignOutUrl(String url) {
		signOutUrl = url;
	}
	
	public String getWebBaseUrl() {
		return webBaseUrl;
	}
	
	public void setWebBaseUrl(String webBaseUrl) {
		this.webBaseUrl = webBaseUrl;
	}

	public String getServicesBaseUrl() {
		return servicesBaseUrl;
	}
	
	public void setServicesBaseUrl(String servicesBaseUrl) {
		this.servicesBaseUrl = servicesBaseUrl;
	}

	public String getPublicHostName() {
		return publicHostName;
	}

	public void setPublicHostName(String publicHostName) {
		this.publicHostName = publicHostName;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public String getDomainName() {
		return projectContext.getDomain();
	}

	public void setDomainName(String domainName) {
		projectContext.setDomain(domainName);
	}

	public String getProjectName() {
		return projectContext.getProject();
	}

	public void setProjectName(String projectName) {
		projectContext.setProject(projectName);
	}

	public ProjectContext getProjectContext() {
		return projectContext;
	}
	
	/**
	 * Replaces the whole context, so domain and project names set earlier are dropped unless the
	 * new context carries them.
	 */
	public void setProjectContext(ProjectContext projectContext) {
		this.projectContext = projectContext;
	}

	public String getHPServerUrl() {
		return hpServerUrl;
	}

	public void setHPServerUrl(String hpqcURL) {
		this.hpServerUrl = hpqcURL;
	}
	
	/**
	 * Does the server url start with 'td'?
	 */
	public boolean isTDURL() {
		return hpServerUrl != null && hpServerUrl.startsWith("td");
	}
	
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	
	/**
	 * Creates a REST URI for the current project context from the given path segments.
	 * 
	 * @param segments path segments appended to the project's REST URI
	 * @return the resulting URI
	 */
	protected URI getURI(String ... segments) {
		return UriUtils.restURI(projectContext, segments);
	}
	
	/**
	 * Text form of getURI, for views that need the URI as a string.
	 */
	protected String getUri(String ... segments) {
		return getURI(segments).toString();
	}
}
