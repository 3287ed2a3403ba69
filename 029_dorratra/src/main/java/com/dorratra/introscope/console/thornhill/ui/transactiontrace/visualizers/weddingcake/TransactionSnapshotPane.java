/*
 * Shows a set of transaction traces as wedding cakes that share one time axis.
 * setTransactionTraceData works out the entry timestamp and elapsed time that span all the traces.
 * Traces whose root has ShiftAlignment set are moved so that each agent's earliest trace starts at
 * the entry time. It then gathers correlation keys and calls buildUI. buildUI throws away the
 * current children and creates a new ZoomHelper, TimeAxisView and WeddingCakeContainer, adds the
 * cakes sorted by sequence id, and selects one. The chosen segment is kept in
 * fSelectedComponentTraceView and passed to the detail pane, and mouse moves over the pane drive
 * the time-axis cursor.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedActionAwareMenu;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JPanel;

/**
 * An instance of this class displays the wedding cakes of a set of
 * transaction traces along a shared time axis.
 */
class TransactionSnapshotPane extends JPanel implements KThornhillConsoleStringsKeys {
    private static final long serialVersionUID = 3220928879073621058L;
    private IGenericServices fGenericServices;
    private TimeAxisView fTimeAxis;
    private TransactionViewer fViewer;

    // Sorts WeddingCake objects by the sequence id of their root node
    private class WeddingCakeComparator implements Comparator<WeddingCake> {
        /**
         * Roots without a SeqNoCrossProcessData parameter sort before those with one; two such
         * roots compare as equal.
         */
        public int compare(WeddingCake o1, WeddingCake o2) {

            String o1SeqNoStr=o1.getTransactionData().getParameterValueFromRootNode("SeqNoCrossProcessData");
            String o2SeqNoStr=o2.getTransactionData().getParameterValueFromRootNode("SeqNoCrossProcessData");
            if(o1SeqNoStr==null)
                return (o2SeqNoStr==null) ? 0 : -1;
            if(o2SeqNoStr==null)
                return 1;

            SequenceId o1Seq= new SequenceId(o1SeqNoStr);
            SequenceId o2Seq= new SequenceId(o2SeqNoStr);
           return o1Seq.compareTo(o2Seq);
        }
    }

    private static final Color kBackgroundColor = new Color(250, 250, 250);
    private static final Font kDefaultFont = new Font("Dialog", Font.PLAIN, 10);
    private long fEntryTimeStamp;
    private long fElapsedTime;
    private ZoomHelper fZoom;
    private TransactionTraceData[] fTransactionTraceData = null;
    private TransactionTraceData fUserSelectedKeyData = null;
    private ComponentDetailPane fDetailPane;
    private ExtendedActionAwareMenu fContextMenu;
    private ExtendedJMenu fLinksMenu;
    private WeddingCakeContainer fWeddingCakeContainer;
    private CakeSegment fSelectedComponentTraceView;
    /**
     * A set, so a correlation key that appears in several traces is held only once.
     */
    private final Collection fCorrelationKeys = new HashSet();
    private TimeUnitsHelper fTimeUnits;
    
    public TransactionSnapshotPane(IGenericServices genericServices,
                                   ComponentDetailPane detailPane,
                                   TransactionViewer viewerPane ) 
    {
        //- Set up default values.
        setLayout(new BorderLayout());
        fGenericServices = genericServices;
        fViewer = viewerPane;

        //- Create a context menu holding the links menu.
        fContextMenu = new ExtendedActionAwareMenu();
        fLinksMenu = new ExtendedJMenu(fGenericServices.
                IGenericServices_getStringLocalizer().
                IStringLocalizer_getLocalizedString(
                        "LinksMenuItemName"));
        fContextMenu.add(fLinksMenu);
        
        // These are replaced when buildUI runs at the end of the constructor and on every later
        // data change.
        fZoom = new ZoomHelper(this);
        fTimeAxis = new TimeAxisView(fGenericServices, fZoom);
        setBackground(kBackgroundColor);
        setFont(kDefaultFont);

        //- Now set up the interactions at the snapshot level.
        addMouseMotionListener(new MouseMotionHandler(0));
        addMouseListener(new ResetCursorHandler());
        
        fDetailPane = detailPane;
        fTimeUnits = new TimeUnitsHelper(0L);
        buildUI();
    }

