package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a customer experience entity of the application map by the base ID's
 * management module, construct and domain names.
 *
 * <p>Java class for CEIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="CEIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}EntityIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CEIDType")
public class CEIDType
    extends EntityIDType
{


}
