/*
 * Holds the OSLC Change Management namespace strings and prefixes, and adds them on top of
 * IConstants. Any class that implements this interface, such as ChangeRequest, can use all of
 * those constants without qualifying them.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.IConstants;

/**
 * OSLC Change Management namespaces and terms.
 */
public interface ICmConstants extends IConstants
{
	String OSLC_CM_NAMESPACE = "http://open-services.net/ns/cm#";

	String OSLC_CM_PREFIX = "oslc_cm";

	String OSLC_CMX_NAMESPACE = "http://open-services.net/ns/cm-x#";

	String OSLC_CMX_PREFIX = "oslc_cmx";

	String OSLC_CM_TERM_CHANGE_REQUEST = "ChangeRequest";

	String OSLC_CM_CHANGE_REQUEST = OSLC_CM_NAMESPACE + OSLC_CM_TERM_CHANGE_REQUEST;
}
