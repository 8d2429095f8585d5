/*
 * Models a person as both a JAXB-bound FOAF element and an OSLC4J resource, so the same object can
 * be written as plain XML or as RDF. JAXB reads the annotated fields and OSLC4J reads the
 * annotated getters, and the two sets overlap without matching. Equality depends only on the about
 * URI inherited from AbstractResource.
 */
package com.ibm.oslc.qm.adapter.hpqc.rio.data;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

@XmlRootElement(namespace = "http://xmlns.com/foaf/0.1/", name = "Person")
@XmlAccessorType(XmlAccessType.NONE)
@OslcNamespace("http://xmlns.com/foaf/0.1/")
@OslcResourceShape(title = "Person", describes = "http://xmlns.com/foaf/0.1/Person")
public class Person extends AbstractResource implements IConstants
{
	@XmlElement(namespace = "http://xmlns.com/foaf/0.1/", name = "name")
	private String	name;

	@XmlElement(namespace = "http://xmlns.com/foaf/0.1/", name = "http://xmlns.com/foaf/0.1/givenName")
	private String	givenName;

	@XmlElement(namespace = "http://xmlns.com/foaf/0.1/", name = "http://xmlns.com/foaf/0.1/familyName")
	private String	familyName;

	@XmlElement(namespace = "http://xmlns.com/foaf/0.1/", name = "http://xmlns.com/foaf/0.1/nick")
	private String	nickName;

	@XmlElement(namespace = "http://purl.org/dc/terms/", name = "identifier")
	private String	identifier;

	/**
	 * mbox and phone reach RDF only through the OSLC annotations on their getters; email has no
	 * JAXB or OSLC annotation, so it is held in memory only.
	 */
	private URI		mbox;
	private String	email;
	private String	phone;

	/**
	 * Records the about URI through AbstractResource, then adds one rdf:type URI to the resource's
	 * types; URISyntaxException is declared because the URI constructor is checked.
	 */
	public Person(URI about) throws URISyntaxException
	{
		super(about);
		this.addType(new URI("https://jazz.net/ns/hpqm#user"));
	}

	/**
	 * No-argument form for reflective creation by JAXB or OSLC4J; it sets no about URI and adds no
	 * type, so the about URI must be set before equals is called.
	 */
	public Person()
	{

	}

	@OslcDescription("The full name of a person expressed as simple text string.")
	@OslcName("name")
	@OslcPropertyDefinition("http://xmlns.com/foaf/0.1/name")
	@OslcTitle("name")
	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	@OslcDescription("Given name of person expressed as simple text string.")
	@OslcName("givenName")
	@OslcPropertyDefinition("http://xmlns.com/foaf/0.1/givenName")
	@OslcTitle("givenName")
	public String getGivenName()
	{
		return givenName;
	}

	public void setGivenName(final String givenName)
	{
		this.givenName = givenName;
	}

	@OslcDescription("Family name of person expressed as simple text string.")
	@OslcName("familyName")
	@OslcPropertyDefinition("http://xmlns.com/foaf/0.1/familyName")
	@OslcTitle("familyName")
	public String getFamilyName()
	{
		return familyName;
	}

	public void setFamilyName(final String familyName)
	{
		this.familyName = familyName;
	}

	@OslcDescription("Principal Name (unique identifier) of entity.")
	@OslcName("identifier")
	@OslcPropertyDefinition("http://purl.org/dc/terms/identifier")
	@OslcTitle("identifier")
	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(final String identifier)
	{
		this.identifier = identifier;
	}

	@OslcName("mbox")
	@OslcPropertyDefinition("http://xmlns.com/foaf/0.1/mbox")
	public URI getMbox()
	{
		return this.mbox;
	}

	public void setMbox(final URI mbox)
	{
		this.mbox = mbox;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(final String email)
	{
		this.email = email;
	}

	@OslcName("phone")
	@OslcPropertyDefinition("http://xmlns.com/foaf/0.1/phone")
	public String getPhone()
	{
		return this.phone;
	}

	public void setPhone(final String phone)
	{
		this.phone = phone;
	}

	/**
	 * OSLC names this property nick, the field is nickName and the accessors say Nickname; JAXB
	 * binds the same field through its own annotation.
	 */
	@OslcName("nick")
	@OslcPropertyDefinition("http://xmlns.com/foaf/0.1/nick")
	public String getNickname()
	{
		return nickName;
	}

	public void setNickname(final String nickName)
	{
		this.nickName = nickName;
	}

	/**
	 * Two persons are equal exactly when their about URIs are equal and every other field is
	 * ignored, so two Person objects with URI u and names A and B compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof Person)
		{
			return ((Person) obj).getAbout().equals(this.getAbout());
		}
		return false;
	}

}
