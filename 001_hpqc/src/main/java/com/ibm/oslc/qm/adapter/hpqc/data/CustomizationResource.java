package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.CommonResource;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Base of the resources that describe the customization of an HP project.
 */
public class CustomizationResource extends CommonResource
{
	/**
	 * There is no no-arg constructor, so subclasses must pass an about URI.
	 */
	public CustomizationResource(final URI about) throws URISyntaxException
	{
		super(about);
	}
}
