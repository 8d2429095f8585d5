/*
 * Maps one Service child element to an OAuthService through JAXB field access, exposed through a
 * plain getter and setter.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class OAuthModulePrefs 
{
	@XmlElement(name="Service")
	private OAuthService service;

	public OAuthService getService() 
	{
		return service;
	}

	public void setService(OAuthService service) 
	{
		this.service = service;
	}
}
