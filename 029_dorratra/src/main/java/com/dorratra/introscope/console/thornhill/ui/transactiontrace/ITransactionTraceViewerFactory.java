package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.ui.IGenericServices;

/**
 * An interface for a factory that can create {@link ITransactionTraceViewer}, so that the
 * {@link ITransactionTraceViewer} can be loaded lazily and also reloaded when needed.
 */
public interface ITransactionTraceViewerFactory
{
	/**
	 * Obtains a trace viewer.
	 * 
	 * @return An {@link ITransactionTraceViewer}
	 */
	public ITransactionTraceViewer getTransactionTraceViewer(IGenericServices genericServices,
			TransactionTracerUserInterface ttUI);
}
