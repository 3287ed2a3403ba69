/*
 * Overrides two tracker callbacks so that, whatever thread calls them, each change is posted with
 * invokeLater and passed to the inherited notify methods on the Swing event thread.
 */
package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.ui.dataviewer.ADataProviderTrackerAdapter;
import com.dorratra.ui.ThresholdValue;

import javax.swing.SwingUtilities;

/**
 * Forwards data provider tracker changes to the listeners on the EDT.
 */
public class SwingDataProviderTrackerAdapter extends ADataProviderTrackerAdapter {

    public void IDataProviderTrackerListener_thresholdChanged(final ThresholdValue oldThreshold,
            final ThresholdValue newThreshold) {
        // The anonymous Runnable captures the old and new values, so listeners receive the pair
        // given at call time even though they run after this method returns.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                notifyListenersOfThresholdChange(oldThreshold, newThreshold);
            }

        });
    }

    public void IDataProviderTrackerListener_historicalQueryForceDisableChanged(final boolean oldValue,
            final boolean newValue) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                notifyListenersOfHistoricalQueryForceDisableChange(oldValue, newValue);
            }

        });
    }

}
