package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A base class for implementing transaction trace filters.
 */
public abstract class ACustomTransactionTraceFilter extends ATransactionTraceFilter implements ICustomTransactionTraceFilter,
		IFailFastTransactionTraceFilter {

	/** holds the configuration parameters for this filter */
	private Map fParameters = Collections.EMPTY_MAP;

	/**
	 * Constructs a filter instance with the specified set of parameters.
	 * 
	 * @param parameters - the configuration parameters for the filter
	 */
	public ACustomTransactionTraceFilter(Map parameters) {
		this();
		// Copies the caller's map, so later changes to it do not reach this filter. A null map
		// makes the HashMap constructor throw NullPointerException.
		this.fParameters = new HashMap(parameters);
	}

	/**
	 * Constructs a filter.
	 */
	public ACustomTransactionTraceFilter() {
	}

	/**
	 * Writing these to disk serialized is not supported.
	 * 
	 * @throws UnsupportedOperationException in all cases
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	@Override
	public final void ITransactionTraceFilter_write(DataOutput p_out) throws IOException {
		// Only the Externalizable form (writeExternal/readExternal) is supported. The method is
		// final, so subclasses cannot add a DataOutput form.
		throw new UnsupportedOperationException("This filter cannot be serialized to a DataOutput stream");
	}

	/**
	 * Returns the parameter map supplied on instantiation.
	 * 
	 * @return the parameter map supplied on instantiation.
	 */
	public Map getParameters() {
		// Returns the held map itself, not a copy. After the no-argument constructor this is the
		// immutable empty map.
		return fParameters;
	}
	
	/**
	 * Reads the object from the specified input stream.
	 * 
	 * @throws IOException if an I/O error occurs while reading the stream
	 * 
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public final void readExternal(ObjectInput p_in) throws IOException, ClassNotFoundException {
		// Replaces the whole map with the object written by writeExternal. A stream holding a
		// non-Map fails with ClassCastException.
		this.fParameters = (Map)p_in.readObject();
	}

	/**
	 * Writes this object to the specified output stream.
	 * 
	 * @throws IOException if an I/O error occurs while writing the stream
	 * 
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public final void writeExternal(ObjectOutput p_out) throws IOException {
		p_out.writeObject(this.fParameters);
	}

}
