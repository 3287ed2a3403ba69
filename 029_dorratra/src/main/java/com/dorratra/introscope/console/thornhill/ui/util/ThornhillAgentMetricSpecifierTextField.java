/*
 * Extends the agent metric specifier text field so it can be filled by dropping a metric or metric
 * path onto it. An optional drop target uses an inner conspirator that limits accepted items to
 * those two types and passes along the construct filter and UI. On a drop, the inner action copies
 * the dropped item into the field and then records the field's new state through the state-saver
 * mechanism. Without drag and drop, the field differs from its superclass only in its contents
 * state key.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.ui.AgentMetricSpecifierTextField;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.ExtendedDropTarget;
import com.dorratra.util.text.IStringLocalizer;

public class ThornhillAgentMetricSpecifierTextField extends
    AgentMetricSpecifierTextField
{
    private static final long serialVersionUID = -2691462669576756560L;

    /**
     * Key returned by getContentsStateKey, under which this field's contents state is identified.
     */
    private static final String kThornhillAgentMetricSpecifierTextFieldContentsStateKey = "ThornhillAgentMetricSpecifierTextField_Contents";

    private ThornhillUserInterface fThornhillUI;

    /**
     * Passed unchanged to the drop conspirator, together with the UI.
     */
    private IConstructFilter fFilter;

    public ThornhillAgentMetricSpecifierTextField(
        IGenericServices genericServices,
        AgentMetricSpecifier initialValue,
        ThornhillUserInterface thornhillUI,
        IConstructFilter filter, boolean initDragAndDrop)
    {
        super(genericServices, initialValue);
        fThornhillUI = thornhillUI;
        fFilter = filter;
        // Drop support is built only on request. The drop target is not kept in a field; it is
        // constructed with this text field as its component.
        if (initDragAndDrop)
        {
            initDragAndDrop();
        }
    }

    private void initDragAndDrop()
    {
        new ExtendedDropTarget(getGenericServices(), this, new DropConspirator());
    }

    protected String getContentsStateKey()
    {
        return kThornhillAgentMetricSpecifierTextFieldContentsStateKey;
    }

    protected ExtendedActionMonitor getActionMonitor()
    {
        return super.getActionMonitor();
    }

    protected IStringLocalizer getStringLocalizer()
    {
        return super.getStringLocalizer();
    }

    private class DropConspirator extends
        ADomainAwareLocalityAgnosticDropTargetConspirator
    {
        public DropConspirator()
        {
            // The superclass receives this field, the outer filter and the UI, and the item type
            // array limits accepted drops to metrics and metric paths.
            super(ThornhillAgentMetricSpecifierTextField.this.getActionMonitor(),
                new ItemType[] { MetricItemType.kMetricItemType,
                MetricPathItemType.kMetricPathItemType },
                false,
                ThornhillAgentMetricSpecifierTextField.this,
                ThornhillAgentMetricSpecifierTextField.this.fFilter,
                ThornhillAgentMetricSpecifierTextField.this.fThornhillUI);
        }

        public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction()
        {
            // Each call returns a new action instance.
            return new TransferablesDroppedAction();
        }

    }

    protected class TransferablesDroppedAction extends
        AStateToggleTransferablesDroppedAction
    {

        private static final long serialVersionUID = -172508101718524324L;

        public TransferablesDroppedAction()
        {
            super(
                ThornhillAgentMetricSpecifierTextField.this.getStringLocalizer(),
                // should be localized
                "Drop Items", ThornhillAgentMetricSpecifierTextField.this);
        }

        public void metricDropped(ThornhillMetric metric, int sequence)
        {
            // The sequence argument is unused. Each drop overwrites the field, so when several
            // items are processed the last one wins.
            ThornhillAgentMetricSpecifierTextField.this.setFromMetric(metric.getMetric());
            setNewStateFromStateSaver(ThornhillAgentMetricSpecifierTextField.this);
        }

        public void resourceDropped(ThornhillMetricPath resource, int sequence)
        {
            // A metric path supplies a new agent metric specifier from the path, instead of a
            // single metric's value.
            ThornhillAgentMetricSpecifierTextField.this.setAgentMetricSpecifierValue(resource.getNewAgentMetricSpecifier());
            setNewStateFromStateSaver(ThornhillAgentMetricSpecifierTextField.this);
        }
    }
}
