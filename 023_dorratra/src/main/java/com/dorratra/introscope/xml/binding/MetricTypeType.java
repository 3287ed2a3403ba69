/*
 * Binds a MetricType element with three optional underlying-type children, each in its own field,
 * plus the ConstantProperty and MetricTypeMask attributes. The three child fields are independent,
 * so any combination of them may be set, and each is null when absent. On output the children
 * follow propOrder: Integer, then Long, then String.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricTypeType", propOrder = {
    "underlyingIntegerMetricType",
    "underlyingLongMetricType",
    "underlyingStringMetricType"
})
public class MetricTypeType {

    @XmlElement(name = "UnderlyingIntegerMetricType")
    protected UnderlyingIntegerMetricTypeType underlyingIntegerMetricType;
    @XmlElement(name = "UnderlyingLongMetricType")
    protected UnderlyingLongMetricTypeType underlyingLongMetricType;
    @XmlElement(name = "UnderlyingStringMetricType")
    protected UnderlyingStringMetricTypeType underlyingStringMetricType;
    // Both attributes pass through CollapsedStringAdapter, which trims and collapses whitespace on
    // unmarshal, so " 0  1 " becomes "0 1". ConstantProperty is required by the schema but is
    // still null when it is missing and no validation runs.
    @XmlAttribute(name = "ConstantProperty", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String constantProperty;
    // Optional, and not interpreted here; the mask is kept as a collapsed String, not parsed as a
    // number.
    @XmlAttribute(name = "MetricTypeMask")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String metricTypeMask;

 
    public UnderlyingIntegerMetricTypeType getUnderlyingIntegerMetricType() {
        return underlyingIntegerMetricType;
    }

  
    public void setUnderlyingIntegerMetricType(UnderlyingIntegerMetricTypeType value) {
        this.underlyingIntegerMetricType = value;
    }

   
    // Tests only this field for null, so it says nothing about the other two underlying children.
    public boolean isSetUnderlyingIntegerMetricType() {
        return (this.underlyingIntegerMetricType!= null);
    }

  
    public UnderlyingLongMetricTypeType getUnderlyingLongMetricType() {
        return underlyingLongMetricType;
    }

   
    public void setUnderlyingLongMetricType(UnderlyingLongMetricTypeType value) {
        this.underlyingLongMetricType = value;
    }

   
    public boolean isSetUnderlyingLongMetricType() {
        return (this.underlyingLongMetricType!= null);
    }

  
    public UnderlyingStringMetricTypeType getUnderlyingStringMetricType() {
        return underlyingStringMetricType;
    }

   
    public void setUnderlyingStringMetricType(UnderlyingStringMetricTypeType value) {
        this.underlyingStringMetricType = value;
    }

   
    public boolean isSetUnderlyingStringMetricType() {
        return (this.underlyingStringMetricType!= null);
    }

   
    public String getConstantProperty() {
        return constantProperty;
    }

    
    public void setConstantProperty(String value) {
        this.constantProperty = value;
    }

   
    public boolean isSetConstantProperty() {
        return (this.constantProperty!= null);
    }

    
    public String getMetricTypeMask() {
        return metricTypeMask;
    }

   
    public void setMetricTypeMask(String value) {
        this.metricTypeMask = value;
    }

   
    public boolean isSetMetricTypeMask() {
        return (this.metricTypeMask!= null);
    }

}