    public TimeUnitsHelper getTimeUnitsHelper() {
        return fTimeUnits;
    }

    public void setTransactionTraceData(TransactionTraceData selectedTrace,
                                        TransactionTraceData[] ttd)
    {   SwingAssertion.assertSwingSafe();
        // Holds the flag for the trace being looked at in the loop, not for the whole set.
        boolean isShiftAlignmentEnabled = true;
        ArrayList<TransactionTraceData> shiftEnabledTraces = new ArrayList<TransactionTraceData>();
        long minShiftAlignmentTraceStartTime = Long.MAX_VALUE;
        // Maps each agent to the earliest start time among its shift-aligned traces.
        Map<AgentName, Long> agentContainerMap  = new HashMap<AgentName, Long>();
        long minTimePerAgent = 0;
        
        // Resetting the current start time stamp and the current elapsed time.
        fTransactionTraceData = ttd;
        fUserSelectedKeyData = selectedTrace;

        if (ttd != null) {
            fEntryTimeStamp = Long.MAX_VALUE;

            long lastTimeStamp = 0;
            for (int i = 0; i < ttd.length; i++) {
                TransactionComponentData root = ttd[i].getRootComponent();

                Map paramMap = root.getParameters();
                String shiftAlignmentparameter = (String)paramMap.get("ShiftAlignment");
                // Boolean of a string is true only for "true" in any case, so a missing parameter
                // (null) or any other value sends the trace down the unshifted path.
                isShiftAlignmentEnabled = new Boolean(shiftAlignmentparameter);

                if(isShiftAlignmentEnabled) {
                    shiftEnabledTraces.add(ttd[i]);
                    long sTime = fTimeUnits.getStartTime(root);
                    minShiftAlignmentTraceStartTime = Math.min(minShiftAlignmentTraceStartTime,  sTime);

                    // Keeps the minimum start per agent; the first trace seen for an agent just
                    // stores its start.
                    if (agentContainerMap.get(ttd[i].getRepresentedAgent()) != null) {
                        minTimePerAgent = agentContainerMap.get(ttd[i].getRepresentedAgent()).longValue();
                        minTimePerAgent = Math.min(minTimePerAgent, sTime);
                        agentContainerMap.put(ttd[i].getRepresentedAgent(), minTimePerAgent);
                    } else {
                        agentContainerMap.put(ttd[i].getRepresentedAgent(), sTime);
                    }
                } else {
                    // Unshifted traces widen the span from fEntryTimeStamp to lastTimeStamp by
                    // their start and their start plus duration.
                    long startTime = fTimeUnits.getStartTime(root);
                    long duration = fTimeUnits.getDuration(root);
                    fEntryTimeStamp = Math.min(fEntryTimeStamp,
                                            startTime);
                    lastTimeStamp = Math.max(lastTimeStamp,
                                            startTime + duration);
                }
            }

            // If no trace took the unshifted path, fEntryTimeStamp is still Long.MAX_VALUE here
            // and this difference is negative. The alignment step or the clamp in buildUI later
            // replaces it.
            fElapsedTime = lastTimeStamp - fEntryTimeStamp;

        } else {
            // With no data the axis starts at 0 and spans 1 unit.
            fEntryTimeStamp = 0;
            fElapsedTime = 1;
        }

        // Only when every trace is shift-aligned, an empty array included, does the entry time
        // become the earliest shifted start.
        if(ttd != null && shiftEnabledTraces.size() == ttd.length) {
            fEntryTimeStamp = minShiftAlignmentTraceStartTime;
        }

        if (shiftEnabledTraces.size() > 0) {
            long endTimeStampForAlignedTraces = 0;
            for(int index= 0; index< shiftEnabledTraces.size(); index++) {
                TransactionComponentData root = shiftEnabledTraces.get(index).getRootComponent();
                long startTime = fTimeUnits.getStartTime(root);
                long duration = fTimeUnits.getDuration(root);

                // Moves the trace by the gap between the entry time and its agent's earliest
                // start. For example, entry 1000, agent earliest 1200, trace start 1250 and
                // duration 100 give a shift of -200 and an end of 1150, which is 150 after the
                // entry time.
                long shiftAlignedValue = fEntryTimeStamp - agentContainerMap.get(shiftEnabledTraces.get(index).getRepresentedAgent()).longValue();

                endTimeStampForAlignedTraces = Math.max(endTimeStampForAlignedTraces, startTime + shiftAlignedValue + duration);
            }

            endTimeStampForAlignedTraces = endTimeStampForAlignedTraces - fEntryTimeStamp ;

            // Only ever widens the span, so the shifted traces fit next to any unshifted ones.
            if (endTimeStampForAlignedTraces > fElapsedTime)
                fElapsedTime =  endTimeStampForAlignedTraces;
        }

        setCorrelationKeys(ttd);

        // Build the UI according to the set data.
        buildUI();
    }

