package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for all transaction trace filters.
 */
public abstract class ATransactionTraceFilter implements ITransactionTraceFilter {

	/**
	 * Returns the set of ITransactionTraceFilter types (Integers) for this filter (and any potentially child filters). If
	 * a filter contains a single filter only, then the returned set will only contain one element.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#getFilterTypes()
	 */
	@Override
	public final Set getFilterTypes() {
		// Collects this filter's own type plus every descendant's type. It is a set, so repeats
		// collapse: an And of two Ands yields the And type once.
		Set filterTypes = new HashSet();
		filterTypes.add(ITransactionTraceFilter_getFilterType());

		// check any contained filters
		filterTypes.addAll(this.getContainedTransactionFilterTypes());

		return filterTypes;		
	}
	
	/**
	 * Walks all contained filters and collects the set of filters that are contained by any child filters. Does a recursive
	 * depth-first tree search.
	 * 
	 * @return a set of filter types (Integer) 
	 */
	protected final Set getContainedTransactionFilterTypes() {
		ITransactionTraceFilter[] filters = this.getContainedTransactionFilters();
		// Null and empty child arrays both give the immutable EMPTY_SET. Otherwise each child's
		// getFilterTypes recurses depth-first.
		if(filters == null || filters.length == 0) {
			return Collections.EMPTY_SET;
		}

		Set filterSet = new HashSet();
		for (int i = 0; i < filters.length; i++) {
			filterSet.addAll(filters[i].getFilterTypes());
		}
		return filterSet;		
	}	
	
	/**
	 * Returns an array of filters contained by this filter. By default an empty array is returned. Subclasses should override
	 * this method to return the child filters.
	 * 
	 * @return an array of filters contained by this filter. By default an empty array is returned. Subclasses should override
	 * this method to return the child filters.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#getContainedTransactionFilters()
	 */
	public ITransactionTraceFilter[] getContainedTransactionFilters() {
		// A new array is made on each call, so callers cannot alter a shared default.
		return new ITransactionTraceFilter[0];
	}	

	/**
	 * Implementers must implement to serialize contents.
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public abstract void writeExternal(ObjectOutput p_out) throws IOException;

	/**
	 * Implementers must implement to deserialize contents.
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public abstract void readExternal(ObjectInput p_in) throws IOException, ClassNotFoundException;

}
