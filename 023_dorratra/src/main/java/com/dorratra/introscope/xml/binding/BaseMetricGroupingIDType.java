package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a metric grouping of either kind; the subclasses name the kind.
 *
 * <p>Java class for BaseMetricGroupingIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="BaseMetricGroupingIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseMetricGroupingIDType")
@XmlSeeAlso({
    MetricGroupingIDType.class,
    MapEntityMetricGroupingIDType.class
})
public class BaseMetricGroupingIDType
    extends BaseIDType
{


}
