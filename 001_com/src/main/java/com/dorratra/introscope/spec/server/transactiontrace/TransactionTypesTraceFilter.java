package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.text.IStringLocalizer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This filter passes transactions whose trace type is in a set of Trace Types
 */
public class TransactionTypesTraceFilter extends ATransactionTraceFilter {
	private static final long serialVersionUID = 1708849648374819947L;

	/**
	 * The set of trace types being collected.
	 */
	private Set fTypes;

	/**
	 * Leaves fTypes null, so readExternal must fill it before any filter or equality call.
	 */
	public TransactionTypesTraceFilter() {
	}

	public TransactionTypesTraceFilter (String[] types) {
		// Duplicate types collapse into one entry.
		fTypes = new HashSet (Arrays.asList (types));
	}

	public int ITransactionTraceFilter_getFilterType () {
		return 7;
	}

	public boolean ITransactionTraceFilter_passesFilter (TransactionComponentData root) {
		String type = root.getParameterValue ("Trace Type");
		// A trace with no Trace Type counts as "Normal", so only filters listing "Normal" pass it.
		type = type == null ? "Normal" : type;
		return fTypes.contains(type);
	}

	public boolean ITransactionTraceFilter_passesFilter (String type) {
		type = type == null ? "Normal" : type;
		return fTypes.contains(type);
	}

	/**
	 * Returns true if the set of trace types contains the type parameter.
	 * This method uses the <code>Trace Type</code> parameter from the
	 * parameter mapping as type, defaulting to <code>T</code> when absent.
	 * 
	 * @param params
	 *            a map of <code>String</code> objects containing various
	 *            parameter type names as keys and <code>String</code> objects
	 *            corresponding to the parameter values as values
	 * @return boolean true if the type value of the params map is contained
	 *         within the current set of trace types
	 */
	public boolean shouldCollect(Map params) {

		String type = (String) params.get("Trace Type");
		type = type == null ? "T" : type;
		return fTypes.contains(type);
	}

	public boolean isHeadFilter() {
		return true;
	}

	public String ITransactionTraceFilter_getLocalizedDescription (IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getFormattedLocalizedString ("Transaction_Trace_Trace_Types_Filter_Description_Message", fTypes.toString());
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage (IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getFormattedLocalizedString ("Transaction_Trace_Trace_Types_Filter_Status_Bar_Text_Message", fTypes.toString());
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage (IStringLocalizer localizer, Locale lc) {
		return localizer.IStringLocalizer_getFormattedLocalizedString (lc, "Transaction_Trace_Trace_Types_Filter_Status_Bar_Text_Message", fTypes.toString());
	}

	public void ITransactionTraceFilter_write (DataOutput out) throws IOException {
		// Wire format is an int count, then each type as modified UTF-8 in set iteration order.
		// readInternal does not depend on that order.
		out.writeInt (fTypes.size());
		Iterator iter = fTypes.iterator();
		while (iter.hasNext()) out.writeUTF ((String) iter.next());
	}

	private void readInternal (DataInput in) throws IOException {
		int count = in.readInt();
		// Replaces any existing set rather than merging into it.
		fTypes = new HashSet();
		for (int i=0;i<count;i++) fTypes.add (in.readUTF());
	}

	public void writeExternal (ObjectOutput out) throws IOException {
		ITransactionTraceFilter_write (out);
	}

	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
		readInternal (in);
	}

	@Override
	public int hashCode() {
		// XOR of element hashes ignores iteration order, so equal sets hash alike. Example: {"a",
		// "b"} gives 97 ^ 98 = 3.
		int hashCode = 0;
		Iterator i = this.fTypes.iterator();
		while (i.hasNext()) {
			hashCode ^= i.next().hashCode();
		}
		return hashCode;
	}

	@Override
	public boolean equals (Object o) {
		if (o == this) return true;
		if (o != null && o instanceof TransactionTypesTraceFilter) {
			TransactionTypesTraceFilter t = (TransactionTypesTraceFilter) o;
			// Equal sizes plus containsAll amount to set equality, which matches the order-free
			// hashCode.
			if (t.fTypes.size () == this.fTypes.size()) {
				return this.fTypes.containsAll (t.fTypes);
			}
		}
		return false;
	}
}
