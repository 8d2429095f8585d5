/*
 * Represents an HP ALM domain as an OSLC4J resource in the HPQC namespace, whose only property is
 * the list of its projects.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;

/**
 * An HP ALM domain and the projects it holds.
 */
@OslcNamespace(IQmConstants.OSLC_HPQC_NAMESPACE)
@OslcResourceShape(title = IQmConstants.OSLC_HPQC_SHAPE_TITLE_DOMAIN, describes = IQmConstants.OSLC_HPQC_DOMAIN)
public class Domain extends QMResource
{
	/**
	 * No setter exists, so callers fill this list through the getter.
	 */
	private List<Project> projects = new ArrayList<Project>();

	/**
	 * The about URI is required here, and the superclass constructor may throw URISyntaxException.
	 */
	public Domain(final URI about) throws URISyntaxException
	{
		super(about);
	}

	/**
	 * Returns the live list, so callers add projects to it directly. Each Project is written as
	 * the value of the hpqc project property.
	 */
	@OslcName("project")
	@OslcDescription("A project of the domain.")
	@OslcPropertyDefinition(IQmConstants.OSLC_HPQC_NAMESPACE + "project")
	@OslcTitle("Project")
	public List<Project> getProjects()
	{
		return projects;
	}
}
