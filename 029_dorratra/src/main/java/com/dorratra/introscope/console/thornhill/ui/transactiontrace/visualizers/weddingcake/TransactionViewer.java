/*
 * Shows the selected transaction traces as wedding cakes (nested call segments) in a snapshot
 * pane, above a component detail pane and below a header with a zoom slider. noticeInitialized
 * reads whether multiple selection is allowed and builds the panes. After that,
 * displayTransactionTraceData trims the selection and, for a single live trace, adds its
 * correlated traces. refreshTransactionTraceData then pushes the data into the header and snapshot
 * pane and fits the zoom to the window width. The snapshot and detail panes share one
 * TimeUnitsHelper, and the header's slider drives the snapshot pane's ZoomHelper.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.introscope.console.thornhill.manager.prefs.PreferencesManager;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.ATransactionTraceViewer;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.HeaderPane;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TransactionViewer extends ATransactionTraceViewer {
    private static final long serialVersionUID = 3460934051944247989L;

    /**
     *	Maximum number of traces that can be selected to display the
     *	"weddingcake" pane.  Even if the user selects more, only this
     *  many will be used.
     *
     */
    private static final int kMaxTransactionsToVisualize = 8;

    /**
     *	Contains the wedding cakes of the displayed traces.
     */
    private TransactionSnapshotPane fSnapshotPane;

    /**
     *	Contains the table header.
     */
    private MyHeaderPane fHeaderPane;

    /**
     *  Contains all of the component detail.  This component
     *  is placed inside a scroller for easy scrolling.
     */
    private ComponentDetailPane fDetailPane;

    /**
     *  Contains the component detail scroller.
     */
    private JScrollPane fDetailScroller;

    /**
     *	Default height of the snapshot area above the component detail.
     */
    private static final int kDefaultHeight = 140;

    /**
     *	All of the TransactionTraceData objects that this viewer will display weddingcakes for.
     *  When correlated traces are looked up, this holds the selected transaction together
     *  with its correlated traces, sorted.
     */
    private TransactionTraceData[] fTransactionTraceData;

    /**
     *	The transaction selected by the user.
     */
    private TransactionTraceData fSelectedTransactionTraceData;

    public TransactionViewer() {
		super();
	}

    public void noticeInitialized() {
        setName(
            fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("TraceView"));
        // The default passed is the string "false", so multiple selection stays off unless the
        // server property says otherwise.
        setMultipleTransactionViewingSupported(
            getServerBooleanPropertySafe(
                getTransactionTracerUserInterface().getConsole().getAllManagersHandle().getPreferencesManager(),
                "introscope.enterprisemanager.workstation.transactionviewer.allow.multiple.selection",
                Boolean.toString(false)));
        // Asserted before any Swing component is created in initUI.
        SwingAssertion.assertSwingSafe();
        initUI();
    }

    private static boolean getServerBooleanPropertySafe(PreferencesManager preferencesManager, String property, String defaultValue)
    {
        // Boolean.valueOf yields true only for "true", ignoring case; any other text, including a
        // malformed setting, gives false.
        return Boolean.valueOf(preferencesManager.getServerPropertySafe(property, defaultValue)).booleanValue();
    }

    private void initUI() {
        fDetailPane = new ComponentDetailPane(fGenericServices, getTransactionTracerUserInterface());
        // The detail pane must exist first because the snapshot pane is handed it at construction.
        fSnapshotPane = new TransactionSnapshotPane(fGenericServices, fDetailPane, this);

        //share the same units helper
        fDetailPane.setTimeUnits(fSnapshotPane.getTimeUnitsHelper());
        // MyHeaderPane's constructor reads fSnapshotPane's time units and zoom helper, so it must
        // be built after the snapshot pane.
        fHeaderPane = new MyHeaderPane();
        // 20 and 30 are the Swing constants VERTICAL_SCROLLBAR_AS_NEEDED and
        // HORIZONTAL_SCROLLBAR_AS_NEEDED.
        JScrollPane snapShotScroller = new JScrollPane(fSnapshotPane, 20, 30);
        JScrollPane detailScroller = new JScrollPane(fDetailPane, 20, 30);
        // Kept so refreshTransactionTraceData and fitTraceToWindow can read the viewport width and
        // the vertical scroll bar width.
        fDetailScroller = detailScroller;

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(2, 2, 2, 2));
        add(fHeaderPane, BorderLayout.NORTH);
        AccessibilityUtils.setWilyOnFocusBorder(fHeaderPane);

        // The snapshot pane sits above the detail pane. The divider position of 140 pixels is the
        // height of the snapshot pane.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, snapShotScroller, detailScroller);
        split.setOneTouchExpandable(true);
        split.setDividerLocation(kDefaultHeight);
        // Setting the last location as well makes a one-touch expand return the divider to 140
        // pixels rather than to an unset position.
        split.setLastDividerLocation(kDefaultHeight);
        add(split, BorderLayout.CENTER);
    }

    /**
     * Treats ttd[0] as the selected trace and replaces the array with that trace followed by its
     * correlated traces, then stores and returns a sorted copy. For example, [A] with correlated
     * [B, C] becomes [A, B, C], which is then ordered by TransactionTraceComparator. If the lookup
     * throws, the input array is kept. On empty input only the selection is cleared, and the
     * previous fTransactionTraceData is returned unchanged.
     */
    public TransactionTraceData[] setCorrelatedTraces(TransactionTraceData[] ttd) {
        if (ttd.length >= 1) {
            fSelectedTransactionTraceData = ttd[0];
            try {
                TransactionTraceData[] correlatedTraces = getCorrelatedTraces(fSelectedTransactionTraceData);
                ttd = new TransactionTraceData[correlatedTraces.length + 1];
                ttd[0] = fSelectedTransactionTraceData;
                System.arraycopy(correlatedTraces, 0, ttd, 1, correlatedTraces.length);
            }
            catch (QueryException e) {
                fGenericServices.IGenericServices_getModuleFeedback().verbose(e);
                fGenericServices.IGenericServices_getModuleFeedback().info(e.toString());
            }
            catch (ConnectionException e) {
                // give up and exit
                fGenericServices.IGenericServices_getModuleFeedback().info(
                    Messages.getString("TransactionViewer.ServerDisconnectMessage_Log"),
                    e);
                // The exit is requested asynchronously, so this method still finishes and sorts
                // the unexpanded input.
                getTransactionTracerUserInterface().getThornhillUserInterface().exitAsync();
            }
            catch (IllegalSessionException e) {
                //ignored apart from verbose logging
                fGenericServices.IGenericServices_getModuleFeedback().verbose(e);
            }

            // Sorting a copy leaves the caller's array unchanged when the lookup failed and ttd is
            // still the caller's array.
            TransactionTraceData[] sortedData = new TransactionTraceData[ttd.length];
            System.arraycopy(ttd, 0, sortedData, 0, ttd.length);
            fTransactionTraceData = sortedData;
            // The array is sorted in place after it is stored, so fTransactionTraceData ends up
            // sorted. The comparator reads fTimeUnits, which must already be set.
            Arrays.sort(sortedData, new TransactionTraceComparator());
        }
        else {
            fSelectedTransactionTraceData = null;
        }
        return fTransactionTraceData;
    }

    public void setCorrelationKeys(TransactionTraceData[] ttd) {
        fSnapshotPane.setCorrelationKeys(ttd);
    }

    public void displayTransactionTraceData(TransactionTraceData[] ttd) {
        // fTimeUnits must be assigned before setCorrelatedTraces, because the comparator used for
        // sorting reads it.
        fTimeUnits = getViewController().getTransactionTraceDataModel().getTimeUnitsHelper();
        setTransactionTraceData(ttd);
        if (!getTransactionTraceViewController().getTransactionTraceDataModel().isLoadedFromFile())
        {
            // Correlation is looked up only for live data and only when exactly one trace was
            // kept. Because fSelectedTransactionTraceData is set only by setCorrelatedTraces, the
            // selection is updated only on this path.
            if (fTransactionTraceData.length == 1) {
                // Passes the untrimmed input; its first element is the same trace that
                // setTransactionTraceData kept.
                setCorrelatedTraces(ttd);
            }
        }
        refreshTransactionTraceData();
    }

    public void refreshTransactionTraceData() {
        // The header always describes just the selected trace, even when several cakes are shown.
        fHeaderPane.setData(new TransactionTraceData[] { fSelectedTransactionTraceData });
        Component[] componentPairPanels = fHeaderPane.getComponents();
        // Relies on the header having at least one child after setData; its accessible name is
        // copied to the header pane itself.
        if(componentPairPanels[0].getAccessibleContext().getAccessibleName() != null)
        {
            AccessibilityUtils.setAccessibleName(fHeaderPane,componentPairPanels[0].getAccessibleContext().getAccessibleName());
        }
        if (fTransactionTraceData != null) {
            SwingAssertion.assertSwingSafe();
            int windowWidth = getDetailScroller().getViewport().getWidth();
            // Before the first layout the viewport width can be 0, so the viewer's own width is
            // used instead.
            if (windowWidth <= 0) {
                windowWidth = this.getWidth();
            }
            // reset re-adds the zoom slider panel to the east side of the header.
            fHeaderPane.reset();
            fSnapshotPane.setTransactionTraceData(
                fSelectedTransactionTraceData,
                fTransactionTraceData
                );
            fitTraceToWindow(fTransactionTraceData, windowWidth);
        }
    }

    /**
     * Release all resources to aid in garbage collection
     */
    public void teardown() {
        fSnapshotPane = null;
        fHeaderPane = null;
        fDetailPane = null;
        fDetailScroller = null;
        fTransactionTraceData = null;
    }

    /**
     *	Orders browser response time traces first, then by start time,
     *  then by longest duration.
     */
    protected class TransactionTraceComparator implements Comparator {
      /**
       * Orders browser response time traces first, then by ascending root start time, then by
       * descending root duration. For example, two server traces both starting at 100 with
       * durations 50 and 80 sort as 80, then 50. Times come from the outer fTimeUnits, so the
       * comparator works only after fTimeUnits is assigned.
       */
      public int compare(Object o1, Object o2) {
         TransactionTraceData ttd1 = (TransactionTraceData) o1;
         TransactionTraceData ttd2 = (TransactionTraceData) o2;

         if (ttd1.isBrowserResponseTime() && !ttd2.isBrowserResponseTime()) {
            return -1;
         }
         if (ttd2.isBrowserResponseTime() && !ttd1.isBrowserResponseTime()) {
            return 1;
         }

         long delta =
            fTimeUnits.getStartTime(ttd1.getRootComponent())
               - fTimeUnits.getStartTime(ttd2.getRootComponent());
         if (delta < 0) {
            return -1;
         }
         if (delta > 0) {
            return 1;
         }
         delta =
            fTimeUnits.getDuration(ttd1.getRootComponent())
               - fTimeUnits.getDuration(ttd2.getRootComponent());
         // A positive delta means ttd1 runs longer, so it sorts first.
         if (delta > 0) {
            return -1;
         }
         if (delta < 0) {
            return 1;
         }
         return 0;
      }
    }

    public Collection getCorrelationKeys() {
        return fSnapshotPane.getCorrelationKeys();
    }

    public Dimension getMinimumSize() {
        Dimension min = super.getMinimumSize();
        // Keeps the viewer at least as tall as the default snapshot area.
        min.height = Math.max(min.height, kDefaultHeight);
        return min;
    }

    /**
     *	Header pane with an additional zoom slider on the right.
     */
    private class MyHeaderPane extends HeaderPane {
        private static final long serialVersionUID = -6161766261595382809L;
            private JSlider fZoomSlider;

            public MyHeaderPane() {
                super(
                    null,
                    fGenericServices.IGenericServices_getStringLocalizer(),
                    fSnapshotPane.getTimeUnitsHelper());
                ZoomHelper zoom = fSnapshotPane.getZoomHelper();
                // The slider's range and starting value come from the snapshot pane's ZoomHelper,
                // so slider values are zoom levels.
                fZoomSlider =
                    new JSlider(
                        JSlider.HORIZONTAL,
                        zoom.getMinZoomLevel(),
                        zoom.getMaxZoomLevel(),
                        zoom.getDefaultZoomLevel());
                fZoomSlider.addChangeListener(new ZoomSliderChangeListener());
            }

            public void reset() {
                super.reset();

                // A new box is built on every reset. Adding fZoomSlider to it removes the slider
                // from the previous box, because an AWT component has only one parent.
                Container rightPanel = new Box(BoxLayout.X_AXIS);
                String zoom =
                    fGenericServices
                        .IGenericServices_getStringLocalizer()
                        .IStringLocalizer_getLocalizedString(
                        "ITTZoomLabel");
                rightPanel.add(new JLabel(zoom));
                rightPanel.add(fZoomSlider);

                add(rightPanel, BorderLayout.EAST);
            }

        /**
         *	Applies the slider value to the zoom helper.
         */
        private class ZoomSliderChangeListener implements ChangeListener {
            public void stateChanged(ChangeEvent evt) {
                ZoomHelper zoom = fSnapshotPane.getZoomHelper();
                Assertion.wilyAssert(evt.getSource() == fZoomSlider);

                SwingAssertion.assertSwingSafe();

                // Comparing first avoids calling setZoomLevel when the zoom level already equals
                // the slider value.
                if (zoom.getZoomLevel() != fZoomSlider.getValue()) {
                    zoom.setZoomLevel(fZoomSlider.getValue());
                }
            }
        }

        public JSlider getZoomSlider() {
            return fZoomSlider;
        }
    }

    public void fitTraceToWindow(
        TransactionTraceData[] ttd,
        int windowWidth) {
        TransactionSnapshotPane snapshotPane = getSnapshotPane();
        JScrollBar scrollBar = getDetailScroller().getVerticalScrollBar();
        // The scroll bar's preferred width is subtracted so the full-width cake fits beside the
        // detail pane's vertical scroll bar. For example, a window 800 wide with a 17-pixel bar
        // maps the elapsed time onto 783 pixels.
        int scrollBarWidth = scrollBar.getUI().getPreferredSize(scrollBar).width;

        ZoomHelper zoom = snapshotPane.getZoomHelper();
        zoom.setFullWidthZoomLevel(fSnapshotPane.getElapsedTime(), windowWidth - scrollBarWidth);
        // After the full-width level is computed, the slider is moved to the default level, which
        // fires the slider's change listener.
        getZoomSlider().setValue(zoom.getDefaultZoomLevel());
        getZoomSlider().revalidate();
    }

    TransactionSnapshotPane getSnapshotPane() {
        return fSnapshotPane;
    }

      JScrollPane getDetailScroller() {
          return fDetailScroller;
      }

      JSlider getZoomSlider() {
          return fHeaderPane.getZoomSlider();
      }

    /**
     * An empty array is stored as is. With multiple selection, up to kMaxTransactionsToVisualize
     * leading traces are kept, so 12 selected traces keep the first 8. Otherwise only the first
     * trace is kept.
     */
    public void setTransactionTraceData(TransactionTraceData[] _transactionTraceData) {
        if (_transactionTraceData.length == 0) {
            fTransactionTraceData = _transactionTraceData;
        }
        else if (isMultipleTransactionViewingSupported()) {
            fTransactionTraceData = new TransactionTraceData[Math.min(
                    kMaxTransactionsToVisualize,
                    _transactionTraceData.length)];
            System.arraycopy(_transactionTraceData, 0, fTransactionTraceData, 0, fTransactionTraceData.length);
        }
        else {
            fTransactionTraceData = new TransactionTraceData[] { _transactionTraceData[0]};
        }
    }

    public boolean isTransactionFilterSupported() {
        return true;
    }

    public void noticeDurationUnitsChange(TimeUnitsHelper units) {
        super.noticeDurationUnitsChange(units);

        // Updating the snapshot pane's helper also updates the detail pane, which shares it. The
        // refresh then recomputes the layout and zoom in the new units.
        fSnapshotPane.getTimeUnitsHelper().setTimeUnits(units.getTimeUnits());
        refreshTransactionTraceData();
        revalidate();
        repaint();
    }


    public void selectTrace(TransactionTraceData theData)
    {
        // Only a cake that is currently displayed can be matched; if there is no match, the miss
        // is logged at debug level.
        WeddingCake aCake = getSnapshotPane().getWedddingCakeContainer().findWeddingCake(theData);
        if ( aCake != null )
        {
            aCake.getRootCakeSegment().requestFocusInWindow();
        }
        else
        {
            fGenericServices.IGenericServices_getModuleFeedback().debug(Messages.getString("TransactionViewer.MatchingCakeSegmentNotFound_Log"));
        }
    }
}
