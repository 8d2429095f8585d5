/*
 * Holds a list of allowed values, bound by JAXB field access to repeated allowedValue elements
 * under an AllowedValues root in the OSLC core namespace. getAllowedValues creates the list on
 * first use, and javaType is kept alongside it in memory only.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "AllowedValues", namespace = "http://open-services.net/ns/core#")
@XmlAccessorType(XmlAccessType.FIELD)
public class AllowedValues<T> {
    
    @XmlElement(
            name = "allowedValue",
            namespace = "http://open-services.net/ns/core#")

    private List<T> allowedValues;

    /**
     * Excluded from XML, so it is null after unmarshalling until setJavaType is called.
     */
    @XmlTransient
    private Class<T> javaType;
    
    public Class<T> getJavaType() {
        return javaType;
    }
    
    public void setJavaType(Class<T> javaType) {
        this.javaType = javaType;
    }
    
    public AllowedValues() {
    }
    
    /**
     * Never returns null, because the first call creates an empty ArrayList. Later calls return
     * that same live list, and since there is no setter, callers fill it in place.
     */
    public List<T> getAllowedValues() {
        if (allowedValues == null) {
            allowedValues = new ArrayList<T>();
        }
        return this.allowedValues;
    }
}
