package com.dorratra.introscope.appmap.common;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

/**
 * Builds '|'-separated metric prefixes. Names are passed through escapePathString so each takes
 * exactly one segment, which keeps the segment counts the validate methods check.
 */
public class AppMapMetricUtil {

	/**
	 * For frontend "a|b" this gives "By Frontend|a_b", which is two segments.
	 */
	public static AgentMetricPrefix getFrontendSummaryMetricPrefix(String frontendName) throws BadlyFormedNameException {
		StringBuilder metricPrefix = new StringBuilder("By Frontend");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getFrontendHealthSummaryMetricPrefix(String frontendName)
	        throws BadlyFormedNameException {
		StringBuilder metricPrefix = new StringBuilder("By Frontend");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		metricPrefix.append("|");
		metricPrefix.append("Health");
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getFEBackendCallGroupSummaryMetricPrefix(String frontendName)
	        throws BadlyFormedNameException {
		StringBuilder metricPrefix = new StringBuilder("By Frontend");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		metricPrefix.append("|");
		metricPrefix.append("Backend Calls");
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getFEBackendCallSummaryMetricPrefix(String frontendName, String backendName)
	        throws BadlyFormedNameException {
		StringBuilder metricPrefix = new StringBuilder("By Frontend");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		metricPrefix.append("|");
		metricPrefix.append("Backend Calls");
		metricPrefix.append("|");
		// backendName is appended unescaped, so a '|' inside it adds segments.
		// validateFEBackendCallSummaryMetricPrefix accepts four or more segments for this reason.
		metricPrefix.append(backendName);
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getFESocketGroupSummaryMetricPrefix(String frontendName)
	        throws BadlyFormedNameException {
		StringBuilder metricPrefix = new StringBuilder("By Frontend");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		metricPrefix.append("|");
		metricPrefix.append("Backend Calls");
		metricPrefix.append("|");
		metricPrefix.append("Socket Groups");
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getFESocketGroupSummaryMetricPrefix(String frontendName, String socketName)
	        throws BadlyFormedNameException {
		StringBuilder metricPrefix = new StringBuilder("By Frontend");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		metricPrefix.append("|");
		metricPrefix.append("Backend Calls");
		metricPrefix.append("|");
		metricPrefix.append("Socket Groups");
		metricPrefix.append("|");
		// socketName is appended unescaped like backendName, so the result can exceed five
		// segments.
		metricPrefix.append(socketName);
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getFrontendLocationMetricPrefix(final String frontendName)
			throws BadlyFormedNameException {
		final StringBuilder metricPrefix = new StringBuilder("Frontends|Apps");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(frontendName));
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getBTCLocationMetricPrefix(final String bsName, final String btName,
			final String btcName) throws BadlyFormedNameException {
		// The root here is "Business Segment", not the "By Business Service" root used by the
		// summary prefixes. No validate method in this class checks this form.
		final StringBuilder metricPrefix = new StringBuilder("Business Segment");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(bsName));
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(btName));
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(btcName));
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getBSSummaryMetricPrefix(final String bsName) throws BadlyFormedNameException {
		final StringBuilder metricPrefix = new StringBuilder("By Business Service");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(bsName));
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getBTSummaryMetricPrefix(final String bsName, final String btName)
			throws BadlyFormedNameException {
		final StringBuilder metricPrefix = new StringBuilder("By Business Service");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(bsName));
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(btName));
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getBTCSummaryMetricPrefix(final String bsName, final String btName,
			final String btcName) throws BadlyFormedNameException {
			final StringBuilder metricPrefix = new StringBuilder("By Business Service");
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(bsName));
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(btName));
		metricPrefix.append("|");
		metricPrefix.append(escapePathString(btcName));
		return AgentMetricPrefix.getAgentMetricPrefix(metricPrefix.toString());
	}

	public static AgentMetricPrefix getCESummaryMetricPrefix(final String bsName, final String btName)
			throws BadlyFormedNameException {
		// The segments are passed as an array rather than joined with '|'. Only the two names are
		// escaped. The root is "Business Service", without "By".
		return AgentMetricPrefix.getAgentMetricPrefix(new String[] {
				"Business Service", escapePathString(bsName),
				"Business Transactions", escapePathString(btName) });
	}

	// Replaces the segment separator '|' and ':' with '_' so the name stays a single metric path segment.
	public static String escapePathString(final String path) {
		// "a|b:c" becomes "a_b_c". A null path throws NullPointerException.
		return path.replace('|', '_').replace(':', '_');
	}
	/**
	 * Check the following criteria:
	 * <ol>
	 * <li>Frontend Summary metric prefix has two segments.</li>
	 * <li>The first segment is "By Frontend".</li>
	 * </ol>
	 *
	 * @param metricPrefix
	 *            Frontend Summary metric prefix to validate.
	 * @return <code>true</code> if metric prefix meets above criteria
	 */
	public static boolean validateFrontendSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		result &= metricPrefix.getSegmentCount() == 2;
		result &= metricPrefix.getSegment(0).equals("By Frontend");
		return result;
	}

