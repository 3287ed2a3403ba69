/*
 * Swing editor for a calculator construct, with a metric grouping chooser, an operation combo
 * (sum, average, min, max), a metric type combo (counter, interval count) and a target attribute
 * path picker. The grouping section is added only when editInputInfo allows it, and the other
 * three pickers only when editControlInfo allows it, but all four widgets are always created. A
 * descriptor comes in through a full load or through a dropped calculator, and
 * getDescriptorFromState rebuilds an ESECalculatorDescriptor from the widgets plus a remembered
 * target agent. The operation combo drives the metric type combo: any operation other than sum
 * forces the type to its first entry and disables it. State is saved and restored under one shared
 * key prefix.
 */
package com.dorratra.introscope.console.thornhill.ui.calculator;

import com.dorratra.introscope.console.thornhill.manager.calculator.ThornhillCalculator;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dnd.ADomainAwareLocalityAgnosticDropTargetConspirator;
import com.dorratra.introscope.console.thornhill.ui.dnd.AStateToggleTransferablesDroppedAction;
import com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor;
import com.dorratra.introscope.console.thornhill.ui.util.ConstructChooser;
import com.dorratra.introscope.console.thornhill.ui.util.PathPicker;
import com.dorratra.introscope.console.thornhill.ui.util.SimpleConstructFilter;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.ESECalculatorDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.ExtendedActionMonitor;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.IStateSaver;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class CalculatorEditorPanel extends AReversibleBundledConstructEditor<ESECalculatorDescriptor> 
implements ActionListener {

	private static final long serialVersionUID = -9009089308877436343L;
	
	/**
	 * Holds the chosen metric grouping; when nothing is chosen, the descriptor gets a null
	 * grouping ID.
	 */
	private ConstructChooser fMetricGroupingPicker;
	private OperationPicker fOperationPicker;
	private MetricTypePicker fMetricTypePicker;
	private PathPicker fTargetAttributePicker;
	
	/**
	 * Has no widget: it is copied only by a full descriptor load or by a state restore, so a
	 * dropped calculator keeps the current target agent.
	 */
	private AgentName fTargetAgent;
	
	public CalculatorEditorPanel(IGenericServices genericServices,
			ThornhillUserInterface thornhillUI,
    	ThornhillCalculator calculator) {
    	
    	super(genericServices,
    			thornhillUI,
    			calculator,
    			15,
    			true);
    	
    	// The widgets must exist before finishSetup, because the drop conspirator is handed this
    	// panel and later reads and writes its picker state.
    	initUI();
    	
    	finishSetup(new DropConspirator());
    }
	
	 private void initUI() {

		 setLayout(new SimpleVerticalLayout(1));
	        
		 IStringLocalizer local= getStringLocalizer();
	        
		 // The shared bundled-construct widgets are set up before this class adds its own
		 // sections.
		 initBundledConstructEditorSharedUI();
		 
	        //add the metric grouping picker
	        fMetricGroupingPicker = new ConstructChooser(getGenericServices(),
	        		getThornhillUserInterface(),
	        		new SimpleConstructFilter(getThornhillBundledConstruct()),
	        		MetricGroupingItemType.kMetricGroupingItemType,
	        		false, hasEditPermission());
	        
	        // The grouping section appears only if input info is editable, but the chooser above
	        // is built anyway, so state loading and save/restore can always use it.
	        if (editInputInfo()) {
		        TitleComponentPair[] pairs = new TitleComponentPair[1];
		        String rulePickerTitle = local.IStringLocalizer_getLocalizedString("MetricGrouping_Noun");
		        pairs[0] = new TitleComponentPair(rulePickerTitle, fMetricGroupingPicker);
	
		        JPanel rulePickerPanel = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, getStringLocalizer());
		        setupPanel(rulePickerPanel);
		        add(rulePickerPanel);
	        }

	        fOperationPicker= new OperationPicker();
	        // The panel listens to the operation combo so that it can lock or unlock the metric
	        // type combo in actionPerformed.
	        fOperationPicker.addActionListener(this);
	        fMetricTypePicker= new MetricTypePicker();
	        
	        //add the target attribute picker
	        fTargetAttributePicker = new PathPicker(getGenericServices(),
	        		getThornhillUserInterface(), hasEditPermission());
	        // Starts empty; it is filled when a descriptor is loaded or state is restored.
	        fTargetAgent= null;
	        
	        // The operation, metric type and target attribute rows appear together only when
	        // control info is editable.
	        if (editControlInfo()) {
    	        JPanel controlInfoPanel = new JPanel();
    	        TitleComponentPair[] pairs = new TitleComponentPair[3];
    	        String operationTitle = local.IStringLocalizer_getLocalizedString("Calculator_Operation_Name");
    	        pairs[0] = new TitleComponentPair(operationTitle, fOperationPicker);

    	        String MetricTypeTitle = local.IStringLocalizer_getLocalizedString("Calculator_Metric_Type_Name");
    	        pairs[1] = new TitleComponentPair(MetricTypeTitle, fMetricTypePicker);
    	        
    	        String targetTitle = local.IStringLocalizer_getLocalizedString("Calculator_Destination_Name");
    	        pairs[2] = new TitleComponentPair(targetTitle, fTargetAttributePicker);
    	        
    	        JPanel alignedControlInfo = TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, getStringLocalizer());
    	        controlInfoPanel.add(alignedControlInfo);
    	        setupPanel(controlInfoPanel);
    	        add(controlInfoPanel);
	        }
	 }

	 /**
	  * Full load from a descriptor: the base bundled state first, then every calculator field,
	  * target agent included.
	  */
	 protected void setEntireStateFromDescriptor(ESECalculatorDescriptor descriptor) {
		 setEntireStateFromCalculatorDescriptor(descriptor);
	 }

	 private void setEntireStateFromCalculatorDescriptor(ESECalculatorDescriptor descriptor) {
		 super.setEntireStateFromBundledDescriptor(descriptor);
		 setEditorState(descriptor, false);
	 }
	
	 /**
	  * Used when a calculator is dropped: only the sections the user may edit are copied, and the
	  * target agent is left unchanged.
	  */
	 private void setEditableStateFromCalculatorDescriptor(ESECalculatorDescriptor descriptor ) {
		 super.setEditableStateFromBundledDescriptor(descriptor);
		 setEditorState(descriptor, true);
	 }
	
	 /**
	  * isChange false applies all fields; isChange true skips any section whose edit check fails.
	  * For example, a drop while editControlInfo is false leaves operation, type and attribute as
	  * they were.
	  */
	 private void setEditorState(ESECalculatorDescriptor descriptor,
			 boolean isChange) {
		 
		 if (!isChange || editInputInfo()) {
			 ESEMetricGroupingID rMetricGrouping = descriptor.getMetricGroupingID();
			 if (rMetricGrouping != null) {
				 
				 // Turns the stored grouping ID into the grouping object through the metric
				 // grouping manager, so the chooser can show it.
				 fMetricGroupingPicker.setConstruct(getThornhillUserInterface().getAllManagersHandle().getMetricGroupingManager().lookupMetricGrouping(rMetricGrouping));
			 } else {
				 
				 fMetricGroupingPicker.setConstruct(null);
			 }
		 }

		 if (!isChange || editControlInfo()) {
			 // Selecting the operation fires actionPerformed, which may reset and disable the type
			 // combo; the type is then set from the descriptor on the next line.
			 fOperationPicker.setOperation(descriptor.getOperationCookie());
			 
			 fMetricTypePicker.setOperation(descriptor.getMetricTypeCookie());
			 
			 fTargetAttributePicker.setAttribute(descriptor.getTargetAttribute());
		 }
		 
		 if (!isChange) {
			 fTargetAgent= descriptor.getTargetAgent();
		 }
		 
		 // Enabled states are recomputed after every load, because the field updates above may
		 // have changed them.
		 setEnabledStateBasedOnPermissions();
	}
    
    private ESECalculatorDescriptor getCalculatorDescriptorFromState() 
    throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException {
    	
    	// The descriptor is built only from widget values and the remembered target agent; a parse
    	// error in the attribute path escapes as BadlyFormedNameException.
    	return new ESECalculatorDescriptor(getESEBootstrapDescriptor(), getMetricGroupingID(),
    			getOperation(),
    			getMetricType(),
    			getTargetAgent(),
    			getTargetAttribute(),"");
    }
    
    protected ESECalculatorDescriptor getDescriptorFromState() throws ConstructNotFoundException, BadlyFormedNameException, ESEDescriptorException{
    	return getCalculatorDescriptorFromState();
    }

    private ESEMetricGroupingID getMetricGroupingID() throws ConstructNotFoundException {
    	// The chooser returns a generic construct; the grouping filter set up in initUI makes it a
    	// ThornhillMetricGrouping, or null if nothing is chosen.
    	ThornhillMetricGrouping thornhillMetricGrouping = (ThornhillMetricGrouping)fMetricGroupingPicker.getConstruct();
    	if( thornhillMetricGrouping != null )
    		return thornhillMetricGrouping.getMetricGroupingID();
    	else
    		return null;
    }

    /**
     * Returns the 1-based code that the descriptor stores; for example, average at index 1 gives
     * 2.
     */
    private int getOperation( )
    {
    	return fOperationPicker.getOperation();
    }
    
    private int getMetricType()
    {
    	return fMetricTypePicker.getOperation();
    }
    
    /**
     * Used only by state restore; a missing saved entry sets the agent to null.
     */
    private void setTargetAgent(AgentName targetAgent) {
    	fTargetAgent= targetAgent;
    }
    
    private AgentName getTargetAgent( )
    {
    	return fTargetAgent;
    }
    
    private AgentMetric getTargetAttribute() throws BadlyFormedNameException
    {
        return fTargetAttributePicker.getAttribute();
    }
    
    /**
     * The chooser is torn down before the base class tears down the rest of the panel.
     */
    public void tearDownEditorPanelSync() {
    	fMetricGroupingPicker.tearDownConstructChooser();
    	super.tearDownEditorPanelSync();
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.introscope.console.thornhill.ui.util.AReversibleBundledConstructEditor#isHistoricalRangeSupported()
     */
    @Override
    public boolean isHistoricalRangeSupported() {
    	// Calculator editors always accept a historical range.
    	return true;
    }
    
	public String getTargetAttributeString() {
		// Gives the raw text, which is not parsed, unlike getTargetAttribute, which can throw
		// BadlyFormedNameException.
		return fTargetAttributePicker.getText();
	}
	
    //// INNER CLASSES ////
    
    private class OperationPicker extends JComboBox implements IStateSaver {

    	/**
    	 * Appended to the caller's prefix, so the operation value gets its own entry in a map
    	 * shared with the other pickers.
    	 */
    	private static final String kOperationStateKey = "OperationPicker_savedOp";

		private static final long serialVersionUID = -1667420967352776653L;

		/**
		 * The order of addItem fixes the codes: sum 1, average 2, min 3, max 4.
		 */
		public OperationPicker() {
            addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Operation_Sum_Name"));
            addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Operation_Average_Name"));
            addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Operation_Min_Name"));
            addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Operation_Max_Name"));
        }

        public void setOperation(int operationCode)
        {
        	// Code 3 selects index 2, min; code 0 gives index -1 and clears the selection, and a
        	// code above 4 makes JComboBox throw IllegalArgumentException.
        	setSelectedIndex(operationCode-1);
        }

        public int getOperation( )
        {
        	// With no selection the index is -1, so this returns 0.
        	return getSelectedIndex()+1;
        }

		public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
			// Saved as an Integer so the restore below can cast it back.
			stateContainer.put(keyPrefix + kOperationStateKey, new Integer(getOperation()));
		}
	
		public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
			// Needs a value saved earlier under the same prefix; a missing entry fails with a
			// NullPointerException when it is unboxed.
			setOperation(((Integer) stateContainer.get(keyPrefix + kOperationStateKey)).intValue());
		}
    }
    
  private class MetricTypePicker extends JComboBox implements IStateSaver {

    	/**
    	 * Differs from the operation key, so both combos can save under the same prefix without
    	 * overwriting each other.
    	 */
    	private static final String kOperationStateKey = "MetricTypePicker_savedOp";

		private static final long serialVersionUID = 5702315513926347668L;

		/**
		 * Codes follow item order: counter 1, interval count 2; code 1 is the value forced when
		 * the operation is not sum.
		 */
		public MetricTypePicker() {
            addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Metric_Type_Counter_Name"));
            addItem(getStringLocalizer().IStringLocalizer_getLocalizedString("Calculator_Metric_Type_IntervalCount_Name"));
        }

        public void setOperation(int operationCode)
        {
        	setSelectedIndex(operationCode-1);
        }

        public int getOperation( )
        {
        	return getSelectedIndex()+1;
        }

		public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
			stateContainer.put(keyPrefix + kOperationStateKey, new Integer(getOperation()));
		}
	
		public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
			setOperation(((Integer) stateContainer.get(keyPrefix + kOperationStateKey)).intValue());
		}
    }
    
    ////// DROP CONSPIRATOR ///////
    private static final String kCalculatorEditorPanelStatePrefix = "CalculatorEditorPanelStatePrefix_";
    /**
     * Saved under the caller's prefix alone, without the panel prefix that the pickers use.
     */
    private static final String kTargetAgentStateKey = "TargetAgent";
    
    private class DropConspirator extends ADomainAwareLocalityAgnosticDropTargetConspirator{
    	
    	public DropConspirator(){
    		
    		// Accepts drops of calculator items only, and passes this panel as the target whose
    		// state a drop changes.
    		super(CalculatorEditorPanel.this.getActionMonitor(), new ItemType[] {CalculatorItemType.kCalculatorItemType},
    				false, CalculatorEditorPanel.this, CalculatorEditorPanel.this.getThornhillUserInterface());
    	}
    	
    	public IExtendedAction IExtendedDropTargetConspirator_getItemsDroppedAction() {
    		
    		// A new action is made for each drop request.
    		return new TransferablesDroppedAction();
    	}
    }
    
	
	protected class TransferablesDroppedAction extends AStateToggleTransferablesDroppedAction{
			
		private static final long serialVersionUID = 8913122236706121693L;
	
		public TransferablesDroppedAction() {
			
			super(CalculatorEditorPanel.this.getStringLocalizer(), "Drop Items", CalculatorEditorPanel.this);
		}
		
		/**
		 * Widgets are updated first, so the state the base action then reads from this panel
		 * already holds the dropped calculator's settings.
		 */
		@Override
		public void calculatorDropped(ThornhillCalculator calculator,
										 int index) throws ExtendedActionException {
			
			// take over the settings of the dropped calculator
			setEditableStateFromCalculatorDescriptor(calculator.getCurrentESECalculatorDescriptor());

			setNewStateFromStateSaver(CalculatorEditorPanel.this);
		}
		
	}
	
	
	//// HANDLE ACTION EVENTS ////
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent evt) {
		// Only operation changes matter; the panel registers only on the operation combo, and this
		// check guards against any other source.
		if(evt.getSource() == fOperationPicker) {
			// if set to calculate something other than
			// a sum then reset and disable the type picker
			if(fOperationPicker.getOperation() == 1) {
				
				fMetricTypePicker.setEnabled(true);
			} else {
				// For example, choosing average (code 2) sets the type to counter (code 1) and
				// disables the type combo until sum is chosen again.
				fMetricTypePicker.setOperation(1);
				fMetricTypePicker.setEnabled(false);
			}
		}
	}
	
	//// IStateSaver Implementation ////
	
	/* (non-Javadoc)
	 * @see com.dorratra.util.IStateSaver#IStateSaver_saveState(java.util.Map, java.lang.String)
	 */
	public void IStateSaver_saveState(Map stateContainer, String keyPrefix) {
		// The base class and all four pickers write under keyPrefix plus the panel prefix, and
		// each picker uses its own key within it.
		super.IStateSaver_saveState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fMetricGroupingPicker.IStateSaver_saveState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fOperationPicker.IStateSaver_saveState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fMetricTypePicker.IStateSaver_saveState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fTargetAttributePicker.IStateSaver_saveState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		// The agent is stored only when present, so a restore of a null agent finds no entry and
		// gets null back.
		if( getTargetAgent() != null ) {
			stateContainer.put(keyPrefix + kTargetAgentStateKey, getTargetAgent());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.util.IStateSaver#IStateSaver_restoreState(java.util.Map, java.lang.String)
	 */
	public void IStateSaver_restoreState(Map stateContainer, String keyPrefix) {
		// Restores in the same order and under the same prefixes as the save, so each picker reads
		// back the entry it wrote.
		super.IStateSaver_restoreState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fMetricGroupingPicker.IStateSaver_restoreState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fOperationPicker.IStateSaver_restoreState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fMetricTypePicker.IStateSaver_restoreState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		fTargetAttributePicker.IStateSaver_restoreState(stateContainer, keyPrefix + kCalculatorEditorPanelStatePrefix);
		// An absent key yields null, which matches the save skipping a null agent.
		setTargetAgent((AgentName)stateContainer.get(keyPrefix + kTargetAgentStateKey));
	}
    
    /**
     * Delegates to the base class; the inner pickers and drop classes call these through the
     * enclosing panel.
     */
    protected IStringLocalizer getStringLocalizer() {
    	return super.getStringLocalizer();
    }
    
    protected ThornhillUserInterface getThornhillUserInterface() {
    	return super.getThornhillUserInterface();
    }
    
    protected ExtendedActionMonitor getActionMonitor() {
    	return super.getActionMonitor();
    }
}
