/*
 * Names used by the suspect-link resources. There is one namespace, RDF property and type URIs
 * built by appending local names to it, and plain query parameter names. Property names start in
 * lower case and resource type names in upper case, as with suspectEntry and SuspectEntry.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jazz.suspect;

public interface ISuspectConstants {
	
	public static final String SUSPECT_PREFIX = "suspect";

	public static final String SUSPECT_NAMESPACE = "http://www.ibm.com/xmlns/suspect#";

	/**
	 * Each of these is the namespace followed by a local name. For example,
	 * SUSPECT_SERVICE_PROVIDER_PROPERTY ends in #suspectServiceProvider.
	 */
	public static final String SUSPECT_SERVICE_PROVIDER_PROPERTY = SUSPECT_NAMESPACE + "suspectServiceProvider";
	public static final String SUSPECT_SERVICE_PROVIDER_RESOURCE = SUSPECT_NAMESPACE + "SuspectServiceProvider";

	public static final String SUSPECT_PROFILES_SERVICE_PROPERTY = SUSPECT_NAMESPACE + "suspectProfilesService";
	
	public static final String SUSPECT_PROFILE_RESOURCE = SUSPECT_NAMESPACE + "SuspectProfile";	
	public static final String SUSPECT_LINK_TYPE_PROFILE_PROPERTY = SUSPECT_NAMESPACE + "linkTypeProfile";
	
	public static final String SUSPECT_LINK_TYPE_PROFILE_RESOURCE = SUSPECT_NAMESPACE + "LinkTypeProfile";	
	public static final String SUSPECT_LINK_TYPE_PROPERTY = SUSPECT_NAMESPACE + "linkType";	
	public static final String SUSPECT_INSTANCE_SHAPE_PROPERTY = SUSPECT_NAMESPACE + "instanceShape";
	
	public static final String SUSPECT_PROFILE_PROPERTY = SUSPECT_NAMESPACE + "suspectProfile";
	public static final String SUSPECT_ENTRIES_SERVICE_PROPERTY = SUSPECT_NAMESPACE + "suspectEntriesService";
	
	/**
	 * Used alone as the OslcName of SuspectEntriesQuery and, appended to the namespace, as its
	 * resource type URI, so changing it changes both.
	 */
	public static final String SUSPECT_ENTRIES_QUERY_TERM = "suspectEntriesQuery";
	public static final String SUSPECT_ENTRIES_QUERY_RESOURCE =	SUSPECT_NAMESPACE + SUSPECT_ENTRIES_QUERY_TERM;
	
	public static final String SUSPECT_ENTRY_RESOURCE = SUSPECT_NAMESPACE + "SuspectEntry";	
	public static final String SUSPECT_ENTRY_PROPERTY = SUSPECT_NAMESPACE + "suspectEntry";
	
	public static final String SUSPECT_SOURCE_PROPERTY = SUSPECT_NAMESPACE + "source";
	public static final String SUSPECT_TARGET_PROPERTY = SUSPECT_NAMESPACE + "target";
	
	/**
	 * Bare query parameter names, not namespaced URIs.
	 */
	public static final String SUSPECT_SERVICE_PROVIDER_QUERY_PARAMETER = "serviceProvider";
	public static final String SUSPECT_PROFILE_QUERY_PARAMETER = "suspectProfile";
	public static final String SUSPECT_SOURCE_OR_TARGET_QUERY_PARAMETER = "sourceOrTarget";
	public static final String SUSPECT_SOURCE_QUERY_PARAMETER = "source";
	public static final String SUSPECT_TARGET_QUERY_PARAMETER = "target";
}
