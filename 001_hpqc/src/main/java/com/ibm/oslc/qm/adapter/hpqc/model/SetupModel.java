/*
 * Admin setup page model that adds the public URI, HP server URL and admins string to the admin
 * navigation bar; it does not call initNavBar itself, so the links stay unset until a caller does.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

public class SetupModel extends AdminNavBarViewModel
{
	private String publicURI;
	private String hpServerURL;
	private String admins;
	
	public String getPublicURI()
	{
		return publicURI;
	}
	
	public void setPublicURI(String newURI)
	{
		publicURI = newURI;
	}

	public String getHpServerURL()
	{
		return hpServerURL;
	}

	public void setHpServerURL(String hpServerURL)
	{
		this.hpServerURL = hpServerURL;
	}

	public String getAdmins()
	{
		return admins;
	}

	public void setAdmins(String admins)
	{
		this.admins = admins;
	}
	
}
