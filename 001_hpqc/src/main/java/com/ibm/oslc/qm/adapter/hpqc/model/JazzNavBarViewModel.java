/*
 * Base for page models with a navigation bar: it owns the ordered link list that subclasses append
 * to, and getNavBarLinks returns that same list.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;

import java.util.ArrayList;
import java.util.List;

public abstract class JazzNavBarViewModel extends ViewModelBase implements IQmConstants
{
	protected List<JazzNavLink> navBarLinks;
	
	public JazzNavBarViewModel()
	{
		navBarLinks = new ArrayList<JazzNavLink>();
	}
	
	public List<JazzNavLink> getNavBarLinks()
	{
		return navBarLinks;
	}
}
