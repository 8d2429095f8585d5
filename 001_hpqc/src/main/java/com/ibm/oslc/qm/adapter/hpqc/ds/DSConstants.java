/*
 * Names and namespaces used when writing the results XML, plus the schema location for requirement
 * exports.
 */
package com.ibm.oslc.qm.adapter.hpqc.ds;

import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.net.URI;

public class DSConstants
{
	public final static String DS_NAMESPACE = "https://jazz.net/ns/hpqm/ds#";
	public final static String DS_NAMESPACE_PREFIX = "ds";
	
	public final static String XS_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	public final static String XS_NAMESPACE_PREFIX = "xs";
	public final static String XS_ATTR_SCHEMA_LOCATION = "schemaLocation";
	
	public final static String DS_TERM_RESULTS = "results";
	public final static String DS_TERM_RESULT = "result";
	
	/**
	 * This is computed while the class initialises, so a failure in UriUtils.baseURI surfaces as
	 * an initialisation error of DSConstants.
	 */
	public final static URI XS_REQUIREMENTS_URI = UriUtils.baseURI("schema", "requirements-ds.xsd"); 
}
