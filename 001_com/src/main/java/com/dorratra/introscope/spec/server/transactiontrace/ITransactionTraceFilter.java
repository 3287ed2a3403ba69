package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides which transactions are traced. A head filter decides at the start of the transaction,
 * from the parameters known then; a tail filter decides on the finished trace.
 */
public interface ITransactionTraceFilter extends Externalizable {

	/**
	 * True if the finished trace with the given root component is to be kept.
	 */
	boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root);

	/**
	 * True if the transaction with the given parameters (String name to Object value) is to be
	 * traced.
	 */
	boolean shouldCollect(Map parameters);

	boolean isHeadFilter();

	/**
	 * The type of this filter, one of the filter classes' getFilterType() values.
	 */
	int ITransactionTraceFilter_getFilterType();

	/**
	 * The types (Integer) of this filter and of the filters it contains.
	 */
	Set getFilterTypes();

	String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer);

	String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer);

	String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale);

	/**
	 * Writes the filter in the form its class's read(DataInput) reads.
	 */
	void ITransactionTraceFilter_write(DataOutput out) throws IOException;
}
