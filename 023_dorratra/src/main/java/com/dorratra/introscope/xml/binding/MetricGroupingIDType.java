package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a metric grouping.
 *
 * <p>Java class for MetricGroupingIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="MetricGroupingIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseMetricGroupingIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricGroupingIDType")
public class MetricGroupingIDType
    extends BaseMetricGroupingIDType
{


}
