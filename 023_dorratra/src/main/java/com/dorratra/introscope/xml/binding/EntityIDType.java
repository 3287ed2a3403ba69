package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         This is an abstract type from which all Entity IDs must inherit.
 *               
 * 
 * <p>Java class for EntityIDType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EntityIDType">
 *   &lt;complexContent>
 *     &lt;extension base="BaseIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityIDType")
@XmlSeeAlso({
    // This type is abstract with no fields of its own. Listing the subclasses lets JAXB resolve
    // xsi:type on an EntityIDType slot to one of them. A new ID type must be added here or a
    // context built from this type will not know it.
    BSIDType.class,
    SocketGroupByFEIDType.class,
    BackendCallByFEIDType.class,
    FrontendHealthIDType.class,
    BTIDType.class,
    SocketCallByFEIDType.class,
    BackendCallGroupByFEIDype.class,
    CEIDType.class,
    FrontendIDType.class,
    BTCIDType.class
})
public abstract class EntityIDType
    extends BaseIDType
{


}
