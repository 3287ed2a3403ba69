/*
 * Binds a data provider, a ValueType subtype, whose source is given by up to seven optional child
 * elements: metric grouping, calculator, alert, summary alert and image references, a full metric,
 * and a top-N filter. Each field has a getter, a setter and a null-based isSet check, and none of
 * them touch the others. The code therefore accepts any mix of the seven, including none.
 */
package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order in which the elements are marshalled, so reordering this list changes
 * the output XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataProviderType", propOrder = {
    "metricGroupingID",
    "calculatorID",
    "alertID",
    "summaryAlertID",
    "imageID",
    "fullMetric",
    "topNFilter"
})
public class DataProviderType
    extends ValueType
{
    // None of these elements is marked required, so any of them may be null after unmarshalling;
    // callers should check the matching isSet method first.
    @XmlElement(name = "MetricGroupingID")
    protected MetricGroupingIDType metricGroupingID;
    @XmlElement(name = "CalculatorID")
    protected CalculatorIDType calculatorID;
    @XmlElement(name = "AlertID")
    protected AlertIDType alertID;
    @XmlElement(name = "SummaryAlertID")
    protected SummaryAlertIDType summaryAlertID;
    @XmlElement(name = "ImageID")
    protected ImageIDType imageID;
    @XmlElement(name = "FullMetric")
    protected FullMetricType fullMetric;
    @XmlElement(name = "TopNFilter")
    protected TopNFilterType topNFilter;

    public MetricGroupingIDType getMetricGroupingID() {
        return metricGroupingID;
    }

    public void setMetricGroupingID(MetricGroupingIDType value) {
        this.metricGroupingID = value;
    }

    // A null test only; the same pattern holds for every isSet method in this class.
    public boolean isSetMetricGroupingID() {
        return (this.metricGroupingID!= null);
    }

    public CalculatorIDType getCalculatorID() {
        return calculatorID;
    }

    public void setCalculatorID(CalculatorIDType value) {
        this.calculatorID = value;
    }

    public boolean isSetCalculatorID() {
        return (this.calculatorID!= null);
    }

    public AlertIDType getAlertID() {
        return alertID;
    }

    public void setAlertID(AlertIDType value) {
        this.alertID = value;
    }

    public boolean isSetAlertID() {
        return (this.alertID!= null);
    }

    public SummaryAlertIDType getSummaryAlertID() {
        return summaryAlertID;
    }

    public void setSummaryAlertID(SummaryAlertIDType value) {
        this.summaryAlertID = value;
    }

    public boolean isSetSummaryAlertID() {
        return (this.summaryAlertID!= null);
    }

    public ImageIDType getImageID() {
        return imageID;
    }

    public void setImageID(ImageIDType value) {
        this.imageID = value;
    }

    public boolean isSetImageID() {
        return (this.imageID!= null);
    }

    public FullMetricType getFullMetric() {
        return fullMetric;
    }

    public void setFullMetric(FullMetricType value) {
        this.fullMetric = value;
    }

    public boolean isSetFullMetric() {
        return (this.fullMetric!= null);
    }

    public TopNFilterType getTopNFilter() {
        return topNFilter;
    }

    public void setTopNFilter(TopNFilterType value) {
        this.topNFilter = value;
    }

    // True whenever a filter object is present, whatever the filter contains.
    public boolean isSetTopNFilter() {
        return (this.topNFilter!= null);
    }

}
