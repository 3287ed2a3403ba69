package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A summary alert of a triage map entity.
 *
 * <p>Java class for TriageMapSummaryAlertType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="TriageMapSummaryAlertType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseTriageMapEntityAlertType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TriageMapSummaryAlertType")
public class TriageMapSummaryAlertType
    extends BaseTriageMapEntityAlertType
{


}
