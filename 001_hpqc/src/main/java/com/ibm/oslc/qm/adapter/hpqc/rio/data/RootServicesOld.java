/*
 * JAXB model of a root services document written as an rdf:Description. It lists service provider
 * catalogs for change, quality and requirements management, along with OAuth endpoint values, a
 * widget catalog and a tracked resource set provider. With XmlAccessType.NONE only annotated
 * fields are bound, so the oauth field itself is never written; the OAuth constructor copies its
 * values into the bound fields instead. The provider lists are created on demand and filled
 * through their getters.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import com.ibm.oslc.qm.adapter.hpqc.data.jazz.TrackedResourceSetProvider;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "Description")
@XmlAccessorType(XmlAccessType.NONE)
public class RootServicesOld extends Description
{
	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "title")
	private String								title;

	@XmlElement(namespace = "http://open-services.net/xmlns/cm/1.0/", name = "cmServiceProviders")
	private List<Resource<ServiceProviderCatalog>>	cmServiceProviders;

	@XmlElement(namespace = "http://open-services.net/xmlns/qm/1.0/", name = "qmServiceProviders")
	private List<Resource<ServiceProviderCatalog>>	qmServiceProviders;

	@XmlElement(namespace = "http://open-services.net/xmlns/rm/1.0/", name = "rmServiceProviders")
	private List<Resource<ServiceProviderCatalog>>	rmServiceProviders;

	/**
	 * The seven OAuth fields have no accessors in this class; only the OAuth constructor sets
	 * them, and they reach output only through JAXB.
	 */
	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthRequestTokenUrl")
	private Resource<Object>					oauthRequestTokenUrl;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthUserAuthorizationUrl")
	private Resource<Object>					oauthUserAuthorizationUrl;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthAccessTokenUrl")
	private Resource<Object>					oauthAccessTokenUrl;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthRealmName")
	private String								oauthRealmName;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthDomain")
	private String								oauthDomain;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthRequestConsumerKeyUrl")
	private Resource<Object>					oauthRequestConsumerKeyUrl;

	@XmlElement(namespace = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/", name = "oauthApprovalModuleUrl")
	private Resource<Object>					oauthApprovalModuleUrl;

	@XmlElement(namespace = "http://jazz.net/ns/ui#", name = "widgetCatalog")
	private Resource<Object>					widgetCatalog;

	@XmlElement(namespace = "https://jazz.net/ns/hpqm#", name = "trackedResourceSetProvider")
	private Resource<TrackedResourceSetProvider>	trsProvider;

	private OAuth					oauth;

	/**
	 * Leaves every field null, as JAXB needs for unmarshalling; the OAuth values then come only
	 * from the XML.
	 */
	public RootServicesOld()
	{

	}

	/**
	 * Copies seven values out of oauth into the bound fields; oauth must be non-null because its
	 * getters are called at once.
	 */
	public RootServicesOld(final OAuth oauth)
	{
		this.oauth = oauth;
		this.oauthRequestTokenUrl = oauth.getOAuthRequestTokenUrl();
		this.oauthUserAuthorizationUrl = oauth.getOAuthUserAuthorizationUrl();
		this.oauthAccessTokenUrl = oauth.getOauthAccessTokenUrl();
		this.oauthRealmName = oauth.getOAuthRealmName();
		this.oauthDomain = oauth.getOAuthDomain();
		this.oauthRequestConsumerKeyUrl = oauth.getOAuthRequestConsumerKeyUrl();
		this.oauthApprovalModuleUrl = oauth.getOAuthApprovalModuleUrl();
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Creates the list on the first call and returns the same list afterwards, so callers add
	 * catalogs to it directly; the cm and rm getters follow the same pattern.
	 */
	public List<Resource<ServiceProviderCatalog>> getQmServiceProviders()
	{
		if (qmServiceProviders == null)
		{
			qmServiceProviders = new ArrayList<Resource<ServiceProviderCatalog>>();
		}
		return qmServiceProviders;
	}

	public List<Resource<ServiceProviderCatalog>> getCmServiceProviders()
	{
		if (cmServiceProviders == null)
		{
			cmServiceProviders = new ArrayList<Resource<ServiceProviderCatalog>>();
		}
		return cmServiceProviders;
	}

	public List<Resource<ServiceProviderCatalog>> getRmServiceProviders()
	{
		if (rmServiceProviders == null)
		{
			rmServiceProviders = new ArrayList<Resource<ServiceProviderCatalog>>();
		}
		return rmServiceProviders;
	}

	public Resource<Object> getWidgetCatalog()
	{
	    return widgetCatalog;
	}

	public void setWidgetCatalog(final Resource<Object> widgetCatalog)
	{
	    this.widgetCatalog = widgetCatalog;
	}

	public Resource<TrackedResourceSetProvider> getTRSProvider()
	{
	    return trsProvider;
	}

	public void setTRSProvider(final Resource<TrackedResourceSetProvider> trsProvider)
	{
	    this.trsProvider = trsProvider;
	}

	public OAuth getOAuth()
	{
		return this.oauth;
	}

	/**
	 * Replaces only the held reference and does not refresh the OAuth fields the constructor
	 * copied, so the XML keeps the earlier object's values.
	 */
	public void setOAuth(OAuth oauth)
	{
		this.oauth = oauth;
	}

}
