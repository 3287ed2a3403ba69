/*
 * Another DataGroupType variant, holding MetricGrouping entries in one list. getMetricGrouping
 * creates the list on its first call and returns the live list, so entries are added through it.
 * isSetMetricGrouping stays false until the list holds at least one item, and unsetMetricGrouping
 * resets it to null.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricGroupingDataGroup", propOrder = {
    "metricGrouping"
})
public class MetricGroupingDataGroup
    extends DataGroupType
{

    @XmlElement(name = "MetricGrouping")
    protected List<MetricGroupingType> metricGrouping;

    public List<MetricGroupingType> getMetricGrouping() {
        if (metricGrouping == null) {
            metricGrouping = new ArrayList<MetricGroupingType>();
        }
        return this.metricGrouping;
    }

    public boolean isSetMetricGrouping() {
        return ((this.metricGrouping!= null)&&(!this.metricGrouping.isEmpty()));
    }

    public void unsetMetricGrouping() {
        this.metricGrouping = null;
    }

}
