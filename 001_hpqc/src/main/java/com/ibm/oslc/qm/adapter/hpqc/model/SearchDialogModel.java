/*
 * Search dialog model holding the search scope and the singular and plural labels for the type
 * being searched; all three are plain strings, stored as set and null by default.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class SearchDialogModel extends ViewModelBase
{
	private String scope;
	private String typeLabel;
	private String typeLabelPlural;

	public String getScope()
	{
		return scope;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	public String getTypeLabel()
	{
		return typeLabel;
	}

	public void setTypeLabel(String typeLabel)
	{
		this.typeLabel = typeLabel;
	}

	public String getTypeLabelPlural()
	{
		return typeLabelPlural;
	}

	public void setTypeLabelPlural(String typeLabelPlural)
	{
		this.typeLabelPlural = typeLabelPlural;
	}
	
	
}
