package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies an alert of any kind; the subclasses name the kind.
 *
 * <p>Java class for BaseAlertIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="BaseAlertIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseAlertIDType")
@XmlSeeAlso({
    AlertIDType.class,
    SummaryAlertIDType.class,
    BaseTriageMapAlertIDType.class
})
public class BaseAlertIDType
    extends BaseIDType
{


}
