/*
 * Builds and runs one asynchronous metric query covering every column of a metric data table.
 * setupQuery first closes any earlier result set, then collects each column's non-null specifier,
 * ORs them into one specifier and submits a query over the builder's historical range, with
 * results delivered to a new DataHandler. The new result set is registered with the helper only
 * after the query is submitted without error. On failure the field is cleared, so a later
 * closeQuery has nothing to close.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Data-driven table model implementation to display agent information for an application.  
 */
public class ApplicationAgentMetricDataTableModel extends MetricDataTableModel {
    private static final long serialVersionUID = -965540997216396765L;
    
    
    public ApplicationAgentMetricDataTableModel(Element element, AComponentBuilder builder) throws BadDocumentException {
        super(element, builder);
    }
    
    /**
     * Releases the previous result set and nulls the field, so a repeated setupQuery does not
     * leave the earlier result set open.
     */
    private void closeQuery() {
        if (fResultSet != null) {
            fResultSet.close();
            fResultSet = null;
        }
    }
    
    @Override
    public void setupQuery() {
        closeQuery();
        List<IMetricSpecifier> specifiers = new ArrayList<IMetricSpecifier>();
        try {
            for (int i = 0; i < getColumnCount(); i++) {
                IMetricSpecifier spec = getColumn(i).getSpecifier();
                if (spec != null) {
                    specifiers.add(spec);
                }
            }
        } catch (Exception e) {
            // A failure while reading column specifiers is only logged verbosely; the query still
            // runs with whatever specifiers were gathered before the failure.
            fHelper.getUserInterfaceServices().getGenericServices().IGenericServices_getModuleFeedback().verbose(e);
        }
        
        fResultSet = new AsyncMetricDataResultSet(fHelper.getMainPostOffice(), new DataHandler());
        BooleanOrMetricSpecifier spec = new BooleanOrMetricSpecifier(specifiers.toArray(new MetricSpecifier[]{}));
        MetricDataQuery query = new MetricDataQuery(spec, fBuilder.getHistoricalRange());
        // historical ranges are aggregated over the whole range
        if (!fBuilder.getHistoricalRange().isLive()) {
            query.setTimeAggregateAllResults(true);
        }
        try {
            fHelper.getMetricDataManager().executeAsyncQuery(fHelper.getSessionToken(), query, fResultSet);
            // Registration follows a successful submission, so the helper tracks only result sets
            // whose query was accepted.
            fHelper.addAsyncMetricDataResultSet(fResultSet);
        } catch (Exception e) {
            fHelper.getFeedback().error(e);
            fResultSet = null;
        }
    }
}
