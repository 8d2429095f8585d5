/*
 * Binds the Items root as a list of HPItem children. An Items element with no children reads as an
 * empty list rather than null, because the getter creates one on demand.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is the root of an items XML result from HPQC
 * 
 */
@XmlRootElement(name = "Items")
@XmlAccessorType(XmlAccessType.NONE)
public class HPItems {
    @XmlElement(name = "Item")
    private List<HPItem> items;

    public List<HPItem> getItems() {
        if (items == null) {
            items = new ArrayList<HPItem>();
        }
        return items;
    }

}
