/*
 * Binds a single Item element whose value and logicalName attributes are plain strings. Getters
 * and setters allow both reading parsed items and building new ones.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents an individual item within {@link HPItems}
 */
@XmlRootElement(name = "Item")
@XmlAccessorType(XmlAccessType.NONE)
public class HPItem {

    /**
     * Attribute names are matched case-sensitively, so an attribute spelled Value would not fill
     * this field; a missing attribute leaves null.
     */
    @XmlAttribute(name = "value")
    private String value;

    @XmlAttribute(name = "logicalName")
    private String logicalName;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLogicalName() {
        return logicalName;
    }

    public void setLogicalName(String logicalName) {
        this.logicalName = logicalName;
    }

}
