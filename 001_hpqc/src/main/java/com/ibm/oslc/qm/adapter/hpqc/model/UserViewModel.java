/*
 * View model that carries the current user as a Person; the caller sets it before rendering and
 * the page reads it back.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;

/**
 * View model of the current-user fragment.
 */
public class UserViewModel extends ViewModelBase
{
	private Person currentUser;

	public Person getCurrentUser()
	{
		return currentUser;
	}

	public void setCurrentUser(Person currentUser)
	{
		this.currentUser = currentUser;
	}
}