	public static boolean validateFrontendHealthSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		// Unlike &&, &= evaluates every check, so getSegment(2) still runs when the count check
		// has already failed. Segment 1, the frontend name, is not checked.
		result &= metricPrefix.getSegmentCount() == 3;
		result &= metricPrefix.getSegment(0).equals("By Frontend");
		result &= metricPrefix.getSegment(2).equals("Health");
		return result;
	}
	
	public static boolean validateFEBackendCallGroupSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		result &= metricPrefix.getSegmentCount() == 3;
		result &= metricPrefix.getSegment(0).equals("By Frontend");
		result &= metricPrefix.getSegment(2).equals("Backend Calls");
		return result;
	}
	
	
	/**
	 * A socket-group prefix also passes this check, because its segment 2 is "Backend Calls" and
	 * it has at least four segments. This check alone cannot tell the two forms apart.
	 */
	public static boolean validateFEBackendCallSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		// Four or more, because an unescaped backend name may span several segments.
		result &= metricPrefix.getSegmentCount() >= 4;
		result &= metricPrefix.getSegment(0).equals("By Frontend");
		result &= metricPrefix.getSegment(2).equals("Backend Calls");
		return result;
	}
	
	public static boolean validateFESocketCallSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		// The one-argument getFESocketGroupSummaryMetricPrefix produces exactly four segments, so
		// it passes too.
		result &= metricPrefix.getSegmentCount() >= 4;
		result &= metricPrefix.getSegment(0).equals("By Frontend");
		result &= metricPrefix.getSegment(2).equals("Backend Calls");
		result &= metricPrefix.getSegment(3).equals("Socket Groups");
		return result;
	}
	
	/**
	 * Check the following criteria:
	 * <ol>
	 * <li>Business Service Summary metric prefix has two segments.</li>
	 * <li>The first segment is "By Business Service".</li>
	 * </ol>
	 *
	 * @param metricPrefix
	 *            Business Service Summary metric prefix to validate.
	 * @return <code>true</code> if metric prefix meets above criteria
	 */
	public static boolean validateBSSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		result &= metricPrefix.getSegmentCount() == 2;
		result &= metricPrefix.getSegment(0).equals("By Business Service");
		return result;
	}

	/**
	 * Check that Business Transaction Summary metric prefix has three segments and starts with
	 * "By Business Service".
	 *
	 * @param metricPrefix
	 *            Business Transaction Summary metric prefix to validate.
	 * @return <code>true</code> if metric prefix meets above criteria
	 */
	public static boolean validateBTSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		// BS, BT and BTC summary prefixes share a root and differ only in segment count: 2, 3 and
		// 4.
		result &= metricPrefix.getSegmentCount() == 3;
		result &= metricPrefix.getSegment(0).equals("By Business Service");
		return result;
	}

	/**
	 * Check that Business Transaction Component Summary metric prefix has four segments and starts with
	 * "By Business Service".
	 *
	 * @param metricPrefix
	 *            Business Transaction Component Summary metric prefix to validate.
	 * @return <code>true</code> if metric prefix meets above criteria
	 */
	public static boolean validateBTCSummaryMetricPrefix(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		result &= metricPrefix.getSegmentCount() == 4;
		result &= metricPrefix.getSegment(0).equals("By Business Service");
		return result;
	}

	/**
	 * Check the following criteria:
	 * <ol>
	 * <li>Transaction location metric prefix has four segments.</li>
	 * <li>The first segment is "By Business Service".</li>
	 * <li>Customer Experience is in the correct position.</li>
	 * </ol>
	 *
	 * @param metricPrefix
	 *            Business Transaction location metric prefix to validate.
	 * @return <code>true</code> if metric prefix meets above criteria
	 */
	public static boolean validateCEEntityPath(final AgentMetricPrefix metricPrefix) {
		boolean result = true;
		result &= metricPrefix.getSegmentCount() == 4;
		result &= metricPrefix.getSegment(0).equals("By Business Service");
		result &= metricPrefix.getSegment(3).equals("Customer Experience");
		return result;
	}

}
