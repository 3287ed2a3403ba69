package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;

/**
 * An abstract base class to facilitate the creation of a plugin which adds a new viewer capability to the transaction tracer.
 * The plugin adds a new viewer by extending its start method to register a new ITransactionTraceViewerFactory.
 * 
 */
public abstract class ATransactionTraceViewerPlugin implements IConsoleServicePlugin 
{
    private ThornhillUserInterface fThornhillUserInterface;
    private ITransactionTraceViewerFactory fTransactionTraceVisualizerFactory;
    
    public ATransactionTraceViewerPlugin()
    {
    }
    
	/**
	 * Starts this plugin by invoking {@link #getTransactionTraceViewerFactory(ThornhillUserInterface)}
	 * and adding the result to the console's list of ITransactionTraceViewerFactory
	 */
	public final void start(ThornhillUserInterface thornhillUI) {

		// Kept so stop reaches the same transaction tracer UI that start registered with.
		fThornhillUserInterface = thornhillUI;
		// Stored so stop removes this exact instance, not one from a second call to the factory
		// method.
		fTransactionTraceVisualizerFactory = getTransactionTraceViewerFactory(thornhillUI);
		thornhillUI.getTransactionTracerUI().addTraceViewerFactory(fTransactionTraceVisualizerFactory);
	}
	
	/**
	 * Stops this plugin by removing the ITransactionTraceViewerFactory added in the start method
	 */
	public final void stop() {
		// start must have run first; otherwise fThornhillUserInterface is null and this throws
		// NullPointerException.
		fThornhillUserInterface.getTransactionTracerUI().removeTraceViewerFactory(fTransactionTraceVisualizerFactory);
	}



	/**
	 * Returns an appropriately configured ITransactionTraceViewerFactory capable of creating this kind of viewer.
	 * @param thornhillUI the ThornhillUserInterface the transaction tracer using this viewer will be running within
	 * @return the factory for this kind of viewer
	 */
	protected abstract ITransactionTraceViewerFactory getTransactionTraceViewerFactory(ThornhillUserInterface thornhillUI);
}
