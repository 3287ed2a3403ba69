/*
 * Turns a drag-and-drop of console items into an undoable action. The trigger event carries a list
 * of transferables and is remembered. Each transferable is routed, by the item type its data
 * flavors advertise, to a per-type hook that subclasses override. A drop calls
 * beginTransferablesDropped, then one hook per transferable in list order, then
 * endTransferablesDropped. Undo walks the same list calling the matching "undropped" hooks, and
 * redo replays the full drop. The remembered event is the only state shared between trigger, undo,
 * redo and clone, so undo and redo rely on a trigger having happened first.
 */
package com.dorratra.introscope.console.thornhill.ui.dnd;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.alertaction.ThornhillAlertAction;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculator;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.manager.snmp.ThornhillSnmpCollection;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataFlavor;
import com.dorratra.introscope.console.thornhill.ui.datatransfer.ThornhillDataTransferUtils;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.AlertActionItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.spec.server.type.SimpleAlertItemType;
import com.dorratra.introscope.spec.server.type.SnmpCollectionItemType;
import com.dorratra.introscope.spec.server.type.SummaryAlertItemType;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.action.ATwoWayExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.dnd.TransferablesDroppedEvent;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Every hook below has an empty body, so a subclass overrides only the item types it cares about;
 * transferables of the other recognized types pass through dispatch with no effect.
 */
public abstract class AThornhillItemTransferablesDroppedAction extends ATwoWayExtendedAction {

    /**
     * Used only when an exception raised during dispatch is passed to
     * throwExtendedActionExceptionFromGenericException.
     */
    private IStringLocalizer    fStringLocalizer;
    /**
     * Set by doTriggerAction and read by every later drop, undo, redo and clone. It stays null
     * until the first trigger, so calling doUndoAction or doRedoAction before that fails with a
     * NullPointerException.
     */
    private TransferablesDroppedEvent fTransferablesDroppedEvent;
    
    public AThornhillItemTransferablesDroppedAction(IStringLocalizer stringLocalizer) {
        super();
        fStringLocalizer = stringLocalizer;
    }
    
    public AThornhillItemTransferablesDroppedAction (IStringLocalizer stringLocalizer, String name) {
        super(name);
        fStringLocalizer = stringLocalizer;
    }
    
    private IStringLocalizer getStringLocalizer(){
        return fStringLocalizer;
    }

    /**
     * The event must be a TransferablesDroppedEvent. The assert only runs when assertions are
     * enabled; without them, any other event type fails at the cast with a ClassCastException
     * instead. The event is saved before dispatch because beginTransferablesDropped, undo and redo
     * all read it.
     */
    public void doTriggerAction (ActionEvent e)
    throws ExtendedActionException {
        
        assert(e instanceof TransferablesDroppedEvent);
        
        fTransferablesDroppedEvent = (TransferablesDroppedEvent)e;
        transferablesDropped(fTransferablesDroppedEvent.getDroppedTransferables());
        
    }

    /**
     * Reuses the transferables of the saved event, so undo reverses exactly what was last
     * triggered; unlike a drop, it makes no begin or end calls.
     */
    public void doUndoAction()
    throws ExtendedActionException {
        reverseTransferablesDropped(fTransferablesDroppedEvent.getDroppedTransferables());
    }

    /**
     * Redo replays the whole drop, begin and end hooks included, against the same saved event
     * rather than a new one.
     */
    public void doRedoAction()
    throws ExtendedActionException {
        transferablesDropped(fTransferablesDroppedEvent.getDroppedTransferables());
    }
    
    /**
     * Protected so a subclass can reshape the drop loop. The count is read once, and each
     * transferable's index is its position in the list: a drop of three items calls hooks with
     * indexes 0, 1 and 2 in that order. If dispatch of one item ends in an exception, the
     * remaining items and endTransferablesDropped are skipped.
     */
    protected void transferablesDropped (List transferables)
    throws ExtendedActionException {
        int droppedTransferableCount = transferables.size();
        // The target component, drop point and item count all come from the saved event, so a
        // subclass can prepare for the whole batch before the first per-item hook runs.
        beginTransferablesDropped(
            fTransferablesDroppedEvent.getTargetComponent(),
            fTransferablesDroppedEvent.getDropLocation(),
            droppedTransferableCount);
        for (int i =0; i < droppedTransferableCount; i++) {
            Transferable droppedTransferable = (Transferable)transferables.get(i);
            dispatchTransferable(droppedTransferable, i, false);
            
        }
        endTransferablesDropped();
    }
    
