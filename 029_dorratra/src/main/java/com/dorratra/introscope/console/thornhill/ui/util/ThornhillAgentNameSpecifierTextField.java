/*
 * A text field that holds an agent name specifier which ignores domain. When asked, it accepts
 * drag-and-drop of metrics, metric paths, processes, hosts and agents. The constructor stores the
 * UI and the filter before it registers an ExtendedDropTarget, because the DropConspirator reads
 * both fields while it is built. On a drop, the conspirator hands back a
 * TransferablesDroppedAction. Its per-type callbacks take an agent name specifier from the dropped
 * item, make it the field's value, and then record the field's new state through the state saver.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillHost;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillProcess;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.type.AgentItemType;
import com.dorratra.introscope.spec.server.type.HostItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.spec.server.type.ProcessItemType;
import com.dorratra.introscope.ui.AgentNameSpecifierIgnoringDomainTextField;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.ExtendedDropTarget;
import com.dorratra.util.text.IStringLocalizer;

public class ThornhillAgentNameSpecifierTextField
extends AgentNameSpecifierIgnoringDomainTextField {
    
    private static final long serialVersionUID = 2930907238111187753L;

    /**
     * Returned by the getContentsStateKey override, so the contents state of this field is stored
     * under its own key and not the superclass's.
     */
    private static final String kThornhillAgentNameSpecifierTextFieldContentsStateKey
    = "ThornhillAgentNameSpecifierTextField_Contents";

    private ThornhillUserInterface fThornhillUI;
    private IConstructFilter       fFilter;
    

    public ThornhillAgentNameSpecifierTextField (
        IGenericServices              genericServices,
        IAgentNameSpecifierIgnoringDomain agentNameSpecifier,
        ThornhillUserInterface        thornhillUI,
        IConstructFilter              filter,
        boolean                       initDragAndDrop) {

        super (
            genericServices,
            agentNameSpecifier);

        // Both fields must be assigned before initDragAndDrop runs, since the DropConspirator
        // constructor reads fFilter and fThornhillUI from this instance; running it first would
        // pass nulls.
        fThornhillUI = thornhillUI;
        fFilter      = filter;

        if (initDragAndDrop) {
            initDragAndDrop ();
        }
    }
    
    private void initDragAndDrop () {
        // The drop target is not kept in a field; this text field is the component it is attached
        // to, and the conspirator supplies the accepted item types and the action that runs on a
        // drop.
        new ExtendedDropTarget(
            getGenericServices (),
            this,
            new DropConspirator());
    }
    
    protected String getContentsStateKey () {
        return kThornhillAgentNameSpecifierTextFieldContentsStateKey;
    }

    /**
     * Both overrides only delegate to the superclass; the inner conspirator and action call them
     * through the outer instance.
     */
    protected ExtendedActionMonitor getActionMonitor () {
        return super.getActionMonitor ();
    }

    protected IStringLocalizer getStringLocalizer () {
        return super.getStringLocalizer ();
    }
    
    private class DropConspirator
    extends ADomainAwareLocalityAgnosticDropTargetConspirator {
        public DropConspirator () {
            // Passes the action monitor, the five accepted item types, a false flag, this field,
            // the filter and the Thornhill UI, in the order the base conspirator takes them.
            super (
                ThornhillAgentNameSpecifierTextField.this.getActionMonitor (),
                new ItemType [] {
                    MetricItemType.kMetricItemType,
                    MetricPathItemType.kMetricPathItemType,
                    ProcessItemType.kProcessItemType,
                    HostItemType.kHostItemType,
                    AgentItemType.kAgentItemType },
                false,
                ThornhillAgentNameSpecifierTextField.this,
                ThornhillAgentNameSpecifierTextField.this.fFilter,
                ThornhillAgentNameSpecifierTextField.this.fThornhillUI);
        }
        /**
         * Each drop request gets a fresh action instance rather than a shared one.
         */
        public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction () {
            return new TransferablesDroppedAction ();
        }
    }
    
    protected class TransferablesDroppedAction
    extends AStateToggleTransferablesDroppedAction {

    	private static final long serialVersionUID = 7668454080886956830L;

		public TransferablesDroppedAction () {
            super (
                ThornhillAgentNameSpecifierTextField.this.getStringLocalizer (),
                "Drop Items",
                ThornhillAgentNameSpecifierTextField.this);
        }
        /**
         * In every callback the droppedItemsIndex is ignored, so when several items are dropped
         * each one overwrites the value in turn.
         */
        public void metricDropped (
            ThornhillMetric metric,
            int                droppedItemsIndex) {

            // Only the first agent specifier (index 0) of the metric's specifier is used; any
            // further ones are dropped.
            setAgentNameSpecifierValue (metric.getNewMetricSpecifier ().getAgentNameSpecifierIgnoringDomainByIndex (0));
            // Runs after the value is set, so the state taken from this field already holds the
            // dropped item's specifier.
            setNewStateFromStateSaver (ThornhillAgentNameSpecifierTextField.this);
        }
        public void resourceDropped (
            ThornhillMetricPath resource,
            int             droppedItemsIndex) {

            setAgentNameSpecifierValue (resource.getNewAgentNameSpecifierIgnoringDomain ());
            setNewStateFromStateSaver (ThornhillAgentNameSpecifierTextField.this);
        }
        public void hostDropped (
            ThornhillHost host,
            int         droppedItemsIndex) {

            setAgentNameSpecifierValue (host.getNewAgentNameSpecifier ());
            setNewStateFromStateSaver (ThornhillAgentNameSpecifierTextField.this);
        }
        public void processDropped (
            ThornhillProcess process,
            int               droppedItemsIndex) {
            
            setAgentNameSpecifierValue (process.getNewAgentNameSpecifier ());
            setNewStateFromStateSaver (ThornhillAgentNameSpecifierTextField.this);
        }
        public void agentDropped (
            ThornhillAgent agent,
            int              droppedItemsIndex) {

            setAgentNameSpecifierValue (agent.getNewAgentNameSpecifierIgnoringDomain ());
            setNewStateFromStateSaver (ThornhillAgentNameSpecifierTextField.this);
        }
    }
}
