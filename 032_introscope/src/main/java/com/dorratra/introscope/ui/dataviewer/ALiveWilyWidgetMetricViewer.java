package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.ui.PrettyFullAttributeNumericalValueLabel;
import com.dorratra.introscope.util.ToolTipFactory;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.ui.swing.ExtendedJScrollPane;
import com.dorratra.ui.swing.LeftClickProgagatingPanel;
import com.dorratra.util.Range;
import com.dorratra.util.Scale;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A metric viewer that creates a "widget" to represent the data of each subscription.
 * Scale and data should accurately be reflected in these widgets.
 * 
 * Each widget is configured at construction time, in {@link #buildWidget(int)}.
 * 
 * The metric viewer updates as necessary with new data.  Some of the more generic implementations, such as
 * {@link #doSubscriptionChanged(int)}, simply remove the entry and insert it again.
 * 
 * This class also supports labels which are associated with these widgets.
 * The labels can be made visible, and the widgets and labels are then kept in sync.
 * As such, we need to not only support resetting the whole set of widgets/labels at once, but also
 * adding and removing them as necessary.
 * 
 * This class is not Swing thread safe; its *Sync() methods must be called on the Swing thread.
 */
public abstract class ALiveWilyWidgetMetricViewer extends ALiveNumericalMetricViewer {
    
    /**
     * Scrollbar policies used while controls are visible. When controls are hidden,
     * noticeControlsVisibleChange swaps in the NEVER policies.
     */
    private static final int kHorizontalScrollbarPolicy = ExtendedJScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
    private static final int kVerticalScrollbarPolicy = ExtendedJScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
    
    /**
     * This container panel actually holds the widgets and labels.
     * {@link #getContainerPanel}
     */
    private JPanel fContainerPanel;
    
    /**
     * The scroll pane wrapping {@link #fContainerPanel}.
     */
    private ExtendedJScrollPane fScrollPane;
    
    /**
     * A list of the widgets in {@link #fContainerPanel}.
     */
    private List fWidgets;
    
    /**
     * A list of the labels in {@link #fContainerPanel}.
     * While labels are shown this mirrors the elements in {@link #fWidgets}.
     */
    private List fLabels;
    
    /**
     * Whether the container panel still shows the default view, i.e. no widget or label
     * has been inserted since it was last cleared.
     */
    private boolean fShowingDefaultWidgetView;
    
    /**
     * Create a widget for a particular subscription index.
     * This should set whatever parameters are needed for the widget that are custom to that widget.
     * 
     * This will only be called by the insertWidget method.
     * 
     * Any exceptions thrown by the call will be propagated.
     */
    protected abstract AViewingWidget buildWidget(int index) throws InvalidEventMarkerException;
    
    /**
     * This will be called after the widgets/labels are cleared.
     * It marks the container panel as showing the default view.
     */
    protected void initializeDefaultWidgets() {
        fShowingDefaultWidgetView = true;
    }
    
    protected JPanel getContainerPanel() {
        return fContainerPanel;
    }
    
    protected ExtendedJScrollPane getScrollPane() {
        return fScrollPane;
    }
        
    protected List getWidgets() {
        return fWidgets;
    }
    
    protected List getLabels() {
        return fLabels;
    }
    
    /**
     * The constructor which has the figure, viewer services and subscription monitor.
     * 
     * @param owningFigure - The figure owning this viewer.
     * @param viewerServices - a non-null <code>IDataViewerServices</code> object.
     * @param monitor - the subscription set monitor
     */
    public ALiveWilyWidgetMetricViewer(ALiveNumericalViewerFigure owningFigure, IDataViewerServices viewerServices, ISubscriptionSetMonitor monitor) {
        super(owningFigure, viewerServices, monitor);

        // The panel and scroll pane must exist before the state change below. Entering the valid
        // data state calls resetViewerSync.
        initialize();
        fShowingDefaultWidgetView = true;
        // Collections.EMPTY_LIST is immutable, so add() on it throws
        // UnsupportedOperationException. Widgets and labels can only be inserted after
        // clearLiveNumericalViewerSync has replaced these with ArrayLists, as entering the valid
        // data state below does.
        fWidgets = Collections.EMPTY_LIST;
        fLabels = Collections.EMPTY_LIST;
        enterValidDataStateIfNecessary();
    }
    
    /**
     * Builds the container panel and the scroll pane around it.
     */
    protected void initialize() {
        fContainerPanel = new LeftClickProgagatingPanel();
        fContainerPanel.setBackground(getBackground());
        fScrollPane = new ExtendedJScrollPane(fContainerPanel, kVerticalScrollbarPolicy, kHorizontalScrollbarPolicy);
        fScrollPane.setBorder(BorderFactory.createEmptyBorder());
        fScrollPane.setOpaque(false);
        
        add(fScrollPane, BorderLayout.CENTER);
        
        // BoxLayout stacks children top to bottom. resetContainerPanel keeps vertical glue at
        // index 0, which absorbs spare height above the widgets.
        getContainerPanel().setLayout(new BoxLayout(getContainerPanel(), BoxLayout.Y_AXIS));
    }
    
    /**
     * Forwards to the superclass, then removes all the widgets and adds them back.
     */
    @Override
    public final void doEntireSetChanged() throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        super.doEntireSetChanged();
        resetLiveViewerSync();
    }
    
    /**
     * Replaces the widget and label at the given index.
     */
    @Override
    public final void doSubscriptionChanged(int index) throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        // The widget and label are rebuilt through buildWidget and buildLabel, not updated in
        // place.
        handleRemove(index);
        handleAdd(index);
        
        getContainerPanel().revalidate();
    }
    @Override
    public final void doSubscriptionInserted(int index) throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        handleAdd(index);
        
        getContainerPanel().revalidate();
    }
    @Override
    public final void doSubscriptionRemoved(int index) throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        handleRemove(index);
        
        getContainerPanel().revalidate();
    }
    @Override
    public final void doSubscriptionMoved(int oldIndex, int newIndex) throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        // newIndex is applied to the lists after the removal. The entry at the new position is
        // rebuilt, not moved.
        handleRemove(oldIndex);
        handleAdd(newIndex);
        
        getContainerPanel().revalidate();
    }
    
    @Override
    public final void doDatasetChanged(int index) throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        // Only this subscription's latest quantum is shown. Its tooltip is refreshed only by
        // doQuantumChanged and handleAdd.
        long quantum = getLatestQuantumForSubscription(index);
        
        updateWidget(index, quantum);
        updateLabel(index, quantum);
    }
    
    @Override
    public final void doQuantumChanged(long quantum) throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        
        int count = getSubscriptionCount();
        int i;
        // Every subscription is shown at the same quantum, tooltip included.
        for (i = 0; i < count; ++i) {
            updateWidget(i, quantum); 
            updateLabel(i, quantum);      
            updateToolTip(i, quantum);
        }
    }
    
    private AViewingWidget getWidget(int index) {
        return (AViewingWidget) fWidgets.get(index);
    }
    
    private ExtendedJLabel getLabel(int index) {
        return (ExtendedJLabel) fLabels.get(index);
    }
    
    /**
     * Whether any labels are currently present.
     */ 
    private boolean hasLabels() {
        if (fLabels.size() > 0) { return true; }
        return false;
    }
    
    //=======================
    // Override methods
    //=======================
    /**
     * Whether widgets are added, removed and filled when calls to the public methods are made.
     * 
     * @return <code>true</code> by default.
     */
    protected boolean showWidgets() { return true; }
    
    // Whether the widget ranges follow the data and threshold values.
    protected boolean hasScale() { return true; }
    
    //==============================================
    //Notification methods, with part-updates
    //==============================================
    @Override
    protected final JComponent getViewerComponent() { return fScrollPane; }
    
    @Override
    protected final void clearLiveNumericalViewerSync() {
        SwingAssertion.assertSwingSafe(); 
        resetContainerPanel();
        
        // Fresh mutable lists. Every later insert depends on these replacing the immutable empty
        // lists set in the constructor.
        fWidgets = new ArrayList();
        fLabels = new ArrayList();
        // Subclasses may add placeholder components here. The first insertWidget or insertLabel
        // after this empties the panel again.
        initializeDefaultWidgets();
    }
    
    @Override
    public final void resetLiveViewerSync() throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe(); 
        
        clearViewerSync();
        
        int count = getSubscriptionCount();
        int i;
        // Adding in order 0..count-1 puts each insert at the end, so list positions and panel
        // positions stay aligned.
        for (i = 0; i < count; ++i) {
            handleAdd(i);
        }
        
        getContainerPanel().revalidate();
    }
    
    private void handleAdd(int index) throws InvalidEventMarkerException {
        // Stays 0 when there is no data. The updates below are then skipped, and the widget and
        // label keep the values they were built with.
        long quantum = 0l;
        boolean showWidget = showWidgets();
        boolean showLabel = isLabelsVisible();
        
        // With neither shown nothing is inserted. Removals assume the lists hold one entry per
        // subscription.
        assert showWidget || showLabel;
        
        // The widget goes in first. buildLabel sizes the label from getWidget(index), and
        // insertWidget ends the default view so insertLabel does not wipe the widget just added.
        if (showWidget) {
            insertWidget(index, showLabel);
        }
        
        if (showLabel) {
            insertLabel(index, showWidget);
        }
        
        if (hasData(index)) {
            quantum = getLatestQuantumForSubscription(index);
            
            updateWidget(index, quantum);
            updateLabel(index, quantum);
            updateToolTip(index, quantum);
        }
    }
    
    private void handleRemove(int index) {
        boolean showWidget = showWidgets();
        boolean showLabel = isLabelsVisible();
        
        assert showWidget || showLabel;
        
        if (showWidget) {
            // Lists are updated by index, but the panel by reference. Panel positions, which are
            // offset by the glue and interleaved labels, never need computing here.
            AViewingWidget vertical = (AViewingWidget) fWidgets.remove(index);
            getContainerPanel().remove(vertical);
        }
        if (showLabel) {
            PrettyFullAttributeNumericalValueLabel label = (PrettyFullAttributeNumericalValueLabel) fLabels.remove(index);
            getContainerPanel().remove(label);
        }
    }
    //==============================================
    //Display-specific functionality
    //==============================================
    
    /**
     * Empties the container panel, leaving only the leading vertical glue.
     */
    private void resetContainerPanel() {
        // Index 0 is always this glue. insertWidget and insertLabel add 1 to every position to
        // skip it.
        getContainerPanel().removeAll();
        getContainerPanel().add(Box.createVerticalGlue(), 0);
    }
    
    //===============================
    //Widget-specific stuff
    //===============================
    private void insertWidget(int index, boolean isShowingLabels) throws InvalidEventMarkerException {
        // The first insert after a clear discards whatever the default view put in the panel and
        // the list.
        if (fShowingDefaultWidgetView) {
            resetContainerPanel();
            fWidgets.clear();
            fShowingDefaultWidgetView = false;
        }
        
        AViewingWidget vertical = buildWidget(index);
        fWidgets.add(index, vertical);
        int insertionIndex = 1;
        // With labels each subscription takes two panel slots, widget then label. Example: index 2
        // goes to slot 1 + 4 = 5 with labels, and to 1 + 2 = 3 without.
        insertionIndex += isShowingLabels ? (2 * index) : index;
        getContainerPanel().add(vertical, insertionIndex);
    }
    
    private void updateWidget(int index, long quantum) throws InvalidEventMarkerException {
        if (showWidgets()) {
            // A subscription without data shows the hole value, and the hole value never widens
            // the range.
            double value = getHoleValue();
            if (hasData(index)) { value = getQuantumValueAsDouble(index, quantum, getHoleValue()); }
            AViewingWidget vertical = getWidget(index);
            
            vertical.setCurrentValue(value);
            if (hasScale()) {
                if (value != getHoleValue()) {
                    vertical.expandRange(value);
                }
                // Once 10 or more values exist the range is collapsed to the values' range.
                // Thresholds are expanded afterwards, so the collapse cannot drop them.
                if (getValueCount(index) >= 10) {
                    vertical.collapseRange(getValueRange(getHoleValue()));
                }
                if ( hasThresholdValue() ) {
                    vertical.expandRange(getThresholdValue().getDangerValue());
                    if ( getThresholdValue().hasCaution() ) {
                        vertical.expandRange(getThresholdValue().getCautionValue());
                    }
                }
                
            }
            
            vertical.repaint();
        }
    }
    
    /**
     * Sets the label at the given index to the value of the given quantum, or to the hole value
     * if the subscription has no data.
     */    
    private void updateLabel(int index, long quantum)
    throws InvalidEventMarkerException {
        if (isLabelsVisible()) {
            double value = getHoleValue();
            if (hasData(index)) {
                value = getQuantumValueAsDouble(index, quantum, getHoleValue());
            }
            
            ((PrettyFullAttributeNumericalValueLabel) getLabel(index)).setAttributeValue(value);
        }
    }
    
    
    private void updateToolTip(int index, long quantum)
        throws InvalidEventMarkerException
    {
        // Show the tooltips only if there is actually a widget to attach it to
        if( showWidgets() )
        {
            // Absent data gets the hole-value tooltip. Otherwise the tooltip lists value, min,
            // max, data point count and stop time.
            IMetricDataValue cVal = getQuantumValue(index, quantum);
            String cToolTip = null;
            String cFannedMetricName = null;
            Metric fannedMetric = this.getMetricForSubscription(index);
            
            // The metric name carries a simple domain only when the decoration services ask for
            // it.
            if ( getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain() ) {
                cFannedMetricName = fannedMetric.getMetricUrlWithSimpleDomain(this.getStringLocalizer());
            } else {
                cFannedMetricName = fannedMetric.getMetricUrlWithoutDomain();
            }
            
            if( cVal.dataIsAbsent() )
            {
                cToolTip =
                    ToolTipFactory.getIndentedFormattedToolTipTextForHoleValue(
                        this.getStringLocalizer(),
                        this.getClientLocale(),
                        this.getFont().getFontName(),
                        cFannedMetricName,
                        "|:"
                    );
            }
            else
            {
                cToolTip =
                    ToolTipFactory.getIndentedFormattedToolTipTextWithValues(
                        this.getStringLocalizer(),
                        this.getClientLocale(),
                        this.getFont().getFontName(),
                        cFannedMetricName,
                        "|:",                           
                        cVal.getValueAsDouble(getHoleValue()),
                        cVal.getMinAsDouble(getHoleValue()),
                        cVal.getMaxAsDouble(getHoleValue()),
                        cVal.getDataPointCount(),
                        cVal.getStopTimestampInMillis(),
                        false,
                        fannedMetric
                    );
            }
            
            this.getWidget(index).setToolTipText( cToolTip );
        }
    }
    //=====================
    // Notice Methods
    //=====================
    @Override
    protected void noticeThresholdChanged() throws InvalidEventMarkerException {
        // Rebuilds every widget and label, so each range is worked out again from the data and the
        // current thresholds.
        resetLiveViewerSync();
    }

    @Override
    protected void noticeScaleChanged() throws InvalidEventMarkerException {
        // One range over all data. An upper bound equal to the hole value is treated as no data;
        // those widgets only get the new scale and are not repainted.
        Range range = getValueRange(getHoleValue());
        int i;
        for (i = 0; i < fWidgets.size(); ++i) {
            AViewingWidget vertical = getWidget(i);
            vertical.setScale(getScale());
            
            if (range.getUpperBound() != getHoleValue()) {
                vertical.expandRange(range.getLowerBound());
                vertical.expandRange(range.getUpperBound());
                // Same order as updateWidget: widen to the data bounds, collapse once a
                // subscription has 10 values, then widen to the thresholds.
                if (getValueCount(i) >= 10) { vertical.collapseRange(range); }
                if ( hasThresholdValue() ) {
                    vertical.expandRange(getThresholdValue().getDangerValue());
                    if ( getThresholdValue().hasCaution() ) {
                        vertical.expandRange(getThresholdValue().getCautionValue());
                    }
                }
                vertical.repaint();
            }
        }
    }
    /**
     * Enables or disables the scroll pane along with interaction.
     */
    @Override
    protected void noticeLiveInteractionEnabledChange() throws InvalidEventMarkerException {
        fScrollPane.setEnabled(isInteractionEnabled());
        super.noticeLiveInteractionEnabledChange();
    }
    
    /**
     * {@inheritDoc}
     *
     * Changes the scrollbar visibility policy according to controls visibility
     */
    @Override
    protected void noticeControlsVisibleChange() {
        // Hiding the controls also hides both scrollbars.
        fScrollPane.setHorizontalScrollBarPolicy(isControlsVisible() ? kHorizontalScrollbarPolicy : ExtendedJScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        fScrollPane.setVerticalScrollBarPolicy(isControlsVisible() ? kVerticalScrollbarPolicy : ExtendedJScrollPane.VERTICAL_SCROLLBAR_NEVER);
        super.noticeControlsVisibleChange();
    }
    //==============================================
    // Labels-based Methods
    //==============================================
    
    /**
     * Configures, but does not insert into the graphical component.
     * The hole value is set for the current value; when widgets are shown the font, foreground color
     * and size are adjusted to match the widget.
     *
     * @param index the subscription index
     * @return the new label
     */
    private PrettyFullAttributeNumericalValueLabel buildLabel(int index)
    throws InvalidEventMarkerException {
        PrettyFullAttributeNumericalValueLabel label = new PrettyFullAttributeNumericalValueLabel(
        	    getGenericServices(),
                getMetricForSubscription(index),
                getHoleValue(),
                getHoleValue(),
                false,
                getMetricDecorationServices().IMetricDecorationServices_shouldShowDomain(),
                getClientLocale());
        if (showWidgets()) {
            label.setFont(kLegendLabelFont);
            label.setForeground(kLegendLabelColor);
        }

        // adjustLabelSize reads the widget at the same index, so that widget must already be in
        // fWidgets.
        if (showWidgets()) {
            AViewingWidget vertical = getWidget(index);
            label = (PrettyFullAttributeNumericalValueLabel) adjustLabelSize(label, vertical);
        }
        // Left alignment keeps labels flush with the panel edge in the vertical BoxLayout.
        label.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        label.setVerticalAlignment(JLabel.TOP);
        
        return label;
    }
    
    protected ExtendedJLabel adjustLabelSize(ExtendedJLabel label, AViewingWidget widget) {
        // Widths come from the widget; heights stay the label's own. Example: a widget preferring
        // 80x200 and a label preferring 40x15 give a preferred size of 80x15.
        label.setMinimumSize(new Dimension(widget.getMinimumSize().width, label.getMinimumSize().height));
        label.setPreferredSize(new Dimension(widget.getPreferredSize().width, label.getPreferredSize().height));
        label.setMaximumSize(new Dimension(widget.getMaximumSize().width, label.getMaximumSize().height));
        return label;
    }
    
    private void insertLabel(int index, boolean isShowingWidgets) throws InvalidEventMarkerException {
        if (fShowingDefaultWidgetView) {
            resetContainerPanel();
            fLabels.clear();
            fShowingDefaultWidgetView = false;
        }
        
        PrettyFullAttributeNumericalValueLabel label = buildLabel(index);
        
        fLabels.add(index, label);
        
        int insertionIndex = 1;
        // The label takes the slot right after its widget. Example: index 2 with widgets goes to
        // slot 1 + 5 = 6, after the widget at 5; without widgets it goes to slot 3.
        insertionIndex += isShowingWidgets ? ((2 * index) + 1) : index;
        
        getContainerPanel().add(label, insertionIndex);
    }
    
    protected final void showLabelsSync() throws InvalidEventMarkerException {
        SwingAssertion.assertSwingSafe();
        // Labels are only built alongside widgets. With widgets off, and assertions disabled, this
        // method does nothing.
        assert showWidgets();
        
        if (showWidgets()) {
            // Existing labels are removed first, so calling this twice leaves no duplicate labels
            // in the panel.
            if (hasLabels()) { hideLabelsSync(); }
            
            int count = this.getSubscriptionCount();
            fLabels = new ArrayList(count);
            // The panel already holds one widget per subscription, so inserting in index order
            // places each label right after its widget.
            for (int i = 0; i < count; ++i) {
                insertLabel(i, showWidgets());
            }
            getContainerPanel().revalidate();
        }
    }
    
    protected final void hideLabelsSync() {
        SwingAssertion.assertSwingSafe();
        assert showWidgets();
        
        if (showWidgets()) {
            int i;
            for (i = 0; i < fLabels.size(); ++i) {
                // Removal by reference leaves the glue and widgets in their order.
                getContainerPanel().remove(getLabel(i));
            }
            
            fLabels.clear();
            getContainerPanel().revalidate();
        }
    }
    
    @Override
    protected void noticeLiveLabelsVisibleChanged() throws InvalidEventMarkerException {
        if (isLabelsVisible()) {
            showLabelsSync();
        } else {
            hideLabelsSync();
        }
    }

    
    //========================================================
    // Generic Viewing Widget Type
    //========================================================
    
    /**
     * Component displaying the value of a single subscription, within a range and scale.
     */
    public static abstract class AViewingWidget extends JComponent {
        /**
         * Widgets never take the keyboard focus.
         */
        @Override
        public final boolean isFocusTraversable() { return false; }
        
        protected abstract void setCurrentValue(double value);
        
        protected abstract void expandRange(double value);
        
        protected abstract void collapseRange(Range range);
        
        protected abstract void setScale(Scale scale);
        
        public abstract Color getColor();

    }
    
    /**
     * Returns the larger of this viewer's size and the scroll pane's preferred size.
     */
    @Override
    public Dimension getFullSize() {
    	return getScrollPaneFullSize(getScrollPane());
    }

    /**
     * @see javax.swing.JComponent#setBackground(java.awt.Color)
     */
    @Override
    public void setBackground( Color c ) {
        super.setBackground(c);
        
        // setBackground can run during superclass construction, before initialize() has created
        // the panel.
        if ( fContainerPanel != null ) {
            fContainerPanel.setBackground( c );
        }
    }
    
    
}
