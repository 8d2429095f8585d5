/*
 * The root results element holds the exported artifacts in insertion order, each written as a
 * result element in the ds namespace.
 */
package com.ibm.oslc.qm.adapter.hpqc.ds;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents data source from which the artifacts seen
 * here come
 */
@XmlRootElement(name=DSConstants.DS_TERM_RESULTS, namespace=DSConstants.DS_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
public class DataSource
{
	/**
	 * The element name comes from this annotation, and each artifact's content comes from its
	 * mapping in Artifact.
	 */
	@XmlElement(name=DSConstants.DS_TERM_RESULT, namespace=DSConstants.DS_NAMESPACE)
	private List<Artifact> artifacts;
	
	/**
	 * This field has no annotation, so under access type NONE JAXB does not write it. It is
	 * reachable only through getSchemaLocation.
	 */
	private URI xsdLocation;

	/**
	 * The constructor starts with an empty list, so addArtifact works without setArtifacts being
	 * called first.
	 */
	protected DataSource()
	{
		artifacts = new ArrayList<Artifact>();
	}

	/**
	 * @return the artifacts
	 */
	public List<Artifact> getArtifacts()
	{
		return artifacts;
	}

	/**
	 * @param artifacts the artifacts to set
	 */
	public void setArtifacts(List<Artifact> artifacts)
	{
		// The list is replaced by reference, so passing null makes a later addArtifact throw.
		this.artifacts = artifacts;
	}
	
	public void addArtifact(Artifact artifact)
	{
		artifacts.add(artifact);
	}

	public URI getSchemaLocation()
	{
		return xsdLocation;
	}

	public void setSchemaLocation(URI xsdLocation)
	{
		this.xsdLocation = xsdLocation;
	}
}
