/*
 * Holds the constants the TRS classes share: the namespace, the dataset location, the keys of the
 * three persisted models, the base and change log URIs, the TRS change types and the names of
 * collection data properties. It extends three other constant interfaces, so any class
 * implementing it also gets their constants without qualification.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.IConstants;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.eclipse.lyo.core.trs.TRSConstants;

public interface TRSConsts extends IConstants, IQmConstants, TRSConstants {

    /*
     * Constants
     */

    /**
     * TRS-related namespace
     */
    public static final String TRS_NAMESPACE = "https://jazz.net/ns/hpqm/trs#";

    /**
     * TRS dataset location
     */
    public static final String TRS_DATASET_LOCATION = "hpqm-trs";
    /**
     * Model keys for the persistence layer. Base resources and change events are read and written
     * under the first two, and collection metadata is stored under the third.
     */
    public static final String TRS_MODEL_BASE_RESOURCES = TRS_NAMESPACE + "BaseResources";
    public static final String TRS_MODEL_CHANGE_EVENTS = TRS_NAMESPACE + "ChangeEvents";
    public static final String TRS_MODEL_COLLECT_DATA = TRS_NAMESPACE + "CollectionData";

    /**
     * The URIs to be used for the TRS base and change log
     */
    public static final URI TRS_URI = UriUtils.restURI("trs");
    /**
     * Subject of the base model's description statement and of the cutoff event property.
     */
    public static final URI TRS_BASE_URI = UriUtils.restURI("trs", "base");
    /**
     * Subject of the description statement written when the change event model is created.
     */
    public static final URI TRS_CHANGELOG_URI = UriUtils.restURI("trs", "changes");

    /*
     * 'global' types to be used
     */
    public static final URI TRS_CREATION = UriBuilder.fromPath("http://open-services.net/ns/core/trs#Creation").build();
    /**
     * Built from a fixed string through UriBuilder, so it can be compared with event type URIs.
     */
    public static final URI TRS_DELETION = UriBuilder.fromPath("http://open-services.net/ns/core/trs#Deletion").build();
    public static final URI TRS_MODIFICATION = UriBuilder.fromPath("http://open-services.net/ns/core/trs#Modification").build();

    /**
     * Constants for TRS data property names
     */
    public static final String TRS_PROP_CUTOFF_EVENT = TRS_NAMESPACE + "cutoffEvent";
    /**
     * Property names in the TRS namespace. The cutoff event name is read and written on the base
     * resources model by the base resource collector.
     */
    public static final String TRS_PROP_BASE_COLL_STARTED = TRS_NAMESPACE + "baseCollectionStarted";
    public static final String TRS_PROP_CHANGE_COLL_STARTED = TRS_NAMESPACE + "changeCollectionStarted";
    public static final String TRS_PROP_CHANGE_EVENT_ORDER = TRS_NAMESPACE + "changeOrder";

}
