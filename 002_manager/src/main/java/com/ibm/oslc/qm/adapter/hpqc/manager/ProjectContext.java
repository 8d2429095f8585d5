/*
 * Holds a mutable pair of domain and project names. Equality and hash compare both names and treat
 * two nulls as equal, so two contexts with the same names match as map keys as long as neither is
 * changed while it is stored.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

/**
 * The HP ALM domain and project a request works in.
 */
public class ProjectContext {

	private String domain;
	private String project;

	public ProjectContext() {
	}

	public ProjectContext(String domain, String project) {
		this.domain = domain;
		this.project = project;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProjectContext)) {
			return false;
		}
		ProjectContext other = (ProjectContext) obj;
		return (domain == null ? other.domain == null : domain.equals(other.domain))
				&& (project == null ? other.project == null : project.equals(other.project));
	}

	@Override
	public int hashCode() {
		return (domain == null ? 0 : domain.hashCode()) * 31 + (project == null ? 0 : project.hashCode());
	}

	@Override
	public String toString() {
		// A null part prints as "null", so new ProjectContext("DEFAULT", null) gives
		// "DEFAULT/null".
		return domain + "/" + project; //$NON-NLS-1$
	}
}
