package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decorates an ITransactionTraceFilter and provides some additional functionality for
 * quickly identifying whether the filter is passed.
 */
public class AFailFastTransactionTraceFilter implements IFailFastTransactionTraceFilter, ITailParameterTransactionTraceFilter {

	/**
	 * Every ITransactionTraceFilter method relays to this filter. Only the fail-fast methods add
	 * their own logic.
	 */
	private final ITransactionTraceFilter fFilter;
	
	/**
	 * One instance is shared by every decorator and passed to shouldCollect. Any change a filter
	 * made to it would be seen by all later final evaluations.
	 */
	private static Map kEmptyMap = new HashMap(0);

	/**
	 * Decorates a filter to provide additional methods that enable logic operations on this object.
	 * 
	 * @param p_filter the filter to decorate
	 */
	public AFailFastTransactionTraceFilter(ITransactionTraceFilter p_filter) {
		// No null check is made here. A null filter fails with NullPointerException on the first
		// relayed call.
		this.fFilter = p_filter;
	}

	/**
	 * Determines whether the trace should be collected.
	 * 
	 * @param p_parameters a map containing String parameter name, Object parameter value pairs used in evaluation
	 * 
	 * @return True if collection should be allowed. Null if the filter cannot make a decision yet.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter#shouldCollectHead(java.util.Map)
	 */
	@Override
	public Boolean shouldCollectHead(Map p_parameters) {
		// A plain filter has no "not yet known" answer, so false becomes null rather than FALSE.
		// shouldCollectHead therefore never rejects; only shouldCollectFinal can.
		boolean result = this.fFilter.shouldCollect(p_parameters);
		if(result) {
			return Boolean.TRUE;
		} else {
			return null;
		}
	}

	/**
	 * Determines whether the trace should be collected. Evaluates the expression with an empty
	 * parameter map.
	 * 
	 * @return true if the trace should be collected
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter#shouldCollectFinal()
	 */
	@Override
	public boolean shouldCollectFinal() {
		// The final decision is whatever the decorated filter answers for an empty parameter map.
		return this.fFilter.shouldCollect(kEmptyMap);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_passesFilter(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData)
	 */
	@Override
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData p_root) {
		return this.fFilter.ITransactionTraceFilter_passesFilter(p_root);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput p_out) throws IOException {
		this.fFilter.writeExternal(p_out);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput p_in) throws IOException, ClassNotFoundException {
		this.fFilter.readExternal(p_in);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
	 */
	@Override
	public int ITransactionTraceFilter_getFilterType() {
		return this.fFilter.ITransactionTraceFilter_getFilterType();
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#getFilterTypes()
	 */
	@Override
	public Set getFilterTypes() {
		return this.fFilter.getFilterTypes();
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#shouldCollect(java.util.Map)
	 */
	@Override
	public boolean shouldCollect(Map parameters) {
		return this.fFilter.shouldCollect(parameters);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#isHeadFilter()
	 */
	@Override
	public boolean isHeadFilter() {
		return this.fFilter.isHeadFilter();
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedDescription(com.dorratra.util.text.IStringLocalizer)
	 */
	@Override
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer p_localizer) {
		return this.fFilter.ITransactionTraceFilter_getLocalizedDescription(p_localizer);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	@Override
	public void ITransactionTraceFilter_write(DataOutput p_out) throws IOException {
		this.fFilter.ITransactionTraceFilter_write(p_out);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedStatusMessage(com.dorratra.util.text.IStringLocalizer)
	 */
	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer p_localizer) {
		return this.fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(p_localizer);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedStatusMessage(com.dorratra.util.text.IStringLocalizer, java.util.Locale)
	 */
	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer p_localizer, Locale p_locale) {
		return this.fFilter.ITransactionTraceFilter_getLocalizedStatusMessage(p_localizer, p_locale);
	}

	/**
	 * Relays to the decorated filter.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Matches equals, which compares the decorated filters rather than the decorators.
		return this.fFilter.hashCode();
	}

	/**
	 * Determines if the other filter is also decorating the same filter.
	 * 
	 * @param p_obj an AFailFastTransactionTraceFilter to compare
	 * 
	 * @return true if this filter decorates the same filter as the other filter
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object p_obj) {
		// A decorator is unwrapped before comparing. Any other object is compared directly with
		// the decorated filter, so a decorator equals the filter it wraps.
		if (p_obj instanceof AFailFastTransactionTraceFilter) {
			AFailFastTransactionTraceFilter readFilter = (AFailFastTransactionTraceFilter) p_obj;
			return this.fFilter.equals(readFilter.fFilter);
		} else {
			return this.fFilter.equals(p_obj);
		}
	}

	/**
	 * Returns true if the underlying filter does not implement
	 * the ITailParameterTransactionTraceFilter interface.
	 * 
	 * @return true if the filter cannot do fail-fast operations for the tail.
	 */
	public boolean hasCustomLegacyTailFilter() {
		// True when the decorated filter cannot evaluate tail parameters from a map. In that case
		// ITailParameterTransactionTraceFilter_passesFilter must not be called.
		if (!(this.fFilter instanceof ITailParameterTransactionTraceFilter)) {
			return true;
		}
		return false;
	}

	/**
	 * Relies on the underlying filter to implement ITailParameterTransactionTraceFilter_passesFilter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITailParameterTransactionTraceFilter#ITailParameterTransactionTraceFilter_passesFilter(java.util.Map)
	 */
	@Override
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map p_parameters) {
		// Throws ClassCastException whenever hasCustomLegacyTailFilter() returns true.
		return ((ITailParameterTransactionTraceFilter) this.fFilter).ITailParameterTransactionTraceFilter_passesFilter(p_parameters);
	}

	/**
	 * Relays to underlying filter.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.fFilter.toString();
	}

}
