package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An alert of the triage map; the subclasses say what it watches.
 *
 * <p>Java class for BaseTriageMapAlertType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="BaseTriageMapAlertType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseAlertType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseTriageMapAlertType")
@XmlSeeAlso({
    BaseTriageMapEntityAlertType.class,
    TriageMapContributingAlertType.class
})
public abstract class BaseTriageMapAlertType
    extends BaseAlertType
{


}
