package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.validate.IValidatable;

import java.awt.Component;
import java.util.Map;

import javax.swing.JPanel;

/**
 * An abstract base for the transaction trace filter panels.
 */
public abstract class ATransactionTraceFilterPanel 
    	extends JPanel
		implements IValidatable
{
	/** 
	 * The serialization version UID associated with this class.
	 */
	private static final long serialVersionUID = 2129817128233911546L;

	/** 
	 * The TransactionTracerUserInterface that instantiated this ATransactionTraceFilterPanel
	 */
	
	private TransactionTracerUserInterface fTransactionTraceUI;


	/**
	 * Constructor which specifies the Transaction Trace UI
	 * @param ttUI - TransactionTracerUserInterface owner
	 */
	public ATransactionTraceFilterPanel(TransactionTracerUserInterface ttUI) {
		super();
		// The owner is kept as given and reaches subclasses only through getTransactionTraceUI.
		fTransactionTraceUI = ttUI;
	}
   
	/**
	 * Returns the TransactionTracerUserInterface object created this ATransactionTraceFilterPanel
	 * @return TransactionTracerUserInterface owner
	 */
	protected TransactionTracerUserInterface getTransactionTraceUI() {
		return fTransactionTraceUI;
	}
	
	/**
	 * Returns the current selected ITransactionTraceFilter from this panel. <br>
	 * Subclasses must implement.
	 * 
	 * @return An object meeting the requirements above.
	 */
	abstract public ITransactionTraceFilter getTransactionTraceFilter ();

	/**
	 * Saves the state of this panel into the given map. <br>
	 * Subclasses must implement.
	 * 
	 * @param stateMap A  map which should be populate with a mapping of preference names to simple objects, such as Strings, boolean, integer, or IPersistable objects.
	 * @param preferenceName The name of the given state.
	 */
	abstract public void IStateSaver_saveState(Map stateMap, String preferenceName);
	/**
	 * Updates the state of this object.  
	 * 
	 * @param stateMap The map of preference names to preferences.
	 * @param preferenceName The name of the given state.
	 */
	abstract public void IStateSaver_restoreState(Map stateMap, String preferenceName);
	
	/**
	 * Called when a panel is selected or deselected.
	 * Subclasses must implement.
	 * 
	 * @param selected True if this panel was just selected, false if it was just deselected.
	 */
	abstract public void setPanelSelected (boolean selected);
	
	/**
	 * Returns the accept action to associate with this panel.
	 * 
	 * @return The accept action or null if not available. <b>Defaults to null</b>.
	 */
	protected IExtendedAction getAcceptAction () { return null; }

	/**
	 * Sets a default value for this panel.
	 * @param _ComponentName name of the component.
	 */
	public void setDefaultValue (String _ComponentName) {}

    /**
     * Enable or disable this entire panel and all its subcomponents.
     */
    public void setEnabled(boolean enabled)
    {
        // The panel's own state is set first, then the same flag goes to each child.
        super.setEnabled(enabled);
        
        // Only direct children are changed. A component nested inside a child container keeps its
        // own state unless that child passes the flag on.
        enableChildren(enabled);
    }
    
    /**
     * Enable/Disable the direct subcomponents of this panel
     * @param enabled boolean indicating whether this panel is enabled
     */
    private void enableChildren(boolean enabled)
	{
        Component[] components = getComponents();
        for (int i=0; i < components.length; i++)
        {
            // Every direct child gets the same flag and none is skipped, so a child disabled on
            // purpose is re-enabled when the panel is enabled.
            components[i].setEnabled(enabled);
        }
    }

}
