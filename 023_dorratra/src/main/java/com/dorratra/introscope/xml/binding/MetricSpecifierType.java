/*
 * Holds a single optional MetricSpecifierRegExp child element as a String. The regular expression
 * is stored as parsed, not compiled or checked here, and isSetMetricSpecifierRegExp is false when
 * the element was absent.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetricSpecifierType", propOrder = {
    "metricSpecifierRegExp"
})
public class MetricSpecifierType {

    @XmlElement(name = "MetricSpecifierRegExp")
    protected String metricSpecifierRegExp;

    public String getMetricSpecifierRegExp() {
        return metricSpecifierRegExp;
    }

    public void setMetricSpecifierRegExp(String value) {
        this.metricSpecifierRegExp = value;
    }

    public boolean isSetMetricSpecifierRegExp() {
        return (this.metricSpecifierRegExp!= null);
    }

}
