/*
 * Abstract base for the data group element types. It has no content of its own and serves as the
 * common type that the listed subclasses extend.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataGroupType")
@XmlSeeAlso({
    DashboardDataGroup.class,
    MapEntityMetricGroupingDataGroup.class,
    ReportDataGroup.class,
    MetricGroupingDataGroup.class,
    AlertDataGroup.class,
    SnmpCollectionDataGroup.class,
    EntityDataGroup.class,
    UnmonitoredComponentGroupDataGroup.class,
    CalculatorDataGroup.class,
    DifferentialControlDataGroup.class,
    ActionDataGroup.class,
    ImageDataGroup.class,
    TriageMapAlertDataGroup.class
})
public abstract class DataGroupType {

}
