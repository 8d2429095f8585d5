/*
 * Models a FOAF group as an OSLC4J resource holding only the URIs of its members, with the
 * namespace and type taken from ResourceContainerConstants.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

/**
 * A group of users (foaf:Group), such as the members or admins of a resource container.
 */
@OslcNamespace(ResourceContainerConstants.FOAF_NAMESPACE)
@OslcResourceShape(title = "Group", describes = ResourceContainerConstants.TYPE_GROUP)
public class Group extends AbstractResource
{
	/**
	 * Starts empty and is never replaced. Members are added through the list that getMembers
	 * returns.
	 */
	private List<URI> members = new ArrayList<URI>();

	/**
	 * The no-argument constructor leaves the about URI unset, so the group can be written out
	 * without one of its own.
	 */
	public Group()
	{
	}

	/**
	 * Each URI is written as one foaf:member value. Duplicates are kept because the backing list
	 * does not remove them.
	 */
	@OslcName("member")
	@OslcDescription("A member of the group.")
	@OslcPropertyDefinition(ResourceContainerConstants.FOAF_NAMESPACE + "member")
	@OslcTitle("Member")
	public List<URI> getMembers()
	{
		return members;
	}
}
