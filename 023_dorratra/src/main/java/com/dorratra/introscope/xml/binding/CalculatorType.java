/*
 * Binds one calculator definition, written after the ElementType content in the propOrder
 * sequence: a metric grouping reference, two integer codes, a metric, a frequency and a
 * record-type string. The object fields report presence with null checks. The two int fields
 * cannot be absent, so they always report as set.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CalculatorType", propOrder = {
    "metricGroupingID",
    "calculatorOperator",
    "calculatorMetricType",
    "metric",
    "frequency",
    "databaseRecordType"
})
public class CalculatorType
    extends ElementType
{
    @XmlElement(name = "MetricGroupingID", required = true)
    protected MetricGroupingIDType metricGroupingID;
    // A primitive int, so a missing element leaves the field at Java's default of 0, which cannot
    // be told apart from an explicit 0.
    @XmlElement(name = "CalculatorOperator")
    protected int calculatorOperator;
    @XmlElement(name = "CalculatorMetricType")
    protected int calculatorMetricType;
    @XmlElement(name = "Metric", required = true)
    protected MetricType metric;
    @XmlElement(name = "Frequency", required = true)
    protected FrequencyType frequency;
    // A plain string, and isSetDatabaseRecordType only tests for null, so an empty string still
    // counts as set.
    @XmlElement(name = "DatabaseRecordType", required = true)
    protected String databaseRecordType;

    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    public boolean isSetMetricGroupingID() {
        return (this.metricGroupingID!= null);
    }

    public int getCalculatorOperator() {
        return calculatorOperator;
    }

    public void setCalculatorOperator(int value) {
        this.calculatorOperator = value;
    }

    // Always true because an int field has no null state; isSetCalculatorMetricType returns true
    // for the same reason.
    public boolean isSetCalculatorOperator() {
        return true;
    }

    public int getCalculatorMetricType() {
        return calculatorMetricType;
    }

    public void setCalculatorMetricType(int value) {
        this.calculatorMetricType = value;
    }

    public boolean isSetCalculatorMetricType() {
        return true;
    }

    public MetricType getMetric() {
        return metric;
    }

    public void setMetric(MetricType value) {
        this.metric = value;
    }

    // Presence is a null test only; it does not look inside the metric.
    public boolean isSetMetric() {
        return (this.metric!= null);
    }

    public FrequencyType getFrequency() {
        return frequency;
    }

    public void setFrequency(FrequencyType value) {
        this.frequency = value;
    }

    public boolean isSetFrequency() {
        return (this.frequency!= null);
    }

    public String getDatabaseRecordType() {
        return databaseRecordType;
    }

    public void setDatabaseRecordType(String value) {
        this.databaseRecordType = value;
    }

    public boolean isSetDatabaseRecordType() {
        return (this.databaseRecordType!= null);
    }

}
