package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

/**
 * A factory for constructing ATransactionTraceFilterPanel objects.
 * 
 * @see ATransactionTraceFilterPanel
 * @see DefaultTransactionTraceFilterPanelFactory
 */
public abstract class ATransactionTraceFilterPanelFactory 
{
	/**
	 * The TransactionTracerUserInterface object associated with this class; just
	 * a convenience access
	 */
	private TransactionTracerUserInterface fTransactionTracerUI;
	
	/**
	 * Constructor
	 */
	public ATransactionTraceFilterPanelFactory()	{}
    
    /**
     * Set the TransactionTracerUserInterface object associated with this class.  
     * @param transactionTracerUI the <code>TransactionTracerUserInterface</code> object
     * associated with this class.
     */
    public void setTransactionTracerUI(TransactionTracerUserInterface transactionTracerUI)
    {
    	// Stays null until this is called. A subclass that keeps its own reference, such as
    	// DefaultTransactionTraceFilterPanelFactory, never sets it, so the getter then returns
    	// null.
    	fTransactionTracerUI = transactionTracerUI;
    }
    
    /**
     * Return the TransactionTracerUserInterface object associated with this class.
     * @return the <code>TransactionTracerUserInterface</code> object associated with this class.
     */
    public TransactionTracerUserInterface getTransactionTracerUI()
    {
    	return fTransactionTracerUI;
    }
    
    /**
     * Returns an array of objects of type ATransactionTraceFilterPanel. <br>
     * Subclasses must implement.
     * 
     * @return An object meeting the requirements above.
     */
    abstract public ATransactionTraceFilterPanel[] getTransactionTraceFilterPanels(); 
   
}
