/*
 * Namespace URIs and prefixes for the OSLC domains and vocabularies used by the resource-container
 * shape, plus full type and property URIs. Each full URI is built by joining a namespace with a
 * TERM_ local name. Fields in an interface are implicitly public static final. Because these are
 * compile-time constant strings, ResourceContainer can use them, and concatenations of them,
 * inside its OSLC annotations.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

/**
 * Resource Container OSLC QM Adapter properties
 * 
 */
public interface ResourceContainerConstants
{
    /**
     * The domain and the namespace hold the same value.
     */
    String  CHANGE_MANAGEMENT_DOMAIN            = "http://open-services.net/ns/cm#";
    String  CHANGE_MANAGEMENT_NAMESPACE         = "http://open-services.net/ns/cm#";
    String  CHANGE_MANAGEMENT_NAMESPACE_PREFIX  = "oslc_cm";

    String  FOAF_NAMESPACE                      = "http://xmlns.com/foaf/0.1/";
    String  FOAF_NAMESPACE_PREFIX               = "foaf";

    String  QUALITY_MANAGEMENT_NAMESPACE        = "http://open-services.net/ns/qm#";
    String  QUALITY_MANAGEMENT_PREFIX           = "oslc_qm";

    String  REQUIREMENTS_MANAGEMENT_NAMESPACE   = "http://open-services.net/ns/rm#";
    String  REQUIREMENTS_MANAGEMENT_PREFIX      = "oslc_rm";

    String  SOFTWARE_CONFIGURATION_MANAGEMENT_NAMESPACE = "http://open-services.net/ns/scm#";
    String  SOFTWARE_CONFIGURATION_MANAGEMENT_PREFIX = "oslc_scm";
	
    String  LC_NAMESPACE_PREFIX                 = "lc";
    String  LC_NAMESPACE                        = "http://jazz.net/ns/lc#";

    String  LDP_NAMESPACE_PREFIX                = "ldp";
    String  LDP_NAMESPACE                       = "http://www.w3.org/ns/ldp#";

    String  WUI_NAMESPACE_PREFIX                = "wui";
    String  WUI_NAMESPACE                       = "http://jazz.net/ns/wui#";


    /**
     * The LDP namespace followed by "Container".
     */
    String  LDP_CONTAINER                       = ResourceContainerConstants.LDP_NAMESPACE + "Container";

    /**
     * Used as the describes value of ResourceContainer's shape and as the range of its uses
     * property.
     */
    String  TYPE_RESOURCE_CONTAINER             = ResourceContainerConstants.LC_NAMESPACE + "ResourceContainer";
    String  TYPE_TITLE                          = "http://purl.org/dc/terms/title";
    String  TYPE_IDENTIFIER                     = "http://purl.org/dc/terms/identifier";
    String  TYPE_DESCRIPTION                    = "http://purl.org/dc/terms/description";
    String  TERM_IMAGE                          = "image";
    /**
     * Joins the LC namespace with TERM_IMAGE, so changing the term also changes this URI.
     */
    String  TYPE_IMAGE                          = ResourceContainerConstants.LC_NAMESPACE + ResourceContainerConstants.TERM_IMAGE;
    String  TERM_SERVICE_PROVIDER               = "provider";
    /**
     * Its namespace is written inline here, not taken from a constant.
     */
    String  TYPE_SERVICE_PROVIDER               = "http://jazz.net/ns/sys#" + ResourceContainerConstants.TERM_SERVICE_PROVIDER;
    String  TERM_DOMAIN                         = "domain";
    /**
     * Uses the OSLC core namespace inline, as TYPE_VERSION does below.
     */
    String  TYPE_DOMAIN                         = "http://open-services.net/ns/core#" + ResourceContainerConstants.TERM_DOMAIN;
    String  TERM_USES                           = "uses";
    String  TYPE_USES                           = ResourceContainerConstants.LC_NAMESPACE + ResourceContainerConstants.TERM_USES;

    String  TERM_ADMIN_HOMEPAGE                 = "adminHomepage";
    String  TYPE_ADMIN_HOMEPAGE                 = ResourceContainerConstants.LC_NAMESPACE + ResourceContainerConstants.TERM_ADMIN_HOMEPAGE;
    
    String  TERM_MEMBER_HOMEPAGE                 = "memberHomepage";
    String  TYPE_MEMBER_HOMEPAGE                 = ResourceContainerConstants.LC_NAMESPACE + ResourceContainerConstants.TERM_MEMBER_HOMEPAGE;

    String  TERM_ACTIVITY_STREAM                 = "activityStream";
    String  TYPE_ACTIVITY_STREAM                 = ResourceContainerConstants.WUI_NAMESPACE + ResourceContainerConstants.TERM_ACTIVITY_STREAM;

    String  TERM_VERSION                        = "version";
    String  TYPE_VERSION                        = "http://open-services.net/ns/core#" + ResourceContainerConstants.TERM_VERSION;
    String  TERM_GROUP                          = "Group";
    /**
     * The FOAF namespace followed by "Group".
     */
    String  TYPE_GROUP                          = ResourceContainerConstants.FOAF_NAMESPACE + ResourceContainerConstants.TERM_GROUP;

    String  PATH_RESOURCE_CONTAINER             = "resourceContainer";
    /**
     * The change-management namespace followed by "list".
     */
    String  USAGE_LIST                          = ResourceContainerConstants.CHANGE_MANAGEMENT_NAMESPACE + "list";

    String PATH_FLAT_FILE = "C:/temp/resourceContainer.xml";

}
