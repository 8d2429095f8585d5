/*
 * JAXB-bound bean for one defect-link element that maps its hyphenated child elements to fields
 * with plain getters and setters. The link joins a first endpoint, known only by id, to a second
 * endpoint described by id, name, status and type. It also carries a comment, an owner and a
 * creation time. The access type is NONE, so only annotated fields take part in binding, and any
 * new field needs its own XmlElement annotation.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="defect-link")
@XmlAccessorType(XmlAccessType.NONE)
public class HPDefectLink {
	@XmlElement(name="comment")
	private String comment;
	/**
	 * The creation time stays a string, and no date parsing happens here.
	 */
	@XmlElement(name="creation-time")
	private String creationTime;
	/**
	 * Numeric ids bind to int, so an absent element reads as 0 rather than null.
	 */
	@XmlElement(name="first-endpoint-id")
	private int firstEndPointId;
	@XmlElement(name="id")
	private int id;
	@XmlElement(name="owner")
	private String owner;
	@XmlElement(name="second-endpoint-id")
	private int secondEndPointId;
	@XmlElement(name="second-endpoint-name")
	private String secondEndPointName;
	@XmlElement(name="second-endpoint-status")
	private String secondEndPointStatus;
	@XmlElement(name="second-endpoint-type")
	private String secondEndPointType;
	
	public String getComment() { return comment; }
	public void setComment( String comment ) { this.comment = comment; }
	public String getCreationTime() { return creationTime; }
	public void setCreationTime( String creationTime ) { this.creationTime = creationTime; }
	public int getFirstEndPointId() { return firstEndPointId; }
	public void setFirstEndPointId( int firstEndPointId ) { this.firstEndPointId = firstEndPointId; }
	public int getId() { return id; }
	public void setId( int id ) { this.id = id; }
	public String getOwner() { return owner; }
	public void setOwner( String owner ) { this.owner = owner; }
	public int getSecondEndPointId() { return secondEndPointId; }
	public void setSecondEndPointId( int secondEndPointId ) { this.secondEndPointId = secondEndPointId; }
	public String getSecondEndPointName() { return secondEndPointName; }
	public void setSecondEndPointName( String secondEndPointName ) { this.secondEndPointName = secondEndPointName; }
	public String getSecondEndPointStatus() { return secondEndPointStatus; }
	public void setSecondEndPointStatus( String secondEndPointStatus ) { this.secondEndPointStatus = secondEndPointStatus; }
	public String getSecondEndPointType() { return secondEndPointType; }
	public void setSecondEndPointType( String secondEndPointType ) { this.secondEndPointType = secondEndPointType; }
}
