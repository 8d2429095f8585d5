/*
 * Gadget page model that adds nothing to ViewModelBase beyond a public no-argument constructor.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class GadgetViewModel extends ViewModelBase
{

	/**
	 * Constructor for GadgetViewModel
	 */
	public GadgetViewModel()
	{
	}
}
