package com.ibm.oslc.qm.adapter.hpqc.ds;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A named property of a data source artifact, written as an element by ArtifactPropertyAdapter.
 */
@XmlJavaTypeAdapter(ArtifactPropertyAdapter.class)
public class ArtifactProperty
{
	/**
	 * There is no no-argument constructor; JAXB goes through ArtifactPropertyAdapter instead.
	 */
	private String name;
	private String value;

	public ArtifactProperty(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * The value can change after construction; the name cannot.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}
}
