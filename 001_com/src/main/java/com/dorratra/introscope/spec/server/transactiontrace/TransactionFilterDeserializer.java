package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a transaction trace filter as its type (an int) followed by the filter's own data, and
 * reads it back through the read(DataInput) of the filter class of that type.
 */
public final class TransactionFilterDeserializer {

	private TransactionFilterDeserializer() {
	}

	public static void writeFilter(DataOutput out, ITransactionTraceFilter filter) throws IOException {
		out.writeInt(filter.ITransactionTraceFilter_getFilterType());
		filter.ITransactionTraceFilter_write(out);
	}

	/**
	 * @throws TransactionTraceException
	 *             if the type read is not one of the agent's filter types
	 */
	public static ITransactionTraceFilter readFilter(DataInput in) throws IOException, ClassNotFoundException,
			TransactionTraceException {
		int type = in.readInt();
		switch (type) {
		case KTransactionTraceConstants.kThresholdFilterType:
			return ThresholdTransactionTraceFilter.read(in);
		case KTransactionTraceConstants.kParameterValueFilterType:
			return ParameterValueTransactionTraceFilter.read(in);
		case KTransactionTraceConstants.kAndFilterType:
			return AndTransactionTraceFilter.read(in);
		case KTransactionTraceConstants.kErrorFilterType:
			return ErrorTransactionTraceFilter.read(in);
		case KTransactionTraceConstants.kOrFilterType:
			return OrTransactionTraceFilter.read(in);
		case KTransactionTraceConstants.kNotFilterType:
			return NotTransactionTraceFilter.read(in);
		case KTransactionTraceConstants.kCEMBusTransFilterType:
			return new CEMBusinessTransactionTraceFilter().read(in);
		default:
			throw new TransactionTraceException("Unknown transaction trace filter type " + type, //$NON-NLS-1$
					new SimpleLocalizableMessage("Transaction_Trace_Unknown_Filter_Type")); //$NON-NLS-1$
		}
	}
}
