/**
 * Makes the ds namespace the default, unprefixed namespace for this package and qualifies every
 * element with it.
 */
@XmlSchema(namespace = "https://jazz.net/ns/hpqm/ds#", xmlns = @XmlNs(namespaceURI = "https://jazz.net/ns/hpqm/ds#", prefix = ""), elementFormDefault = XmlNsForm.QUALIFIED)
package com.ibm.oslc.qm.adapter.hpqc.ds;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
