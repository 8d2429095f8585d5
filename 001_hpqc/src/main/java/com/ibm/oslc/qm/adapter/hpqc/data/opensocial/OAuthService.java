/*
 * Groups three OAuth endpoints, read from the Access, Request and Authorization child elements,
 * each bound to an OAuthServiceURL through JAXB field access. An element missing from the XML
 * leaves its field null, so callers must check each endpoint before using it.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.opensocial;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class OAuthService 
{
	@XmlElement(name="Access")
	private OAuthServiceURL access;
	@XmlElement(name="Request")
	private OAuthServiceURL request;
	@XmlElement(name="Authorization")
	private OAuthServiceURL authorization;
	
	public OAuthServiceURL getAccess() 
	{
		return access;
	}
	
	public void setAccess(OAuthServiceURL access) 
	{
		this.access = access;
	}
	
	public OAuthServiceURL getRequest() 
	{
		return request;
	}
	
	public void setRequest(OAuthServiceURL request) 
	{
		this.request = request;
	}
	
	public OAuthServiceURL getAuthorization() 
	{
		return authorization;
	}
	
	public void setAuthorization(OAuthServiceURL authorization) 
	{
		this.authorization = authorization;
	}
}
