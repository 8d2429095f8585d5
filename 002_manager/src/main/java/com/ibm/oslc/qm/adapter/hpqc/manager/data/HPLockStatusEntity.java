package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a lock status response object from HPQC.
 */
@XmlType(name = "LockStatusEntity")
@XmlAccessorType(XmlAccessType.NONE)
public class HPLockStatusEntity {

    @XmlElement(name = "LockStatus")
    private HPLockStatus status;

    @XmlElement(name = "LockUser")
    private String user;

    /**
     * A primitive, so it is false when the LockedByMe element is absent. The LockStatus and
     * LockUser values are null in that case.
     */
    @XmlElement(name = "LockedByMe")
    private boolean lockedByMe;
    
    /**
     * No-arg constructor is required by JAXB for annotated classes
     */
    public HPLockStatusEntity() {
        // nothing to do here
    }

    public HPLockStatus getLockStatus() {
        return status;
    }

    public String getLockUser() {
        return user;
    }

    public boolean isLockedByMe() {
        return lockedByMe;
    }
}
