package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Utility class that wraps an <code>AMetricDataNotification</code> object, sets
 * the cursor to the wait cursor while we're waiting for any kind of data and
 * re-sets it to normal when we're done.
 */
public class UIFeedbackMetricDataNotification extends AMetricDataNotification {
    private final AMetricDataNotification fDelegate;
    private final Component fComponent;

    /**
     * The wait cursor is set as soon as the wrapper is built. Construct it only when the query is
     * about to start.
     */
    public UIFeedbackMetricDataNotification(Component component, AMetricDataNotification delegate) {
        fDelegate = delegate;
        fComponent = component;
        component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Passes incoming metric data to the delegate and restores the default
     * cursor.
     * 
     * @param incomingData - incoming data for this component.
     */
    @Override
    public void handleData(ITimeslicedResultSet incomingData) {
        // The delegate runs first and the cursor is reset afterwards. The first data batch already
        // restores the default cursor, even if more batches follow.
        fDelegate.handleData(incomingData);
        fComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Notifies the delegate that the query is complete and restores the
     * default cursor.
     */
    @Override
    public void queryComplete() {
        // Restores the default cursor even if no data ever arrived.
        fDelegate.queryComplete();
        fComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Should be called for any serious error condition that should stop the
     * query in process.
     * 
     * @param e
     *            - Exception to be reported.
     */
    @Override
    public void reportException(Exception e) {
        // The exception goes to the delegate first, then the cursor is restored, so an error does
        // not leave the wait cursor showing.
        fDelegate.reportException(e);
        fComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

}
