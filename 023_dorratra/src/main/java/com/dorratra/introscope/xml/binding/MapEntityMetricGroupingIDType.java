package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the metric grouping of an application map entity.
 *
 * <p>Java class for MapEntityMetricGroupingIDType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="MapEntityMetricGroupingIDType">
 *   &lt;complexContent>
 *     &lt;extension base="{}BaseMetricGroupingIDType">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MapEntityMetricGroupingIDType")
public class MapEntityMetricGroupingIDType
    extends BaseMetricGroupingIDType
{


}
