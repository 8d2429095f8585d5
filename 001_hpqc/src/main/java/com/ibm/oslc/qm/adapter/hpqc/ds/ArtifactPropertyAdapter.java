/*
 * Turns an ArtifactProperty into a standalone DOM element in the ds namespace, named after the
 * property and holding its value as text. Reading elements back always yields null.
 */
package com.ibm.oslc.qm.adapter.hpqc.ds;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Self sufficient adapter class for marshalling
 * ArtifactProperty objects to DOM Document
 */
public class ArtifactPropertyAdapter extends XmlAdapter<Element, ArtifactProperty> {
	    
    @Override
	public Element marshal(ArtifactProperty prop) throws Exception 
	{		
		if (prop == null) 
		{
			return null;
		}				
				
        // A new document on each call serves only as the factory that creates the element.
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = db.newDocument();
                
        // The property name must be a valid XML element name, otherwise createElementNS throws a
        // DOMException.
        Element e = doc.createElementNS(DSConstants.DS_NAMESPACE, prop.getName());
        // A null value becomes empty text, so the element is still written, only empty.
        Text t = doc.createTextNode(prop.getValue() == null ? "" : prop.getValue());
        e.appendChild(t);
        
        return e;
	}
    
	@Override
	public ArtifactProperty unmarshal(Element prop)	throws Exception 
	{
		// Unmarshalling is not supported
		return null;
	}
}
