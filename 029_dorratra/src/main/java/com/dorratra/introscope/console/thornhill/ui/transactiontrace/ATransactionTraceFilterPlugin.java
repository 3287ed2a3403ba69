package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;
import com.dorratra.util.ICloseable;

/**
 * An abstract base class to facilitate the creation of a plugin which adds one or more filter panels 
 * to the transaction trace tool available through the transaction trace manager in the console
 * 
 */
public abstract class ATransactionTraceFilterPlugin implements IConsoleServicePlugin 
{
	/**
	 * Handle returned when the factory is registered in start; stop closes it.
	 */
	private ICloseable fCloseable;
	private TransactionTracerUserInterface fTransactionTracerUI; //used in anonymous inner classes
	
    public ATransactionTraceFilterPlugin()
    {
    }

	/**
	 * Starts this plugin.
	 */
	public final void start(ThornhillUserInterface thornhillUI) 
	{
		// Saved before the factory is built so the anonymous factory can pass it to the subclass
		// each time panels are requested.
		fTransactionTracerUI = thornhillUI.getTransactionTracerUI();
		fCloseable = thornhillUI.getTransactionTracerUI().addTransactionTraceFilterPanelFactory(getTransactionTraceFilterPanelFactory());
	}
	
	/**
	 * Stops this plugin.
	 */
	public final void stop() 
	{
		// Null until start has run, so calling stop before start does nothing.
		if (fCloseable != null)
		{
			fCloseable.close();
		}
	}

    /**
     *
     * @return A factory which handles creating ATransactionTraceFilterPanel objects
     */
	private ATransactionTraceFilterPanelFactory getTransactionTraceFilterPanelFactory() 
	{
		// Each call to getTransactionTraceFilterPanels asks the subclass again, so panels are
		// built fresh on every request.
		return new ATransactionTraceFilterPanelFactory(){
			public ATransactionTraceFilterPanel[] getTransactionTraceFilterPanels() {
				return ATransactionTraceFilterPlugin.this.getTransactionTraceFilterPanels(ATransactionTraceFilterPlugin.this.fTransactionTracerUI);
			}
			};
	}
	
	/**
	 * Creates the filter panels this plugin provides
	 * @param ttUI the TransactionTracerUserInterface being used
	 * @return an array of all the filter panels this plugin provides
	 */
	protected abstract ATransactionTraceFilterPanel[] getTransactionTraceFilterPanels(TransactionTracerUserInterface ttUI);
}
