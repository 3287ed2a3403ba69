/*
 * Holds one metric's configuration as a mutable bean. It names the MBean by object name text, then
 * either an attribute or an operation with its parameter list. It also carries the metric name,
 * type and statistic type, and the value changes: a factor, an addition, a transformer name or a
 * transformer object. The constructors fill only the target fields and the rest come through
 * setters. getMetricTypeEnum turns the stored type text into an enum on each call, and clone gives
 * a shallow copy.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;

import java.util.List;
import java.util.Objects;

/**
 * One metric of the JMX configuration: the MBean (object name pattern) and its attribute or
 * operation (with parameters), the metric name pattern and type, and how the value is transformed
 * (factor, addition, a transformer class or script). Read from a module's YAML file
 * ("configElements:") or built for MBeans found by auto-configuration.
 */
public class BeanConfigElement implements Cloneable {

    /**
     * Kept as text; nothing here parses it into an ObjectName.
     */
    private String objectName;
    private String attribute;
    /**
     * Used instead of attribute for operation elements; the class itself does not stop both from
     * being set.
     */
    private String operationName;
    private List<String> operationParameters;
    private String metricName;
    /**
     * Free text, so an unknown type name shows up only as null from getMetricTypeEnum.
     */
    private String metricType;
    private String statisticType;
    private String valueTransformer;
    /**
     * Left out of equals, hashCode and toString, so two elements that differ only in this object
     * compare equal.
     */
    private MetricValueTransformer valueSpecialTransformer;
    /**
     * Defaults are 1.0 for the factor and 0.0 for the addition.
     */
    private double valueFactor = 1.0;
    private double valueAddition = 0.0;
    /**
     * True unless a configuration sets it otherwise.
     */
    private boolean singleValueTransfomer = true;

    public BeanConfigElement() {
    }

    /**
     * Attribute element; operationName and operationParameters stay null.
     */
    public BeanConfigElement(String objectName, String attribute) {
        this.objectName = objectName;
        this.attribute = attribute;
    }

    /**
     * Operation element; attribute stays null. The list is stored as given, not copied, so later
     * changes to it show up here.
     */
    public BeanConfigElement(String objectName, String operationName, List<String> operationParameters) {
        this.objectName = objectName;
        this.operationName = operationName;
        this.operationParameters = operationParameters;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public List<String> getOperationParameters() {
        return operationParameters;
    }

    public void setOperationParameters(List<String> operationParameters) {
        this.operationParameters = operationParameters;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    /**
     * The metric type as its enum (names as in the YAML files, any case), null when unset or
     * unknown.
     */
    public MetricType getMetricTypeEnum() {
        // Unset type gives null without reaching valueOf.
        if (metricType == null) {
            return null;
        }
        try {
            // Trims and upper-cases first, so " counter " is looked up as "COUNTER". A name with
            // no matching constant makes valueOf throw IllegalArgumentException, which becomes
            // null below.
            return MetricType.valueOf(metricType.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getStatisticType() {
        return statisticType;
    }

    public void setStatisticType(String statisticType) {
        this.statisticType = statisticType;
    }

    /**
     * A transformer class name, or the path of a JavaScript (.js) transformer.
     */
    public String getValueTransformer() {
        return valueTransformer;
    }

    public void setValueTransformer(String valueTransformer) {
        this.valueTransformer = valueTransformer;
    }

    public MetricValueTransformer getValueSpecialTransformer() {
        return valueSpecialTransformer;
    }

    public void setValueSpecialTransformer(MetricValueTransformer valueSpecialTransformer) {
        this.valueSpecialTransformer = valueSpecialTransformer;
    }

    public double getValueFactor() {
        return valueFactor;
    }

    public void setValueFactor(double valueFactor) {
        this.valueFactor = valueFactor;
    }

    public double getValueAddition() {
        return valueAddition;
    }

    public void setValueAddition(double valueAddition) {
        this.valueAddition = valueAddition;
    }

    /**
     * Whether the operation's result is one value (true, the default) or a set of values that a
     * transformer splits into several metrics.
     */
    public boolean isSingleValueTransfomer() {
        return singleValueTransfomer;
    }

    public void setSingleValueTransfomer(boolean singleValueTransfomer) {
        this.singleValueTransfomer = singleValueTransfomer;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields shallowly, so the operationParameters list and
            // valueSpecialTransformer are shared between original and copy.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable; wrapping it spares callers a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BeanConfigElement other = (BeanConfigElement) o;
        // Compares every field except valueSpecialTransformer. The parameter list compares by
        // content through List.equals, and the doubles compare with ==.
        return Objects.equals(objectName, other.objectName) && Objects.equals(attribute, other.attribute)
            && Objects.equals(operationName, other.operationName)
            && Objects.equals(operationParameters, other.operationParameters)
            && Objects.equals(metricName, other.metricName) && Objects.equals(metricType, other.metricType)
            && Objects.equals(statisticType, other.statisticType)
            && Objects.equals(valueTransformer, other.valueTransformer)
            && valueFactor == other.valueFactor && valueAddition == other.valueAddition
            && singleValueTransfomer == other.singleValueTransfomer;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the doubles and the boolean boxed by Objects.hash.
        return Objects.hash(objectName, attribute, operationName, operationParameters, metricName, metricType,
            statisticType, valueTransformer, valueFactor, valueAddition, singleValueTransfomer);
    }

    @Override
    public String toString() {
        // Leaves out the parameters, statistic type and value transformation.
        return "{objectName: " + objectName + ", attribute: " + attribute + ", operation: " + operationName
            + ", metricName: " + metricName + ", metricType: " + metricType + "}";
    }
}