    /*
     * This method aggregates all the correlation keys from the wedding cakes. It
     * is up to higher-level views to be able to filter these out if they want.
     */
    public void setCorrelationKeys(TransactionTraceData[] ttd) {
        // Cleared first so keys from an earlier data set do not build up; a null array leaves the
        // set empty.
        fCorrelationKeys.clear();

        if (ttd == null) {
            return;
        }
        for (int i = 0; i < ttd.length; i++) {
            fCorrelationKeys.addAll(ttd[i].getCorrelationKeys());
        }
    }

    /*
     * Forcibly scrolls the selected leaf so that it is visible. This method is
     * supposed to be called after all wedding cakes need to be displayed.
     */
    public void ensureSelectedComponentIsVisible() {
    	// Does nothing until a segment has been selected.
    	if (fSelectedComponentTraceView != null) {
    		fSelectedComponentTraceView.scrollRectToVisible(fSelectedComponentTraceView.computeBounds());
    	}
    }
    
    
    private void buildUI() {
        SwingAssertion.assertSwingSafe();
        // Each rebuild drops all children, so earlier ZoomHelper, axis and cake objects are no
        // longer shown. Callers should fetch them again through the getters.
        removeAll();

        fZoom = new ZoomHelper(this);
        fZoom.clearZoomAffectedComponentSet();
        fZoom.setEntryTimeStamp(fEntryTimeStamp);
        fTimeAxis = new TimeAxisView(fGenericServices,
                                     fZoom);

        fZoom.addZoomAffectedComponent(this);
            
        add(fTimeAxis,
            BorderLayout.NORTH);

        fZoom.addZoomAffectedComponent(fTimeAxis);
        fWeddingCakeContainer = new WeddingCakeContainer(fGenericServices, fZoom, fTimeUnits);
        add(fWeddingCakeContainer, BorderLayout.CENTER);

        WeddingCake selectedWeddingCake;
        if (fTransactionTraceData != null)
        {            
            ArrayList<WeddingCake> weddingCakeList =new ArrayList<WeddingCake>(); //Used to sort stored WeddingCake

            selectedWeddingCake = null;
            for (int i = 0; i < fTransactionTraceData.length; i++)
            {   
                // Cakes open expanded only when exactly one trace is shown.
                boolean isExpanded = (fTransactionTraceData.length == 1);
                // When no trace was selected, equals against null is false, so no cake is marked
                // selected.
                boolean isSelected = fTransactionTraceData[i].equals(fUserSelectedKeyData);
                WeddingCake cake = 
                    new WeddingCake(this,
                                    fLinksMenu, 
                                    fTransactionTraceData[i], 
                                    isExpanded,                                  
                                    isSelected);

                weddingCakeList.add(cake);

                // If a selected trace is given but matches no cake, selectedWeddingCake stays null
                // and the detail pane is cleared. Without a selected trace the first cake in input
                // order, not sorted order, is chosen.
                if ( fUserSelectedKeyData != null)
                {
                    // A trace was selected by the user; select the cake
                    // that matches it.
                    if (isSelected)
                    {
                        selectedWeddingCake = cake ;
                    }
                }
                else if ( i == 0 )
                {
                    // Default to the first cake if no trace was selected.
                    selectedWeddingCake = cake;
                }
            }
            // Sort the wedding cakes by sequence id and add them in that order
            Collections.sort(weddingCakeList,new WeddingCakeComparator());

            // Cakes are added to the container and to the zoom set in sequence-id order after the
            // sort.
            for (WeddingCake cake : weddingCakeList) {
                fWeddingCakeContainer.addWeddingCake(cake);
                fZoom.addZoomAffectedComponent(cake);
            }

            if (selectedWeddingCake != null) {
                setSelectedComponentView(selectedWeddingCake.getRootCakeSegment(),
                                         selectedWeddingCake.getTransactionData(),
                                         selectedWeddingCake.getTransactionData().getRootComponent());

            } else {
                setSelectedComponentView(null,
                                         null,
                                         null);
            }
        } else {
            setSelectedComponentView(null,
                                     null,
                                     null);
        } 

        // Runs after the cakes are built, and keeps the stored span at least 1 for anything that
        // reads it later through getElapsedTime.
        if (fElapsedTime <= 0) {
            fElapsedTime = 1;
        }

        revalidate();
        repaint();
    }

