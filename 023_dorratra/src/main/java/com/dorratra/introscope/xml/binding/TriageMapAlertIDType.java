package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a triage map alert.
 *
 * <p>Java class for TriageMapAlertIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="TriageMapAlertIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseTriageMapAlertIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapAlertIDType")
public class TriageMapAlertIDType
    extends BaseTriageMapAlertIDType
{


}
