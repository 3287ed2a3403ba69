/*
 * Single callback that receives a metric grouping type code as an int.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

public interface IESETypeChangeListener
{
    public void IESETypeChangeListener_eseTypeChanged(int metricGroupingType);
}
