/*
 * Gives stack-trace filters a shared base, where the list overload copies the elements in list
 * order into an array and passes it to the abstract array overload, so subclasses implement only
 * the array form.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint.filters;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.StackTraceFilter;
import com.dorratra.introscope.agent.intelligent.entrypoint.common.Utils;

import java.util.List;

/**
 * Base class for {@link StackTraceFilter} implementations; converts list input
 * into an array and delegates to the array-based filter.
 */
public abstract class AbstractStackTraceFilter implements StackTraceFilter
{
	public IndexAwareTraceElement[] filter( List<IndexAwareTraceElement> traceElements )
	{
		// Sizing the array to the list lets toArray fill this array instead of allocating another.
		IndexAwareTraceElement[] traceArray = new IndexAwareTraceElement[traceElements.size()];
		return filter( traceElements.toArray( traceArray ) );
	}
	
	public abstract IndexAwareTraceElement[] filter( IndexAwareTraceElement[]	trace);
	
	@Override
	public String toString()
	{
	    // A subclass named KeepFilter renders as "{KeepFilter}".
	    return Utils.formatStringRep( this.getClass().getSimpleName() );
	}
}
