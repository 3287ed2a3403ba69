package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * The encoding of a transaction trace filter: the mask of the filter-enabler bits of the tracers
 * whose transactions the filter may look at (see FilterMaskEnablerUtil). A tracer's bits come from
 * its getFilterEnablerBit(): 0 for tracers that start no trace, 4 for servlets, all bits for blame
 * points; a filter is looked at by every tracer that has any of its bits.
 */
public final class FilterEncodeHelper
{
	/** Every tracer kind. */
	public static final long kAllTracers = Long.MAX_VALUE;

	private FilterEncodeHelper()
	{
	}

	public static long getFilterEncoding(ITransactionTraceFilter filter)
	{
		return kAllTracers;
	}
}
