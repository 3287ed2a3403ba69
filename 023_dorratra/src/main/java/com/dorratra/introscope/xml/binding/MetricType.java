/*
 * Describes one metric through three optional children, Path, MetricName and MetricType, written
 * in that order. Each is stored as parsed, and a null field means the element was absent, which
 * the matching isSet method reports. The MetricType child is bound to MetricTypeType, which holds
 * its own elements and attributes.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricType", propOrder = {
    "path",
    "metricName",
    "metricType"
})
public class MetricType {

    @XmlElement(name = "Path")
    protected PathType path;
    @XmlElement(name = "MetricName")
    protected String metricName;
    // The field and the element share the name MetricType with this class, but the field's type is
    // MetricTypeType.
    @XmlElement(name = "MetricType")
    protected MetricTypeType metricType;

  
    public PathType getPath() {
        return path;
    }

  
    public void setPath(PathType value) {
        this.path = value;
    }

  
    public boolean isSetPath() {
        return (this.path!= null);
    }

    
    public String getMetricName() {
        return metricName;
    }

   
    public void setMetricName(String value) {
        this.metricName = value;
    }

  
    public boolean isSetMetricName() {
        return (this.metricName!= null);
    }

  
    public MetricTypeType getMetricType() {
        return metricType;
    }

  
    public void setMetricType(MetricTypeType value) {
        this.metricType = value;
    }

   
    public boolean isSetMetricType() {
        return (this.metricType!= null);
    }

}
