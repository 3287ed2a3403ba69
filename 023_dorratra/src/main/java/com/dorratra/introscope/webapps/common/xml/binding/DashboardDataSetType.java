package com.dorratra.introscope.webapps.common.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DashboardDataSetType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="DashboardDataSetType">
 *   &lt;complexContent>
 *     &lt;extension base="{}DataSetType">
 *       &lt;attribute name="UID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DashboardDataSetType")
public class DashboardDataSetType
    extends DataSetType
{

    /**
     * UID is required in the schema, but a null value can still be set. A null uid leaves the
     * attribute out of the written XML. Field access means JAXB writes this field directly when
     * reading XML, bypassing setUID.
     */
    @XmlAttribute(name = "UID", required = true)
    protected String uid;

    /**
     * Gets the value of the uid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUID() {
        return uid;
    }

    /**
     * Sets the value of the uid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUID(String value) {
        this.uid = value;
    }

}
