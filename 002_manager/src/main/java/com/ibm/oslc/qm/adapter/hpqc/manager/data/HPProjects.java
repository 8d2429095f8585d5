/*
 * Binds a Projects root as a list of HPProject children.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is the root of a projects XML result from HPQC
 * 
 */
@XmlRootElement(name = "Projects")
@XmlAccessorType(XmlAccessType.NONE)
public class HPProjects {

    /**
     * Starts as an empty list. The getter's null check still returns a fresh list if the field has
     * been set to null.
     */
    @XmlElement(name = "Project")
    private List<HPProject> projects = new ArrayList<HPProject>();

    public List<HPProject> getProjects() {
        if (projects == null) {
            projects = new ArrayList<HPProject>();
        }
        return projects;
    }

}
