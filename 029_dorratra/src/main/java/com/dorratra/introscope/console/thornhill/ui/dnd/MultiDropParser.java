/*
 * Sorts the transferables of one drop event into typed arrays that callers then query. parse
 * fetches each transferable's data and files it as metric grouping fodder (metrics, agents and
 * metric paths), as a containable construct, or as an ESE widget; metrics are also listed
 * separately, and anything else is left out. The has and get methods only read those arrays, so
 * parse must run before any of them. Calling parse again rebuilds all four arrays from the event.
 */
package com.dorratra.introscope.console.thornhill.ui.dnd;

import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataFlavor;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataTransferUtils;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.ui.datatransfer.KIntroscopeDataTransferConstants;
import com.dorratra.ui.datatransfer.DataTransferUtils;
import com.dorratra.ui.dnd.TransferablesDroppedEvent;

import java.awt.datatransfer.Transferable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Knows how to parse the contents of a TransferablesDroppedEvent.  
 * Distinguishes MetricGroupingFodder (ThornhillMetrics, agents and metric paths) from  
 * ThornhillContainableConstructs, for example.
 */
public class MultiDropParser {
    /**
     * Held unread until parse is called.
     */
    private TransferablesDroppedEvent fDropEvent;

    /**
     * All four arrays stay null until parse runs; afterwards each one is non-null, though it may
     * be empty.
     */
    private IThornhillItem[] fMetricGroupingFodder;
    private ESEWidget[] fESEWidgets;
    private ThornhillMetric[] fMetrics;
    private AThornhillContainableConstruct[] fContainableConstructs;
    
    
    public MultiDropParser (TransferablesDroppedEvent dropEvent) {
        super();
        fDropEvent = dropEvent;
    }
    
    
    public void parse () {
        Vector metricsVector = new Vector();    
        Vector mgFodderVector = new Vector();
        Vector containableConstructVector = new Vector();
        Vector widgetsVector = new Vector();
        
        Iterator droppedItems = fDropEvent.getDroppedTransferables().iterator();
        while (droppedItems.hasNext()) {
            Transferable transferable = (Transferable)droppedItems.next();
            // The tests run in order and only the first match files an item, except that a metric
            // is filed twice: into the metrics list and into the fodder list. A transferable
            // matching no test is skipped without notice.
            if (isMetricGroupingFodder(transferable)) {
                if (isMetric(transferable)) {
                    metricsVector.addElement(DataTransferUtils.getTransferData(
                            transferable, ThornhillDataFlavor.getGenericDataFlavor()));
                }
                mgFodderVector.addElement(DataTransferUtils.getTransferData(
                        transferable, ThornhillDataFlavor.getGenericDataFlavor()));    
            } else if (isContainableConstruct(transferable)) {
                containableConstructVector.addElement(DataTransferUtils.getTransferData(
                        transferable, ThornhillDataFlavor.getGenericDataFlavor()));    
            } else if (isESEWidget(transferable)) {
                // Widgets are read with the ESE widget flavor, whereas every other kind is read
                // with the generic flavor.
                widgetsVector.addElement(DataTransferUtils.getTransferData(
                        transferable, KIntroscopeDataTransferConstants.kESEWidgetDataFlavor));
            }
        }    
            
        // copyInto fills each typed array in drop order; it throws ArrayStoreException if any
        // collected data is not an instance of that array's element type.
        fMetrics = new ThornhillMetric[metricsVector.size()];
        metricsVector.copyInto(fMetrics);
        
        fMetricGroupingFodder = new IThornhillItem[mgFodderVector.size()];
        mgFodderVector.copyInto(fMetricGroupingFodder);
        
        fContainableConstructs = new AThornhillContainableConstruct[containableConstructVector.size()];
        containableConstructVector.copyInto(fContainableConstructs);
        
        fESEWidgets = new ESEWidget[widgetsVector.size()];
        widgetsVector.copyInto(fESEWidgets);
    }
    
