package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Root class for filter instances that support zero or more ITransactionTraceFilter instances.
 */
public abstract class AFilterListTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter, ITailParameterTransactionTraceFilter {

	/** an array containing the children filter instances */
	protected ITransactionTraceFilter[] fFilters;

	/**
	 * Constructs a filter list that allows a list of filters either as parent or child.
	 */
	public AFilterListTransactionTraceFilter() {
	}

	/**
	 * Constructs the filter with an array of filters it should create the logical control relationship between
	 * 
	 * @param p_filters the list of filters to create the logical control relationship between
	 */
	public AFilterListTransactionTraceFilter(final ITransactionTraceFilter[] p_filters) {
		this();
		Assertion.wilyAssert(p_filters != null);
		// The array is kept, not copied, so later changes to the caller's array show up in this
		// filter.
		this.fFilters = p_filters;
	}

	/**
	 * Returns the filters contained in this filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#getContainedTransactionFilters()
	 */
	@Override
	public ITransactionTraceFilter[] getContainedTransactionFilters() {
		// Returns the internal array, which is null until set by a constructor, readExternal or
		// readInternal. Methods that loop over fFilters throw NullPointerException while it is
		// null.
		return this.fFilters;
	}

	/**
	 * Filters should implement this to specify their filtration logic.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#shouldCollect(java.util.Map)
	 */
	@Override
	public abstract boolean shouldCollect(Map p_parameters);

	/**
	 * Filters should implement this to specify their tail filtration logic.
	 */
	public abstract boolean passesTailFilter(TransactionComponentData p_root);
	
	/** A scan of filters returns true if a tail filter exists that cannot evaluate tail parameters */
	public boolean hasCustomLegacyTailFilter() {
		// Head children are skipped. A tail child counts only when it lacks
		// ITailParameterTransactionTraceFilter.
		for (int i = 0; i < this.fFilters.length; i++) {
			if(!this.fFilters[i].isHeadFilter()) {
				if(!(this.fFilters[i] instanceof ITailParameterTransactionTraceFilter)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A scan of filters returns true if a legacy head filter exists */
	public boolean hasLegacyHeadFilter() {
		// Only head children that implement ILegacyTransactionTraceFilter count.
		for (int i = 0; i < this.fFilters.length; i++) {
			if(this.fFilters[i].isHeadFilter()) {
				if(this.fFilters[i] instanceof ILegacyTransactionTraceFilter) {
					return true;
				}
			}
		}
		return false;
	}
	

	/** @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		// XOR ignores child order, matching the set comparison in equals. Two equal children
		// cancel out: {A, A} hashes to 0.
		int hashCode = 0;
		for (int i = 0; i < this.fFilters.length; i++) {
			hashCode ^= this.fFilters[i].hashCode();
		}
		return hashCode;
	}

	/**
	 * Returns true if the other filter has the same number of child filters and contains all of this filter's
	 * child filters.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object p_obj) {
		if (p_obj instanceof AFilterListTransactionTraceFilter) {
			AFilterListTransactionTraceFilter filter = (AFilterListTransactionTraceFilter) p_obj;
			// The length check is needed because the set test alone ignores size. Child order does
			// not matter.
			if (this.fFilters.length != filter.fFilters.length) {
				return false;
			}

			// iterate through all
			return new HashSet(Arrays.asList(this.fFilters)).containsAll(Arrays.asList(filter.fFilters));
		}
		return false;
	}

	/**
	 * Writes the filter to the stream via this.writeInternal(out).
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	@Override
	public void ITransactionTraceFilter_write(DataOutput p_out) throws IOException {
		this.writeInternal(p_out);
	}

	/**
	 * Writes this object to the specified output stream.
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public final void writeExternal(ObjectOutput p_out) throws IOException {
		p_out.writeObject(this.fFilters);
	}

	/**
	 * Reads the object from the specified input stream.
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public final void readExternal(ObjectInput p_in) throws IOException, ClassNotFoundException {
		// The array read replaces the old one. A stream holding another type fails with
		// ClassCastException.
		this.fFilters = (ITransactionTraceFilter[])p_in.readObject();
	}

	/**
	 * Writes this object to the specified output stream.
	 * 
	 * @throws IOException if an I/O error occurs while writing the stream
	 */
	public void writeInternal(DataOutput p_out) throws IOException {
		// Layout is an int count, then each child through TransactionFilterDeserializer in array
		// order. readInternal reads the same layout, so both must change together.
		p_out.writeInt(this.fFilters.length);
		for (int i = 0; i < this.fFilters.length; i++) {
			TransactionFilterDeserializer.writeFilter(p_out, this.fFilters[i]);
		}
	}

	/**
	 * Reads the object from the specified input stream.
	 * 
	 * @throws IOException if an I/O error occurs while reading the stream or a filter cannot be read
	 */
	protected void readInternal(DataInput p_in) throws IOException, ClassNotFoundException {
		int count = p_in.readInt();
		// A negative count makes the allocation throw NegativeArraySizeException.
		this.fFilters = new ITransactionTraceFilter[count];
		for (int i = 0; i < count; i++) {
			try {
				this.fFilters[i] = TransactionFilterDeserializer.readFilter(p_in);
			} catch (TransactionTraceException e) {
				// Only e.toString() is carried over; the original exception is not attached as the
				// cause.
				IOException ex = new IOException(e.toString());
				throw ex;
			}
		}
	}

	/**
	 * Return a string representation of this object.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Returns true only if all child filters are head filters.
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#isHeadFilter()
	 */
	@Override
	public final boolean isHeadFilter() {
		// An empty list counts as a head filter because the loop never runs.
		for (int i = 0; i < this.fFilters.length; i++) {
			if(!this.fFilters[i].isHeadFilter()) {
				return false;
			}
		}
		return true;
	}

}
