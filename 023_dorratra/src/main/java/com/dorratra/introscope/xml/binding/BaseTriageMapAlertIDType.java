package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies an alert of the triage map; the subclasses name the kind.
 *
 * <p>Java class for BaseTriageMapAlertIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="BaseTriageMapAlertIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseAlertIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseTriageMapAlertIDType")
@XmlSeeAlso({
    TriageMapAlertIDType.class,
    TriageMapSummaryAlertIDType.class,
    TriageMapContributingAlertIDType.class
})
public class BaseTriageMapAlertIDType
    extends BaseAlertIDType
{


}
