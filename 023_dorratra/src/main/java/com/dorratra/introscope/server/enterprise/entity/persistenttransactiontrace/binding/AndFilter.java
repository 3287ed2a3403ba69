/*
 * Binds the AndFilter XML element, whose whole content is the mixed list of nested filter elements
 * inherited from TracerList, kept in document order.
 */
package com.dorratra.introscope.server.enterprise.entity.persistenttransactiontrace.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "AndFilter")
public class AndFilter extends TracerList {

}
