/*
 * One Entity element with its Type attribute, its Fields and a url element. It also holds a
 * ProjectContext that is not bound to XML and must be set by the caller. getField scans the field
 * list for a name.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Entity")
@XmlAccessorType(XmlAccessType.NONE)
public class HPEntity {

	@XmlAttribute(name="Type")
	private String type;
	
	@XmlElement(name="Fields")
	private HPFields fields;
	
	/**
	 * With no explicit name, JAXB uses the field name, so the child element is url.
	 */
	@XmlElement
	private String url;
	
	private ProjectContext context;
	
	public HPEntity() {}
	
	public String getType() {
		return type;
	}
	
	public void setType( String type ) {
		this.type = type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl( String url ) {
		this.url = url;
	}
	
	/**
	 * Creates an empty HPFields on demand so callers can add to it. getField, by contrast, does
	 * not create one.
	 */
	public HPFields getFields() {
		if ( fields == null ) {
			fields = new HPFields();
		}
		return fields;
	}
	
	/**
	 * Returns the first field whose name equals key, or null when none matches or no fields are
	 * set. key must be non-null.
	 */
	public HPField getField( String key ) {
		HPField ret = null;
		if ( fields != null ) {
			Iterator<HPField> iterator = fields.getFields().iterator();
			while ( iterator.hasNext() ) {
				HPField f = iterator.next();
				if ( key.equals( f.getName() ) ) {
					ret = f;
					break;
				}
			}
		}
		return ret;
	}
	
	public void setFields( HPFields fields ) {
		this.fields = fields;
	}
	
	public ProjectContext getContext() {
		return this.context;
	}
	
	public void setContext(ProjectContext projectContext) {
		context = projectContext;
	}
}
