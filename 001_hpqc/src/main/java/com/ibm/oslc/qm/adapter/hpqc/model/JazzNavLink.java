package com.ibm.oslc.qm.adapter.hpqc.model;

/**
 * A link of the Jazz-style navigation bar: a label, a URL and whether it is the selected tab.
 */
public class JazzNavLink
{
	private String label;
	private String url;
	/**
	 * False by default; services mark the current tab, e.g. getPlanningLink().setSelected(true).
	 */
	private boolean selected;

	public JazzNavLink(String label, String url)
	{
		this.label = label;
		this.url = url;
	}

	public String getLabel()
	{
		return label;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
