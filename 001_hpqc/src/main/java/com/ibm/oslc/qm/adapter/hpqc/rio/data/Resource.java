package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reference to a resource (rdf:resource) or the resource itself inlined.
 * As a document root it is the rdf:RDF element holding the inlined resources.
 */
@XmlRootElement(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "RDF")
@XmlAccessorType(XmlAccessType.FIELD)
public class Resource<T>
{
	@XmlAttribute(namespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#", name = "resource")
	private String		resource;

	@XmlAttribute(namespace = "http://purl.org/dc/terms/", name = "title")
	private String		title;

	/**
	 * Lax: elements of known classes unmarshal to objects and others stay DOM elements, so entries
	 * are not always of type T at runtime.
	 */
	@XmlAnyElement(lax = true)
	private List<T>		any = new ArrayList<T>();

	/**
	 * Used by JAXB.
	 */
	public Resource()
	{
	}

	/**
	 * @param value a URI string for a reference, otherwise the resource to inline
	 */
	public Resource(T value)
	{
		// A String always becomes a reference and can't be inlined through this constructor; null
		// is not a String, so it lands in the list.
		if (value instanceof String)
		{
			this.resource = (String) value;
		}
		else
		{
			this.any.add(value);
		}
	}

	public String getResource()
	{
		return resource;
	}

	public void setResource(String resource)
	{
		this.resource = resource;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public T getInline()
	{
		// Only the first entry is returned, or null when the list is empty.
		return any.isEmpty() ? null : any.get(0);
	}

	public void setInline(T inline)
	{
		// Clears first, so exactly one entry remains.
		any.clear();
		any.add(inline);
	}

	public List<T> getAny()
	{
		return any;
	}
}
