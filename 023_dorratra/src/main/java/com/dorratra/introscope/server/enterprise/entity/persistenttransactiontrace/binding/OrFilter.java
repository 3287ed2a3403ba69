/*
 * Binds the OrFilter XML element with the same inherited TracerList child list as AndFilter,
 * differing from it only in element name.
 */
package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "OrFilter")
public class OrFilter extends TracerList {

}
