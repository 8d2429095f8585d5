package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents the server properties information returned from HPQC. It contains
 * the product name and version.
 * 
 */
@XmlType(name = "ServerProperties")
@XmlAccessorType(XmlAccessType.NONE)
public class HPServerProperties {

    /**
     * The HPQC server versions that are distinguished.
     */
    public enum Version {

        V11_0, V11_5;

    }

    /**
     * With XmlAccessType.NONE, only the two annotated fields are read from XML.
     */
    @XmlElement(name = "ProductEditionName")
    private String name;

    @XmlElement(name = "ProductEditionDisplayName")
    private String displayName;

    /** The parsed version that maps to values in the enum */
    private Version version;
    
    /** The properties for the server */
    private Properties properties;

    /**
     * @return The version from the server
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @param v
     *            The version from the server
     */
    public void setVersion(Version v) {
        version = v;
    }

    /**
     * @return the name
     */
    public String getProductName() {
        return name;
    }

    /**
     * @return the displayName
     */
    public String getProductDisplayName() {
        return displayName;
    }
    

    
    /**
     * @return the properties
     */
    public Properties getProperties()
    {
        return properties;
    }
    
    /**
     * @param props the properties
     */
    public void setProperties(Properties props)
    {
        properties = props;
    }
    
    
}