    public Collection getCorrelationKeys()
    {
        return fCorrelationKeys;
    }

    public int getTimeAxisHeight() {
        // Gives the laid-out height, which is 0 until the axis has been sized.
        return fTimeAxis.getSize().height;
    }

    private class MouseMotionHandler extends MouseMotionAdapter {
        //-------------------------------------------------------
        // Horizontal offset added to the mouse position before the
        // cursor is drawn on the time axis.
        private int fXOffset;

        public MouseMotionHandler(int xOffset) {
            fXOffset = xOffset;
        }

        public void mouseMoved(MouseEvent evt)
        {   
            // Passes the mouse x plus the offset to the axis; the constructor uses an offset of 0.
            fTimeAxis.drawCursor(evt.getX() + fXOffset);
        }
    }

    private class ResetCursorHandler extends MouseAdapter
    {   public void mouseExited(MouseEvent evt) {
            // Moving the mouse off the pane removes the cursor by resetting it and repainting the
            // axis.
            fTimeAxis.resetCursor();
        }
    }

    /**
     * Sets the selected cake segment and shows the given component in the
     * detail pane.
     * 
     * @param selected the CakeSegment being selected for detailed
     * display.
     * @param traceData
     * @param componentData
     */
    public void setSelectedComponentView(CakeSegment selected,
                                         TransactionTraceData traceData,
                                         TransactionComponentData componentData) {
    	SwingAssertion.assertSwingSafe();
    	
        // The previous segment is deselected and repainted so its highlight goes away.
        if (fSelectedComponentTraceView != null) {
            fSelectedComponentTraceView.setSelected(false);
            fSelectedComponentTraceView.repaint();
        }
        
        fSelectedComponentTraceView = selected;

        if (fSelectedComponentTraceView != null) {
            fSelectedComponentTraceView.setSelected(true);
        }
        
        // Called even when the arguments are null, which clears the detail pane along with the
        // selection.
        fDetailPane.setTransactionComponent(traceData, componentData);
    }

    public long getElapsedTime() {
        return fElapsedTime;
    }

    public long getEntryTimeStamp() {
        return fEntryTimeStamp;
    }

    public IGenericServices getGenericServices() {
        return fGenericServices;
    }

    public ComponentDetailPane getDetailPane() {
        return fDetailPane;
    }

    public ZoomHelper getZoomHelper() {
        return fZoom;
    }

    TransactionViewer getViewer() {
        return fViewer;
    }

    WeddingCakeContainer getWedddingCakeContainer() {
        return fWeddingCakeContainer;
    }
}
