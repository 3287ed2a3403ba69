package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a report template by its management module, construct and domain names.
 *
 * <p>Java class for ReportTemplateIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ReportTemplateIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportTemplateIDType")
public class ReportTemplateIDType
    extends BaseIDType
{


}
