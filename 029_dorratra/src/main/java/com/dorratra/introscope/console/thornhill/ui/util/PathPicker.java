/*
 * Provides a text field that holds one agent metric in its string form and can optionally accept
 * dragged metric and metric path items. setAttribute and getAttribute convert between the text and
 * an AgentMetric, with empty text standing for no metric. When a drop target is installed, its
 * conspirator passes dropped metrics to an action that writes them back through setAttribute,
 * replacing the current text.
 */
package com.dorratra.introscope.console.thornhill.ui.util;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AThornhillItemTransferablesDroppedAction;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyTextField;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.dnd.ExtendedDropTarget;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.StringUtils;
import com.dorratra.util.text.IStringLocalizer;

public class PathPicker extends WilyTextField implements IStateSaver {

	private static final long serialVersionUID = 655828375290367614L;
	
	private ThornhillUserInterface fThornhillUI;

	/**
	 * Gives the key under which the field's contents are saved as state; subclasses can override
	 * it to keep each picker's state separate.
	 */
	protected String getContentsStateKey() {
		return kESEPathPickerContentsStateKey;
	}
		
	public PathPicker(IGenericServices ui, ThornhillUserInterface thornhillUI, boolean includeDropTarget) {
		super(ui);
		
		fThornhillUI = thornhillUI;
		
		// The drop target is created only on request and is built with this field as its
		// component; no reference to it is kept here.
		if (includeDropTarget) new ExtendedDropTarget(getGenericServices(), this, new DropConspirator());
		
		// Sizes the field's preferred width to 35 columns.
		setColumns(35);
	}
	
	public void setAttribute(AgentMetric oAttribute) {
		String sText;
		// A null metric clears the field, matching the null that getAttribute returns for empty
		// text.
		if (oAttribute == null){
			sText = "";
		} else {
			sText = oAttribute.toString();
		}

		setText(sText);
	}

	public AgentMetric getAttribute() throws BadlyFormedNameException {
		String sText = getText();

		// Empty text yields null rather than a parse error; any other text is parsed and may throw
		// BadlyFormedNameException.
		if (StringUtils.isEmpty(sText)) return null;
		
		return AgentMetric.getAgentMetric(getText(), 257);
	}

	protected ExtendedActionMonitor getActionMonitor() {
		return super.getActionMonitor();
	}
	
	protected IStringLocalizer getStringLocalizer() {
		return super.getStringLocalizer();
	}

    protected class TransferablesDroppedAction extends AThornhillItemTransferablesDroppedAction {

		private static final long serialVersionUID = -293264669657423234L;

		public TransferablesDroppedAction() {
    		super(getStringLocalizer(), "Drop Items");
    	}
    	
    	/**
    	 * Each call overwrites the field's text with the dropped metric's string form.
    	 */
    	public void metricDropped(ThornhillMetric oMetric, int index) {
    		setAttribute(oMetric.getAgentMetric());
    	}
    }    
    
    private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator {
    	
    	public DropConspirator() {
    		// Accepts only metric and metric path item types, with this field as the drop
    		// component.
    		super(getActionMonitor(), new ItemType[]{MetricItemType.kMetricItemType, MetricPathItemType.kMetricPathItemType}, false, PathPicker.this, fThornhillUI);
    	}

		public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
			return new TransferablesDroppedAction();
		}
    }
    
    private static final String kESEPathPickerContentsStateKey = "ESEPathPicker_Contents";
}