    public boolean hasMetrics() {
        if (fMetrics.length != 0) return true;
        return false; 
    }
    
    /**
     * True only when a single metric is the sole fodder and no construct was dropped. One metric
     * gives 1 metric, 1 fodder item and no constructs, so the result is true; a metric plus an
     * agent gives 2 fodder items, so false. Dropped widgets do not affect the result.
     */
    public boolean hasSingleMetricOnly() {
        if (fMetrics.length == 1 && fMetricGroupingFodder.length == 1 && !hasContainableConstructs()) return true;
        return false; 
    }
    
    public boolean hasMetricGroupingFodder() {
        if (fMetricGroupingFodder.length != 0) return true;
        return false; 
    }
    
    public boolean hasContainableConstructs() {
        if (fContainableConstructs.length != 0) return true;
        return false; 
    }

    
    /**
     * Because metrics are a subset of the fodder, this is true exactly when one construct was
     * dropped with no metric, agent or metric path; widgets are again ignored.
     */
    public boolean hasSingleContainableConstructOnly() {
        if (fContainableConstructs.length == 1 && !hasMetricGroupingFodder() && !hasMetrics()) return true;
        return false; 
    }
    
    
    // All ThornhillMetrics dropped 
    public ThornhillMetric[] getMetrics() {
        return fMetrics;
    }
    
    /**
     * Returns the first metric in drop order, or null when none was dropped.
     */
    public ThornhillMetric getSingleMetric() {
        return (fMetrics.length == 0) ? null : getMetrics()[0];
    }
    
    // All metric grouping fodder dropped (metrics, agents, metric paths)
    public IThornhillItem[] getMetricGroupingFodder() {
        return fMetricGroupingFodder;
    }
    
    
    /**
     * Returns the parser's own array rather than a copy, so changes a caller makes to it are seen
     * by later calls.
     */
    public AThornhillContainableConstruct[] getContainableConstructs() {
        return fContainableConstructs;
    }
 
    public AThornhillContainableConstruct getSingleContainableConstruct() {
        return (fContainableConstructs.length == 0) ? null : getContainableConstructs()[0];
    }
    
    public ESEWidget[] getESEWidgets() {
        return fESEWidgets;
    }
    

    
    // all dropped objects
    public IThornhillItem[] getAllItems() {
    	// Constructs come first, then fodder, and widgets are excluded. For example, 2 constructs
    	// and 3 fodder items give a 5-slot array with the fodder at indexes 2 to 4.
    	IThornhillItem[] items = new IThornhillItem[fContainableConstructs.length + fMetricGroupingFodder.length];
        int i = 0;
        for ( ; i < fContainableConstructs.length; i++) {
        	items[i] = fContainableConstructs[i];
        }
        for (int j = 0; j < fMetricGroupingFodder.length; j++) {
        	items[j + fContainableConstructs.length] = fMetricGroupingFodder[j];
        }
        return items;
    }
    
    
    private boolean isMetric(Transferable transferable) {
        return ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(
                transferable.getTransferDataFlavors(), MetricItemType.kMetricItemType);
    }
    
    /**
     * The three item types checked here are exactly those that parse collects as metric grouping
     * fodder.
     */
    private boolean isMetricGroupingFodder(Transferable transferable) {
        return ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(
                transferable.getTransferDataFlavors(), new ItemType[] {
                        MetricItemType.kMetricItemType,
                        AgentItemType.kAgentItemType,
                        MetricPathItemType.kMetricPathItemType } );
    }
    
    private boolean isContainableConstruct(Transferable transferable) {
        return ThornhillDataTransferUtils.dataFlavorArrayContainsContainableConstruct(
                transferable.getTransferDataFlavors());
    }
    
    private boolean isESEWidget(Transferable transferable) { 
        return ThornhillDataTransferUtils.dataFlavorArrayContainsESEWidget(
                transferable.getTransferDataFlavors());
    }
    
}
