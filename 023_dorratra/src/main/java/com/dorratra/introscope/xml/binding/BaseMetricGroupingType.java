package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A metric grouping of either kind; the subclasses say how its metrics are chosen.
 *
 * <p>Java class for BaseMetricGroupingType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="BaseMetricGroupingType">
 *   &lt;complexContent>
 *     &lt;extension base="{}ElementType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseMetricGroupingType")
@XmlSeeAlso({
    MetricGroupingType.class,
    MapEntityMetricGroupingType.class
})
public abstract class BaseMetricGroupingType
    extends ElementType
{


}
