/*
 * Represents a Jazz friend as an OSLC4J resource typed in the Jazz discovery namespace. It holds a
 * title, the friend's rootservices URI, and the OAuth consumer key and secret stored as
 * JFS-namespace properties. Explicit @OslcName values give the key and secret properties local
 * names that differ from their Java names.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz;

import java.net.URI;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

/**
 * A Jazz friend: an application known by its rootservices, with the OAuth consumer used to call it.
 */
@OslcNamespace(IJazzConstants.JAZZ_DISCOVERY_NAMESPACE)
@OslcResourceShape(title = "Jazz Friend Resource Shape", describes = IJazzConstants.JAZZ_FRIEND)
public class Friend extends AbstractResource implements IJazzConstants {

	/**
	 * Every field starts null, and nothing here checks that a friend is complete before it is
	 * used.
	 */
	private String title;
	private URI rootServices;
	private String consumerKey;
	private String consumerSecret;

	public Friend() {
	}

	@OslcDescription("Title of the friend")
	@OslcPropertyDefinition(DCTERMS_NAMESPACE + "title")
	@OslcTitle("Title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Points at the friend's rootservices document and is written as jd:rootServices.
	 */
	@OslcDescription("Root services document of the friend")
	@OslcPropertyDefinition(JAZZ_DISCOVERY_NAMESPACE + "rootServices")
	@OslcTitle("Root Services")
	public URI getRootServices() {
		return rootServices;
	}

	public void setRootServices(URI rootServices) {
		this.rootServices = rootServices;
	}

	@OslcDescription("OAuth consumer key used to call the friend")
	@OslcName("oauthConsumerKey")
	@OslcPropertyDefinition(JAZZ_JFS_NAMESPACE + "oauthConsumerKey")
	@OslcTitle("Consumer Key")
	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	/**
	 * The mapping works the same way for the secret: its local name is oauthConsumerSecret in the
	 * JFS namespace.
	 */
	@OslcDescription("OAuth consumer secret used to call the friend")
	@OslcName("oauthConsumerSecret")
	@OslcPropertyDefinition(JAZZ_JFS_NAMESPACE + "oauthConsumerSecret")
	@OslcTitle("Consumer Secret")
	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
}
