package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a triage map summary alert.
 *
 * <p>Java class for TriageMapSummaryAlertIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="TriageMapSummaryAlertIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseTriageMapAlertIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapSummaryAlertIDType")
public class TriageMapSummaryAlertIDType
    extends BaseTriageMapAlertIDType
{


}
