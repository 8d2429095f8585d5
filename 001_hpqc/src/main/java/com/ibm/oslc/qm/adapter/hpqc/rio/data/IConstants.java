/*
 * Shared OSLC and XML Schema URIs wrapped as Resource values. The String constructor puts each URI
 * into the rdf:resource attribute, so these marshal as references, not as inlined resources.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

/**
 * OSLC resource shape values (occurs, value type, representation) as RIO resource references.
 */
public interface IConstants
{
	/**
	 * Interface fields are implicitly public static final, so one instance serves every user, and
	 * a setter called on it changes the value for all of them.
	 */
	Resource<Object>	OSLC_OCCURS_EXACTLY_ONE			= new Resource<Object>("http://open-services.net/ns/core#Exactly-one");

	Resource<Object>	OSLC_OCCURS_ZERO_OR_ONE			= new Resource<Object>("http://open-services.net/ns/core#Zero-or-one");

	Resource<Object>	OSLC_OCCURS_ZERO_OR_MANY		= new Resource<Object>("http://open-services.net/ns/core#Zero-or-many");

	Resource<Object>	OSLC_VALUE_TYPE_STRING			= new Resource<Object>("http://www.w3.org/2001/XMLSchema#string");

	Resource<Object>	OSLC_VALUE_TYPE_XML_LITERAL		= new Resource<Object>("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

	Resource<Object>	OSLC_VALUE_TYPE_DATE_TIME		= new Resource<Object>("http://www.w3.org/2001/XMLSchema#dateTime");

	Resource<Object>	OSLC_VALUE_TYPE_RESOURCE		= new Resource<Object>("http://open-services.net/ns/core#Resource");

	Resource<Object>	OSLC_VALUE_TYPE_RESOURCE_ANY	= new Resource<Object>("http://open-services.net/ns/core#AnyResource");

	Resource<Object>	OSLC_REPRESENTATION_REFERENCE	= new Resource<Object>("http://open-services.net/ns/core#Reference");

	Resource<Object>	OSLC_REPRESENTATION_EITHER		= new Resource<Object>("http://open-services.net/ns/core#Either");
}
