package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A filter that allows collection if and only if all contained filters also allow collection.
 */
public final class AndTransactionTraceFilter extends AFilterListTransactionTraceFilter implements IStatefulTransactionTraceFilter {

	private static final long serialVersionUID = 8259039442293152809L;

	/**
	 * Shared empty map used when a non-fail-fast head child gets its final evaluation.
	 */
	private static final Map kEmptyMap = new HashMap(0);
	
	/**
	 * Constructs the filter for dynamic configuration.
	 * 
	 * @see java.io.Externalizable
	 */
	public AndTransactionTraceFilter() {
	}

	/**
	 * Constructs an and filter with the list of child filters to include
	 * 
	 * @param p_filters the child filters to include
	 */
	public AndTransactionTraceFilter(ITransactionTraceFilter[] p_filters) {
		super(p_filters);
	}

	/** 
	 * Returns true if all child head filters allow.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#shouldCollect(java.util.Map)
	 */
	@Override
	public boolean shouldCollect(Map parameters) {
		Assertion.wilyAssert(false);
		// Tail children are skipped here; passesTailFilter judges them. An empty list, or one with
		// no head children, gives true.
		for (int i = 0; i < this.fFilters.length; i++) {
			if(this.fFilters[i].isHeadFilter()) {
				if (!this.fFilters[i].shouldCollect(parameters)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true only if all children pass.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_passesFilter(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData)
	 */
	@Override
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData p_root) {
		Assertion.wilyAssert(false);

		// Unlike shouldCollect, every child is checked, head or tail. Evaluation stops at the
		// first failure, so later children are not called.
		for (int i = 0; i < this.fFilters.length; i++) {
			if(!this.fFilters[i].ITransactionTraceFilter_passesFilter(p_root)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the filter type for AndTransactionTraceFilter.
	 * 
	 * @return the filter type for AndTransactionTraceFilter
	 */
	public static int getFilterType() {
		// Type id reported by ITransactionTraceFilter_getFilterType and gathered by
		// getFilterTypes.
		return 3;
	}

	/**
	 * Returns the filter type for AndTransactionTraceFilter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
	 */
	@Override
	public int ITransactionTraceFilter_getFilterType() {
		return AndTransactionTraceFilter.getFilterType();
	}

	/**
	 * Returns the localized description for this filter.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedDescription(com.dorratra.util.text.IStringLocalizer)
	 */
	@Override
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer p_localizer) {
		return p_localizer.IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Generic_Filter_Description_Message",
				this.ITransactionTraceFilter_getLocalizedStatusMessage(p_localizer));
	}

	/**
	 * Returns a new instance of this filter after reading the state from the specified stream.
	 */
	public static AndTransactionTraceFilter read(DataInput p_in) throws IOException, ClassNotFoundException {
		AndTransactionTraceFilter f = new AndTransactionTraceFilter();
		f.readInternal(p_in);
		return f;
	}

	/** @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/** @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public boolean equals(Object p_obj) {
		if (p_obj instanceof AndTransactionTraceFilter) {
			// Both sides must be And filters. Another list filter with the same children is not
			// equal.
			return super.equals(p_obj);
		}
		return false;
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		StringBuilder tmp = new StringBuilder();
		tmp.append("{");
		for (int i = 0; i < this.fFilters.length; i++) {
			if (i > 0) {
				tmp.append(" AND ");
			}
			tmp.append(this.fFilters[i].toString());
		}
		tmp.append("}");
		return tmp.toString();
	}

	/** Returns the status for this filter, including all child filters */
	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer p_localizer) {
		// Each child message is trimmed, then joined with the localized "And" padded by single
		// spaces, e.g. "A And B".
		String localizedAnd = ' ' + p_localizer.IStringLocalizer_getLocalizedString("And") + ' ';
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < this.fFilters.length; i++) {
			if (i > 0) {
				tmp.append(localizedAnd);
			}
			tmp.append(this.fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(p_localizer).trim());
		}
		return tmp.toString();
	}

	/** Returns the status for this filter, including all child filters */
	@Override
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer p_localizer, Locale p_locale) {
		String localizedAnd = ' ' + p_localizer.IStringLocalizer_getLocalizedString(p_locale, "And") + ' ';
		StringBuilder tmp = new StringBuilder();
		for (int i = 0; i < this.fFilters.length; i++) {
			if (i > 0) {
				tmp.append(localizedAnd);
			}
			tmp.append(this.fFilters[i].ITransactionTraceFilter_getLocalizedStatusMessage(p_localizer, p_locale).trim());
		}
		return tmp.toString();
	}

	/**
	 * Returns true only if all tail children pass
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter#passesTailFilter(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData)
	 */
	@Override
	public boolean passesTailFilter(TransactionComponentData p_trace) {
		Assertion.wilyAssert(false);

		for (int i = 0; i < this.fFilters.length; i++) {
			if(!this.fFilters[i].isHeadFilter()) {
				if(!this.fFilters[i].ITransactionTraceFilter_passesFilter(p_trace)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Performs fail-fast logic until head filters have an answer.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter#shouldCollectHead(java.util.Map)
	 */
	@Override
	public Boolean shouldCollectHead(Map p_parameters) {
		Assertion.wilyAssert(false);

		// Three-valued AND over head children. Any FALSE returns at once; otherwise any null makes
		// the result null. TRUE needs every head child to answer TRUE. Example: TRUE, null, TRUE
		// gives null; TRUE, null, FALSE gives FALSE.
		boolean betterTry = false;
		for (int i = 0; i < this.fFilters.length; i++) {
			if(this.fFilters[i].isHeadFilter()) {
				if (this.fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					Boolean result = ((IFailFastTransactionTraceFilter) this.fFilters[i]).shouldCollectHead(p_parameters);
					if(result != null && !result.booleanValue()) {
						return result;						
					} else if(result == null) {
						betterTry = true;
					}
				} else {
					// A non-fail-fast child always answers definitely, so a false here is final.
					if(!this.fFilters[i].shouldCollect(p_parameters)) {
						return Boolean.FALSE;
					}
				}
			} 
		}
		
		if(betterTry) {
			// unknown
			return null;
		} else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Descends the evaluation and stops as soon as possible.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter#shouldCollectFinal()
	 */
	@Override
	public boolean shouldCollectFinal() {
		Assertion.wilyAssert(false);
		
		for (int i = 0; i < this.fFilters.length; i++) {
			if(this.fFilters[i].isHeadFilter()) {
				// Every head child must now answer definitely. A non-fail-fast child is evaluated
				// with an empty map.
				boolean result = false;
				if (this.fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					result = ((IFailFastTransactionTraceFilter) this.fFilters[i]).shouldCollectFinal();					
				} else {
					result = this.fFilters[i].shouldCollect(kEmptyMap);
				}	
				if(!result) {
					return result;
				}
			}
		}		
		
		return true;
	}

	/**
	 * Stops evaluation as soon as possible.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITailParameterTransactionTraceFilter#ITailParameterTransactionTraceFilter_passesFilter(java.util.Map)
	 */
	@Override
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map p_parameters) {
		// Head children are skipped. A tail child without ITailParameterTransactionTraceFilter
		// leaves result false and fails the whole filter; hasCustomLegacyTailFilter detects this
		// case.
		for (int i = 0; i < this.fFilters.length; i++) {
			if(!this.fFilters[i].isHeadFilter()) {
				boolean result = false;
				if (this.fFilters[i] instanceof ITailParameterTransactionTraceFilter) {
					result = ((ITailParameterTransactionTraceFilter) this.fFilters[i]).ITailParameterTransactionTraceFilter_passesFilter(p_parameters);					
				}	
				if(!result) {
					return result;
				}
			}
		}		
		
		return true;
	}


	/**
	 * Initializes a Boolean array for state information.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter#initializeFilterState(java.lang.Object)
	 */
	@Override
	public Object initializeFilterState(Object p_reusableStatusObject) {
		// Slot i holds the recorded answer of fFilters[i]; null means not yet known. A reused
		// array is cleared and must have the same length as fFilters, or indexing by i can run
		// past its end.
		if(p_reusableStatusObject == null) return new Boolean[this.fFilters.length];
		Arrays.fill(((Boolean[]) p_reusableStatusObject), null);
		return p_reusableStatusObject;
	}

	/**
	 * Performs filtering without object allocation of the status value.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter#shouldCollectHead(java.util.Map, java.lang.Object)
	 */
	@Override
	public Boolean shouldCollectHead(Map p_parameters, Object p_state) {
		// A null state is allowed; every head child is then evaluated as in the stateless
		// shouldCollectHead.
		Boolean[] status = (Boolean[])p_state;
		Assertion.wilyAssert(false);

		boolean betterTry = false;
		for (int i = 0; i < this.fFilters.length; i++) {
			if(this.fFilters[i].isHeadFilter()) {
				
				// skip filters whose result is already recorded in the state
				if(status != null && status[i] != null) {
					// Children with a recorded answer are not asked again.
					continue;
				} 
					
				if (this.fFilters[i] instanceof IFailFastTransactionTraceFilter) {
					Boolean result = ((IFailFastTransactionTraceFilter) this.fFilters[i]).shouldCollectHead(p_parameters);
					if(result != null) {
						// TRUE is recorded as well, so later calls skip this child and
						// shouldCollectFinal accepts it without asking.
						if(status != null) status[i] = result;
						if(!result.booleanValue()) {
							return result;						
						}						
						continue;
					}
					
					if(result==null) {
						betterTry = true;
					}
					
				} else {
					if(!this.fFilters[i].shouldCollect(p_parameters)) {
						// Only FALSE is recorded for a non-fail-fast child, so one that passes is
						// asked again on each call.
						if(status != null) status[i] = Boolean.FALSE;
						return Boolean.FALSE;
					}
				}
			} 
		}
		
		if(betterTry) {
			// unknown
			return null;
		} else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Performs filtering without object allocation of the status value.
	 * 
	 * @see com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter#shouldCollectFinal(java.lang.Object)
	 */
	@Override
	public boolean shouldCollectFinal(Object p_state) {
		Boolean[] status = (Boolean[])p_state;
		Assertion.wilyAssert(false);
		
		for (int i = 0; i < this.fFilters.length; i++) {
			if(this.fFilters[i].isHeadFilter()) {
				
				// evaluate only filters whose result is not yet recorded in the state
				if(status == null || status[i] == null) {

					// Unrecorded children get their final answer now. A recorded TRUE passes
					// without calling the child.
					boolean result = false;
					if (this.fFilters[i] instanceof IFailFastTransactionTraceFilter) {
						result = ((IFailFastTransactionTraceFilter) this.fFilters[i]).shouldCollectFinal();					
					} else {
						result = this.fFilters[i].shouldCollect(kEmptyMap);
					}	
					if(!result) {
						return result;
					}
					
				} else if(status != null && !status[i].booleanValue()) {
					// A recorded FALSE rejects without calling the child again.
					return false;
				}
			}
		}		
		
		return true;
	}

}
