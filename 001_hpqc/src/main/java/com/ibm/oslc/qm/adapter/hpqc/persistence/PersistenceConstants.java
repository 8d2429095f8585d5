/*
 * Holds the string constants shared by the persistence classes: a TDB dataset location, plus the
 * URIs of the stored RDF models, their properties and a resource type. HPConfiguration and
 * MappingManager implement this interface so they can use the constants without a prefix.
 */
package com.ibm.oslc.qm.adapter.hpqc.persistence;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;

/**
 * Interface to be used for unifying the constant names for persistence store
 */
public interface PersistenceConstants extends IQmConstants{
    /**
     * PersistenceManager uses this as both the map key and the TDB location of the default store.
     */
    String TDB_DATASET_LOCATION = "hpqm-config";

    // Jazz friends model
    String JAZZ_FRIENDS_MODEL_URI = "https://jazz.net/ns/hpqm#jazzFriends";
    
    // OAuth Consumers Model
    String OAUTH_CONSUMERS_MODEL_URI = "https://jazz.net/ns/hpqm#oauthConsumers";
    String OAUTH_CONSUMER_KEY_PROPERTY = "https://jazz.net/ns/hpqm#consumerKey";

    // Project associations Model
    String PROJECT_ASSOCIATIONS_MODEL_URI = "https://jazz.net/ns/hpqm#projectAssociations";
    String PROJECT_DASHBOARD_PROPERTY = "https://jazz.net/ns/hpqm#dashboard";
    
    String MAPPINGS_MODEL_URI = "https://jazz.net/ns/hpqm#mappings";
    
    String SUSPECT_PROFILE_PROPERTY = "https://jazz.net/ns/hpqm#suspectProfile";
    
    // Configurations Model
    String CONFIGURATIONS_MODEL_URI = "https://jazz.net/ns/hpqm#configurations";
    /**
     * HPConfiguration takes the first resource with this rdf:type as its settings node.
     */
    String CONFIGURATIONS_RESOURCE_TYPE = "https://jazz.net/ns/hpqm#ServerConfigurations";
    String PUBLIC_URI_PROPERTY = "https://jazz.net/ns/hpqm#publicURI";
    String HP_SERVER_URL_PROPERTY = "https://jazz.net/ns/hpqm#hpServerURL";
    /**
     * Repeatable property: each administrator id is stored as its own plain string literal.
     */
    String HP_SERVER_ADMIN_PROPERTY = "https://jazz.net/ns/hpqm#admin";
    String HP_LWSSO_SHARING_ENABLED_PROPERTY = "https://jazz.net/ns/hpqm#lwssoSharingEnabled";
}
