package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * This Representation entity provides a result object for methods that fetch
 * information about a test's lock status.
 */
@XmlType(name = "LockStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class HPLockStatus {

    /**
     * The element text is kept raw, and getStatus maps it onto Status.
     */
    @XmlValue
    private String lockStatus;

    public enum Status {
        UNLOCKED("UNLOCKED"),
        LOCKED_BY_ME("LOCKED_BY_ME"),
        LOCKED_BY_OTHER("LOCKED_BY_OTHER"),
        /** The lock status was not one of the ones that we know about */
        UNKNOWN("UNKNOWN");
        
        private String status;
        
        private Status(String aStatus) {
            status = aStatus;
        }
        public String getValue() {
            return status;
        }
        
        public void setValue(String val) {
            status = val;
        }
    }

    public String getLockStatus() {
        return lockStatus;
    }
    
    /**
     * Matching is exact and case-sensitive. Expects the text to have been unmarshalled: a null
     * lockStatus throws NullPointerException.
     */
    public Status getStatus() {
        Status ret;
        if (lockStatus.equals(Status.UNLOCKED.getValue())) {
            ret = Status.UNLOCKED;
        } else if (lockStatus.equals(Status.LOCKED_BY_ME.getValue())) {
            ret = Status.LOCKED_BY_ME;
        } else if (lockStatus.equals(Status.LOCKED_BY_OTHER.getValue())) {
            ret = Status.LOCKED_BY_OTHER;
        } else {
            // The lock status was not one of the ones that we know about, so keep the raw value on UNKNOWN.
            ret = Status.UNKNOWN;
            // UNKNOWN is a single shared constant, so this value is the one seen by every holder
            // of UNKNOWN.
            ret.setValue(lockStatus);
        }
        return ret;
    }
}
