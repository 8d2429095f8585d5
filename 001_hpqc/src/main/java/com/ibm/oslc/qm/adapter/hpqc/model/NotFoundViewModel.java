/*
 * Not-found page model in a project context, adding only a label for the missing resource.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class NotFoundViewModel extends ProjectContextViewModel
{
	private String resourceLabel;
	
	public String getResourceLabel()
	{
		return resourceLabel;
	}
	
	public void setResourceLabel(String resourceLabel)
	{
		this.resourceLabel = resourceLabel;
	}
}
