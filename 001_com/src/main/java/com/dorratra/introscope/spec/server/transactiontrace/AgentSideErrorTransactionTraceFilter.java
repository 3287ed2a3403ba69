package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataInput;
import java.io.IOException;

/**
 * A API wrapper over ErrorTransactionTraceFilter for determining if an error has occured during trace processing at
 * the agent.
 */
public class AgentSideErrorTransactionTraceFilter extends ErrorTransactionTraceFilter {

	private static final long serialVersionUID = -4042751276760626687L;
	/**
	 * Per-thread flag: any non-null value means an error was recorded on this thread.
	 */
	public static final ThreadLocal AnyErrorFlag = new ThreadLocal();

	/**
	 * Only evaluates the error filter if the error flag was set. The flag is cleared on every call.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ErrorTransactionTraceFilter#ITransactionTraceFilter_passesFilter(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData)
	 */
	@Override
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData p_trace) {
		// see if filter error flag was set
		if(AnyErrorFlag.get() != null) {
			// clear error flag
			AnyErrorFlag.set(null);

			// call super
			return super.ITransactionTraceFilter_passesFilter(p_trace);			
		}
		
		// clear error flag
		AnyErrorFlag.set(null);
		// The flag is cleared on both paths, so an error never carries over into the next trace
		// evaluated on the same thread.
		return false;
	}
	
	
	/**
	 * Creates a new instance of this filter and reads its state from the specified stream.
	 */
	public static ErrorTransactionTraceFilter read(DataInput p_in) throws IOException {
		// Returns the agent-side subclass typed as ErrorTransactionTraceFilter, with readInternal
		// filling its state.
		AgentSideErrorTransactionTraceFilter errorTransactionTraceFilter = new AgentSideErrorTransactionTraceFilter();
		errorTransactionTraceFilter.readInternal(p_in);
		return errorTransactionTraceFilter;
	}

}
