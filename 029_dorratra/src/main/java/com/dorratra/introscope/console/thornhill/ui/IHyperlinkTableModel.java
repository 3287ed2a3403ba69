package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.spec.metric.MetricData;

/**
 * Provides an interface with which we can find out what object the user is hyperlinking to. This will not work for lists
 * where elements are removed and inserted frequently. It is more intended for find result viewers type things.  
 *
 */
public interface IHyperlinkTableModel
{

    /**
     * Gets an element for a row in the list.
     * 
     * @param rowIndex
     *          the index of the requested element.
     */
    public abstract MetricData getDataForRow(int rowIndex);

}