    /**
     * Visits items in the same forward order as the drop, not reversed, and passes the same
     * indexes, so each undropped hook can pair with the dropped call made for that index.
     */
    private void reverseTransferablesDropped (List transferables)
    throws ExtendedActionException {
        
        int droppedTransferableCount = transferables.size();
        for (int i =0; i < droppedTransferableCount; i++) {
            Transferable droppedTransferable = (Transferable)transferables.get(i);
            dispatchTransferable(droppedTransferable, i, true);
        }
    }
    
    /**
     * The type checks run in a fixed order and the first item type found in the transferable's
     * flavors wins, so a transferable advertising several types reaches only one hook. For
     * example, one carrying both metric and metric path flavors goes to metricDropped, because the
     * metric test comes first. The data is always fetched with the generic flavor and then cast to
     * the class matching the branch.
     */
    private void dispatchTransferable (Transferable transferable, int index, boolean undoDrop)
    throws ExtendedActionException {
        
        // Any exception inside this block is caught below and handed on with the localizer. This
        // includes a failed getTransferData, a cast that does not match the data, or an
        // ExtendedActionException thrown by a hook.
        try {
            if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), DashboardItemType.kDashboardItemType)) {
                if (undoDrop) {
                    dashboardUndropped((ThornhillDashboard)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    dashboardDropped((ThornhillDashboard)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), AgentItemType.kAgentItemType)) {
                if (undoDrop) {
                    agentUndropped((ThornhillAgent)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    agentDropped((ThornhillAgent)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), MetricGroupingItemType.kMetricGroupingItemType)) {
                if (undoDrop) {
                    metricGroupingUndropped((ThornhillMetricGrouping)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    metricGroupingDropped((ThornhillMetricGrouping)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), CalculatorItemType.kCalculatorItemType)) {
                if (undoDrop) {
                    calculatorUndropped((ThornhillCalculator)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    calculatorDropped((ThornhillCalculator)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), SimpleAlertItemType.kSimpleAlertItemType)) {
                if (undoDrop) {
                    simpleAlertUndropped((ThornhillAlert)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    simpleAlertDropped((ThornhillAlert)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), SummaryAlertItemType.kSummaryAlertItemType)) {
                if (undoDrop) {
                    summaryAlertUndropped((ThornhillAlert)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    summaryAlertDropped((ThornhillAlert)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), AlertActionItemType.kAlertActionItemType)) {
                if (undoDrop) {
                    alertActionUndropped((ThornhillAlertAction)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    alertActionDropped((ThornhillAlertAction)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), ManagementModuleItemType.kManagementModuleItemType)) {
                if (undoDrop) {
                    bundleUndropped((ThornhillBundle)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    bundleDropped((ThornhillBundle)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), MetricItemType.kMetricItemType)) {
                if (undoDrop) {
                    metricUndropped((ThornhillMetric)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    metricDropped((ThornhillMetric)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), MetricPathItemType.kMetricPathItemType)) {
                // Metric path items are delivered to the resource hooks rather than to hooks named
                // after metric paths.
                if (undoDrop) {
                    resourceUndropped((ThornhillMetricPath)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {   
                    resourceDropped((ThornhillMetricPath)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), HostItemType.kHostItemType)) {
                if (undoDrop) {
                    hostUndropped((ThornhillHost)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    hostDropped((ThornhillHost)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), ProcessItemType.kProcessItemType)) {
                if (undoDrop) {
                    processUndropped((ThornhillProcess)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    processDropped((ThornhillProcess)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else if (ThornhillDataTransferUtils.dataFlavorArrayContainsThornhillItemType(transferable.getTransferDataFlavors(), SnmpCollectionItemType.kSnmpCollectionItemType)) {
                if (undoDrop) {
                    snmpCollectionUndropped((ThornhillSnmpCollection)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                } else {
                    snmpCollectionDropped((ThornhillSnmpCollection)transferable.getTransferData(ThornhillDataFlavor.getGenericDataFlavor()), index);
                }
            } else {
                // A transferable of none of the listed types reaches Assertion.wilyAssert with a
                // false condition and a localized message built from the transferable; no hook is
                // called for it.
                Assertion.wilyAssert(false, Messages.getString("AThornhillItemTransferablesDroppedAction.TargetListerError_Log", transferable)); //$NON-NLS-1$
            }
        } catch (Exception e) {
            // The caught exception and this action's localizer go to the inherited conversion
            // method, which decides what reaches the caller.
            throwExtendedActionExceptionFromGenericException(getStringLocalizer(), e);
        }
    }
    
    /**
     * Both default to doing nothing. beginTransferablesDropped runs once before the first item and
     * endTransferablesDropped once after the last hook of a drop; neither is called during undo.
     */
    protected void beginTransferablesDropped (Component targetComponent, Point targetComponentLocation, int droppedItemCount) {}
    protected void endTransferablesDropped () {}
    
    /**
     * Drop hooks, one per item type, each given the already-cast item and its position in the
     * dropped list; both alert item types share ThornhillAlert as their argument class.
     */
    protected void metricGroupingDropped (ThornhillMetricGrouping metricGrouping, int index)
    throws ExtendedActionException {}
    protected void metricDropped (ThornhillMetric metric, int index)
    throws ExtendedActionException {}
    protected void calculatorDropped (ThornhillCalculator calculator, int index)
    throws ExtendedActionException {}
    protected void simpleAlertDropped (ThornhillAlert alert, int index)
    throws ExtendedActionException {}
    protected void summaryAlertDropped (ThornhillAlert alert, int index)
    throws ExtendedActionException {}
    protected void alertActionDropped (ThornhillAlertAction alertAction, int index)
    throws ExtendedActionException {}
    protected void dashboardDropped (ThornhillDashboard dashboard, int index)
    throws ExtendedActionException {}
    protected void bundleDropped (ThornhillBundle bundle, int index)
    throws ExtendedActionException {}
    protected void agentDropped (ThornhillAgent agent, int index)
    throws ExtendedActionException {}
    protected void resourceDropped (ThornhillMetricPath resource, int index)
    throws ExtendedActionException {}
    protected void hostDropped (ThornhillHost host, int index)
    throws ExtendedActionException {}
    protected void processDropped (ThornhillProcess process, int index)
    throws ExtendedActionException {}
    protected void snmpCollectionDropped (ThornhillSnmpCollection snmpCollection, int index)
    throws ExtendedActionException {}

    /**
     * Undo counterparts of the drop hooks, called with the same item and index that the matching
     * drop hook received.
     */
    protected void metricGroupingUndropped (ThornhillMetricGrouping metricGrouping, int index)
    throws ExtendedActionException {}
    protected void metricUndropped (ThornhillMetric metric, int index)
    throws ExtendedActionException {}
    protected void calculatorUndropped (ThornhillCalculator calculator, int index)
    throws ExtendedActionException {}
    protected void simpleAlertUndropped (ThornhillAlert alert, int index)
    throws ExtendedActionException {}
    protected void summaryAlertUndropped (ThornhillAlert alert, int index)
    throws ExtendedActionException {}
    protected void alertActionUndropped (ThornhillAlertAction alertAction, int index)
    throws ExtendedActionException {}
    protected void dashboardUndropped (ThornhillDashboard alertAction, int index)
    throws ExtendedActionException {}
    protected void bundleUndropped (ThornhillBundle alertAction, int index)
    throws ExtendedActionException {}
    protected void agentUndropped (ThornhillAgent agent, int index)
    throws ExtendedActionException {}
    protected void resourceUndropped (ThornhillMetricPath resource, int index)
    throws ExtendedActionException {}
    protected void hostUndropped (ThornhillHost host, int index)
    throws ExtendedActionException {}
    protected void processUndropped (ThornhillProcess process, int index)
    throws ExtendedActionException {}
    protected void snmpCollectionUndropped (ThornhillSnmpCollection snmpCollection, int index)
    throws ExtendedActionException {}
    
    /**
     * The copy is given the same saved event reference, so it undoes and redoes the same
     * transferables as the original without needing its own trigger.
     */
    public Object clone()
    throws CloneNotSupportedException {
        AThornhillItemTransferablesDroppedAction newTransferablesDroppedAction = (AThornhillItemTransferablesDroppedAction)super.clone();
        newTransferablesDroppedAction.fTransferablesDroppedEvent = fTransferablesDroppedEvent;
        return newTransferablesDroppedAction;
    }
}
