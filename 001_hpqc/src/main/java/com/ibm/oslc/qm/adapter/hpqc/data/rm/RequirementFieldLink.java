package com.ibm.oslc.qm.adapter.hpqc.data.rm;

/**
 * A requirement field holding a link to a remote requirement (such as "RRC URI" or "RRC ID"):
 * the HP field name, its label and its value.
 */
public class RequirementFieldLink
{
	/**
	 * name can be replaced through setName; label and value are fixed by the constructor.
	 */
	private String	name;
	private String	label;
	private String	value;

	public RequirementFieldLink(final String name, final String label, final String value)
	{
		this.name = name;
		this.label = label;
		this.value = value;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return this.label;
	}

	public String getValue()
	{
		return this.value;
	}
}
