package com.dorratra.introscope.console.thornhill.ui.util;

/**
 * This listener is used to receive MetricSpecifier change events
 * (i.e. user changes MetricSpecifier in some visual element and ...
 * this causes particular MetricSpecifier listener to get notified).
 */
public interface IMetricSpecifierChangeListener
{

    /**
     * This method will be called when a listened (by a particular listener) MetricSpecifier
     * object is changed.
     */
    public void IMetricSpecifierChangeListener_valueChanged();

}
