/*
 * Draws one transaction trace as nested CakeSegments, one per shown component, stacked by call
 * depth and placed horizontally by start time through the snapshot pane's ZoomHelper. The
 * constructor walks the component tree with an explicit stack, creating segments in pre-order and
 * registering each with CakeFocusPolicy, so keyboard traversal follows that order. When the root
 * has called components, a SpinWidget collapses the cake to its root layer. CakeLayout puts the
 * button at the left and shifts every segment right by its width. Focus given to the cake itself
 * is passed to the root segment.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.introscope.console.thornhill.ui.transactiontrace.TimeUnitsHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.SpinWidget;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the main holder panel for a number of individual CakeSegments.  It
 * represents the full nested graphics of the flame-graph.  The only contributions
 * that this class actually makes are driven by the additional considerations of
 * the expand/collapse button and the keyboard focus policy.
 */
class WeddingCake extends JPanel {
    /**
     * Sentinels compared by identity on the traversal stack to mark a level change. They are never
     * turned into segments and are shared by all cakes.
     */
    static final TransactionComponentData upMarker = new TransactionComponentData();
    static final TransactionComponentData downMarker = new TransactionComponentData();

    private static final long serialVersionUID = -8788679876651303082L;

    private CakeFocusPolicy fCakeFocusPolicy;

    /**
     *	The grandparent of this cake segment.  Used to access the zoom helper.
     */
    private TransactionSnapshotPane fSnapshotPane;

    /**
     * 	The {@link javax.swing.JMenu JMenu} for evidence of the current selection's interconnect.
     */
    private ExtendedJMenu fLinksMenu;
    private TransactionTraceData fTransactionData;
    private int fDepth;
    private CakeSegment fRootCakeSegment;
    private SpinWidget fExpandButton;
    private boolean fIsExpandable;
    private boolean fIsKey;
    private TimeUnitsHelper fTimeUnits;

