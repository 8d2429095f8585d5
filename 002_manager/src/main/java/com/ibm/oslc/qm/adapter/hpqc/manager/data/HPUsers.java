package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents the users query object, which is a plural object
 * containing multiple user objects.
 */
@XmlRootElement(name = "Users")
@XmlAccessorType(XmlAccessType.NONE)
public class HPUsers {

    /**
     * Not created on access, so getUsers returns null when no User element was read or null was
     * set.
     */
    @XmlElement(name = "User")
    private List<HPUser> users;
    
    public HPUsers() {
        // nothing to do here
    }

    /**
     * @return the users
     */
    public List<HPUser> getUsers() {
        return users;
    }

    /**
     * @param users
     *            the list of users to be set
     */
    public void setUsers(List<HPUser> users) {
        this.users = users;
    }

}
