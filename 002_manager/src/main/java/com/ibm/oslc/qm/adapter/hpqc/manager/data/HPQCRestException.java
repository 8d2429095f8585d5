/*
 * The root QCRestException element, read as four strings: Id, Title, ExceptionProperties and
 * StackTrace. Id holds a code such as "qccore.entity-not-found". An empty ExceptionProperties
 * element gives an empty string, and a missing element gives null.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The error body (QCRestException) HP ALM answers a failed request with.
 */
@XmlRootElement(name = "QCRestException")
@XmlAccessorType(XmlAccessType.NONE)
public class HPQCRestException {

	@XmlElement(name = "Id")
	private String id;

	@XmlElement(name = "Title")
	private String title;

	@XmlElement(name = "ExceptionProperties")
	private String properties;

	@XmlElement(name = "StackTrace")
	private String stack;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getProperties() {
		return properties;
	}

	public String getStack() {
		return stack;
	}
}
