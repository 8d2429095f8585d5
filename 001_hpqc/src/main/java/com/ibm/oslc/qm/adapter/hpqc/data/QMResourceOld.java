/*
 * An empty abstract class whose JAXB accessor type NONE binds no members unless they are
 * annotated.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType (XmlAccessType.NONE)
public abstract class QMResourceOld
{
}
