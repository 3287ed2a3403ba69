package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a business transaction component of the application map by the base ID's
 * management module, construct and domain names.
 *
 * <p>Java class for BTCIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="BTCIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}EntityIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BTCIDType")
public class BTCIDType
    extends EntityIDType
{


}
