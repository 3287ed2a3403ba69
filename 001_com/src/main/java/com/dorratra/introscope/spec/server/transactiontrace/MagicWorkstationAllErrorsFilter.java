/*
 * Passes a trace only when its root component's Trace Type parameter is exactly "ErrorSnapshot".
 * The filter has no fields, so its write and read hooks move no data, and its description and
 * status texts are fixed English strings that ignore the localizer and locale.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * Simple filter that passes all error snapshot traces.
 */

public final class MagicWorkstationAllErrorsFilter extends ATransactionTraceFilter implements Externalizable {

	private static final long serialVersionUID = -2321422936799182172L;

	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_passesFilter(com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData)
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData rootTransactionData) {
		// The literal comes first in the equals call, so a null trace type fails the filter
		// instead of throwing.
		String traceType = rootTransactionData.getParameterValue(KTransactionTraceConstants.kTraceTypeParameterKey);
		// error trace
		return "ErrorSnapshot".equals(traceType);
	}

	/**
	 * Returns true for any map, including null.
	 */
	public boolean shouldCollect(Map parameterValueMap) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getFilterType()
	 */
	public int ITransactionTraceFilter_getFilterType() {
		// -1 matches none of the codes 1 to 9 in KTransactionTraceConstants.
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_getLocalizedDescription(com.dorratra.util.text.IStringLocalizer)
	 */
	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
		// The localizer is not used, so the text stays in English for every locale.
		return "All Error Snapshots";
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter#ITransactionTraceFilter_write(java.io.DataOutput)
	 */
	public void ITransactionTraceFilter_write(DataOutput out)
			throws IOException {
		// Both the DataOutput and ObjectOutput paths reach writeInternal, which writes nothing, so
		// nothing needs to be read back.
		writeInternal(out);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public final void writeExternal(ObjectOutput out) throws IOException {
		writeInternal(out);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readInternal(in);
	}

	/**
	 * @param out
	 * @throws IOException
	 */
	public void writeInternal(DataOutput out) throws IOException {
		// nothing to serialize
	}

	/**
	 * @param in
	 * @throws IOException
	 */
	private void readInternal(DataInput in) throws IOException {
		// nothing to deserialize
	}
	
    public String toString() {
        return "All Error Snapshots";
    }

    /**
     * @return	the status message suffix for error snapshots
     */
	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
		// Both overloads return the same suffix and ignore their arguments.
		return " of type Error Snapshot";
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
		return " of type Error Snapshot";
	}

	@Override
	public boolean isHeadFilter()
	{
		// NotTransactionTraceFilter forwards isHeadFilter to the filter it wraps, so a Not around
		// this filter also reports false.
		return false;
	}
}