    public WeddingCake(
            TransactionSnapshotPane snapshotPane,
            ExtendedJMenu linksMenu,
            TransactionTraceData transactionTraceData,
            boolean isExpanded,
            boolean isKey)
    {
        setLayout(new CakeLayout());

        fSnapshotPane = snapshotPane;
        fLinksMenu = linksMenu;
        fTransactionData = transactionTraceData;
        fIsKey = isKey;
        fTimeUnits = fSnapshotPane.getTimeUnitsHelper();

        /**
         *	Create the cake focus policy before the segments are created;
         *  each segment is added to it in the order it is generated.
         */
        fCakeFocusPolicy = new CakeFocusPolicy();
        // Together these lines make Swing use CakeFocusPolicy for the cake's children without
        // making the cake its own focus cycle.
        setFocusCycleRoot(false);
        setFocusTraversalPolicy(fCakeFocusPolicy);
        setFocusTraversalPolicyProvider(true);
        setOpaque(false);

        TransactionComponentData root = fTransactionData.getRootComponent();
        // Without called components there is no expand button, and isExpanded always reports true.
        fIsExpandable = root.getCalledComponentCount() > 0;

        if (fIsExpandable) {
            fExpandButton = new SpinWidget();
            fExpandButton.setOpen(isExpanded);
            fExpandButton.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent event) {
                        // Revalidating makes the layout re-read getPreferredSize, whose height
                        // depends on whether the cake is open.
                        revalidate();
                    }
                });
            // The button is added before any segment, so CakeLayout finds it apart from the
            // CakeSegment children.
            add(fExpandButton);
        }

        // The walk returns the deepest level index, which is 0 for a root alone, so adding 1 gives
        // the number of layers. For example, a root, child and grandchild give levels 0 to 2 and
        // fDepth 3.
        fDepth = generateCakeSegmentViews(root, 0) + 1;
        setLocation(snapshotPane.getZoomHelper().timeStampToXValue(fTimeUnits.getStartTime(root)), 0);
        setSize(getPreferredSize());

        /**
         *	Make this cake able to take the focus and transfer it
         *	to the most appropriate component.
         */
        setFocusable(true);
        addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    // The default component is the first one registered, which is the root segment
                    // because the walk creates it first.
                    fCakeFocusPolicy.getDefaultComponent(WeddingCake.this).requestFocusInWindow();
                }

                public void focusLost(FocusEvent e) {
                    //no action
                }
            });
    }

    /*
     *	This method returns the maximum depth of the WeddingCake.
     */
    private int generateCakeSegmentViews(TransactionComponentData componentTraceData, int depth) {
        /**
         *	Do a depth-first search with an explicit stack to generate the component
         *  views and return the max depth that results.  The up and down markers
         *  on the stack track the changes in level.
         */
        Assertion.wilyAssert(componentTraceData != null);
        // Popping from the end makes the list a stack. A node's children are pushed in reverse
        // with upMarker below them and downMarker on top, so they pop as downMarker, the children
        // in order, then upMarker. For root R with kids A and B, R is made at 0, downMarker raises
        // the level to 1, A and B are made at 1, and upMarker returns to 0; the result is 1.
        int           maxdepth = depth;
        int           currentDepth = depth;
        LinkedList<TransactionComponentData> depth_search = new LinkedList<TransactionComponentData>();
        depth_search.addLast(componentTraceData);

        while (!depth_search.isEmpty()) {
            TransactionComponentData current = depth_search.removeLast();

            if (current == downMarker) {
                maxdepth = Math.max(maxdepth, ++currentDepth);
            }
            else if (current == upMarker) {
                currentDepth--;
            }
            else {
                WeddingCake.this.generateCakeSegmentViews2(current, currentDepth);

                int        kids = current.getCalledComponentCount();
                boolean   add1 = false;

                for (int i = kids - 1; i > -1; --i) {
                    TransactionComponentData kid = current.getCalledComponent(i);
                    long                     duration = fTimeUnits.getDuration(kid);
                    BigDecimal              percentage =
                        fSnapshotPane.getViewer().getDurationPercentage(duration, fTimeUnits.getDuration(fTransactionData.getRootComponent()));
                    // A child and its whole subtree are skipped when zero-duration filtering is on
                    // and its share of the root's duration truncates to 0. BigDecimal.intValue
                    // drops the fraction, so 0.4 counts as 0.
                    boolean                 filter =
                           (fSnapshotPane.getViewer().getTransactionTraceViewController() != null)
                        && (fSnapshotPane.getViewer().getTransactionTraceViewController().isFilterZeroDurationComponents())
                        && (percentage.intValue() == 0);

                    if (!filter) {
                        // Markers are pushed only if at least one child is kept, so leaves and
                        // fully filtered nodes do not change the depth.
                        if (!add1) {
                            add1 = true;
                            depth_search.addLast(upMarker);
                        }

                        depth_search.addLast(kid);
                    }
                }

                if (add1) {
                    depth_search.addLast(downMarker);
                }
            }
        }

        return maxdepth;
    }

    private void generateCakeSegmentViews2(TransactionComponentData componentTraceData, int depth) {
        Assertion.wilyAssert(componentTraceData != null);

        CakeSegment view = new CakeSegment(fSnapshotPane, this, componentTraceData, depth, fIsKey);
        add(view);

        // Only the root is generated at depth 0, since the walk starts at 0 and children are
        // always deeper.
        if (depth == 0) {
            fRootCakeSegment = view;
        }

        if (fExpandButton != null) {
            // Each new segment recolours the button, so it ends with the colour of the last
            // segment created.
            fExpandButton.setForeground(view.getLineColor());
        }

        // Registration order is creation order, which is depth-first pre-order, and that order
        // defines keyboard traversal.
        fCakeFocusPolicy.addComponent(view);
        view.setFocusable(true);
    }

    public Dimension getPreferredSize() {
        // Width is the root duration converted by the current zoom, raised to at least 1 pixel so
        // a zero-duration cake stays visible.
        int width = fSnapshotPane.getZoomHelper().durationToWidth(fTimeUnits.getDuration(fTransactionData.getRootComponent()));

        if (width == 0) {
            width = 1;
        }

        // For example, 3 layers give three layer heights; a collapsed cake is one layer tall.
        int height = fDepth * CakeSegment.getLayerHeight();

        if (!isExpanded()) {
            height = CakeSegment.getLayerHeight();
        }

        width += getExpandButtonWidth();

        return new Dimension(width, height);
    }

    public Dimension getMinimumSize() {
        // Minimum equals preferred so layouts do not squeeze the cake below its time-scaled size.
        return getPreferredSize();
    }

    public boolean isExpanded() {
        if (fIsExpandable) {
            return fExpandButton.isOpen();
        }

        return true;
    }

    public int getExpandButtonWidth() {
        if (fIsExpandable) {
            return fExpandButton.getPreferredSize().width;
        }

        return 0;
    }

    protected void expand() {
        // Requires an expandable cake; fExpandButton is null otherwise.
        fExpandButton.setOpen(true);
    }

    protected void collapse() {
        fExpandButton.setOpen(false);
    }

    public TransactionSnapshotPane getSnapShotPane() {
        return fSnapshotPane;
    }

    public TransactionTraceData getTransactionData() {
        return fTransactionData;
    }

    public long getStartTimeRelativeToSet() {
        // For example, a root start of 1500 with a set entry time of 1000 gives 500.
        return (fTimeUnits.getStartTime(fTransactionData.getRootComponent()) - fSnapshotPane.getEntryTimeStamp());
    }

    public ExtendedJMenu getLinksMenu() {
        return fLinksMenu;
    }

    private class CakeLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
            //nothing
        }

        public void removeLayoutComponent(Component comp) {
            //nothing
        }

        public Dimension preferredLayoutSize(Container parent) {
            return getPreferredSize();
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        //this will arrange all of the CakeSegment's contained within in the WeddingCake
        public void layoutContainer(Container parent) {
            if (fExpandButton != null) {
                Dimension buttonSize = fExpandButton.getPreferredSize();
                // Centres the button vertically within the first layer; a 20-pixel layer and a
                // 12-pixel button give y = 4.
                fExpandButton.setLocation(
                    0,
                    (CakeSegment.getLayerHeight() - buttonSize.height) / 2);
                fExpandButton.setSize(buttonSize);
            }

            for (int i = 0; i < getComponentCount(); i++) {
                Component component = getComponent(i);

                if (component instanceof CakeSegment) {
                    CakeSegment componentView = (CakeSegment)component;
                    // Each segment computes its own bounds, and the layout only shifts them past
                    // the button.
                    Rectangle bounds = componentView.computeBounds();
                    bounds.translate(getExpandButtonWidth(), 0);
                    componentView.setBounds(bounds);
                }
            }
        }
    }

    /**
     *	"Generic" {@link FocusTraversalPolicy FocusTraversalPolicy} for use by WeddingCakes.
     */
    private class CakeFocusPolicy extends FocusTraversalPolicy {
        private Component fFirstComponent;
        private Component fLastComponent;
        private List fComponentList = new LinkedList();

        /**
         *	Method responsible for assembling the intrinsic order of component
         *	in the cycle. The order is currently based on the order in which the
         *  components are added to this method.
         */
        void addComponent(Component c) {
            // The list holds components in insertion order. The first and last added are cached
            // for the first, last and default queries.
            synchronized (fComponentList) {
                if (fComponentList.size() == 0) {
                    fFirstComponent = c;
                }

                fComponentList.add(c);
                fLastComponent = c;
            }
        }

        public Component getDefaultComponent(Container focusCycleRoot) {
            return fFirstComponent;
        }

        public Component getFirstComponent(Container focusCycleRoot) {
            return fFirstComponent;
        }

        public Component getLastComponent(Container focusCycleRoot) {
            return fLastComponent;
        }

        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            // While collapsed, traversal returns null so focus does not move into hidden segments.
            if (!isExpanded()) {
                return null;
            }

            synchronized (fComponentList) {
                // indexOf returns -1 for an unregistered component, so this yields 0 and the first
                // segment. After the last segment the index equals the size, giving null.
                int itemIndex = fComponentList.indexOf(aComponent) + 1;
                if ( itemIndex < 0 || itemIndex >= fComponentList.size() )
                {
                    return null;
                }

                return (Component)fComponentList.get(itemIndex);
            }
        }

        /**
         *  @return the component before the specified aComponent, or null if there is none.
         */
        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            if (!isExpanded()) {
                return null;
            }

            synchronized (fComponentList) {
                // For an unregistered component this yields -2, and from the first segment -1;
                // both give null.
                int itemIndex = fComponentList.indexOf(aComponent) - 1;
                if ( itemIndex < 0 || itemIndex >= fComponentList.size() )
                {
                    return null;
                }

                return (Component)fComponentList.get(itemIndex);
            }
        }
    }

    public CakeSegment getRootCakeSegment() {
        return fRootCakeSegment;
    }
}
