/*
 * Carries a correlation ID, a sequence number and a reporting mark between JVMs by encoding them
 * into a few bytes and passing those bytes to static methods of a trace class found by reflection.
 * setWeblogicTracerClass has to be called first: it stores the class in a static field shared by
 * all instances and looks up the four methods into a helper. Until that succeeds, every other
 * operation does nothing or returns null. createCrossProcessData starts a trace at sequence 0, and
 * getCurrentCrossProcessData decodes the bytes of the trace in progress. Increment and decrement
 * re-propagate the trace with the sequence moved by one, and decrement ends the trace once the
 * sequence reaches zero.
 */
package com.dorratra.introscope.spec.server.transactiontrace.weblogic;

import com.dorratra.introscope.spec.server.transactiontrace.ACrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.ICrossProcessData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeblogicCrossProcessData extends ACrossProcessData implements ICrossProcessData {

	/**
	 * Encoded form of the three fields below, built by the constructor; this is what gets handed
	 * to the helper's begin and propagate calls.
	 */
	private byte[] data;

	private String correlationID;
	private int seqNo;
	private int markedForReporting;

	private static Class weblogicTraceClass = null;

	private static WeblogicTraceReflectionHelper helper = null;

	final public static String kWeblogicTraceClassName = "weblogic.trace.Trace";

	/**
	 * Encodes the values through writeStream before storing them, so data and the plain fields
	 * always describe the same trace; an IOException from encoding reaches the caller, which logs
	 * it.
	 */
	private WeblogicCrossProcessData (String correlationID, int seqNo, int markedForReporting) throws IOException {

		ByteArrayOutputStream stream = new ByteArrayOutputStream ();

		writeStream (stream, new StreamData (correlationID, seqNo, markedForReporting));

		data = stream.toByteArray ();
		this.correlationID = correlationID;
		this.seqNo = seqNo;
		this.markedForReporting = markedForReporting;
	}

	/**
	 * Returns null when no trace class is set, when the current trace bytes are null or empty, or
	 * when reading or reflection fails; failures are reported to feedback instead of thrown.
	 */
	public static WeblogicCrossProcessData getCurrentCrossProcessData (IModuleFeedbackChannel feedback) {

		WeblogicCrossProcessData result = null;

		if (null != weblogicTraceClass && null != helper) {
			try {

				byte[] b = helper.currentTrace ();

				if (null != b && b.length > 0) {
					try {
						// The decoded values are re-encoded by the constructor, so the result's
						// data is rebuilt rather than the bytes returned by currentTrace.
						StreamData data = readStream (new ByteArrayInputStream (b));
						result = new WeblogicCrossProcessData (data.correlationID, data.seqNo, data.markedForReporting);
					} catch (IOException ioe) {
						feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
						feedback.debug (ioe);
					}
				}

			} catch (NoSuchMethodException nsme) {
				feedback.error (nsme);
				feedback.debug (nsme);
			} catch (InvocationTargetException ite) {
				feedback.error (ite);
				feedback.debug (ite);
			} catch (IllegalAccessException iae) {
				feedback.error (iae);
				feedback.debug (iae);
			} catch (ClassCastException cce) {
				feedback.error (cce);
				feedback.debug (cce);
			}
		}

		return result;
	}

	public static WeblogicCrossProcessData createCrossProcessData (IModuleFeedbackChannel feedback) {

		WeblogicCrossProcessData result = null;

		if (null != weblogicTraceClass) {
			try {
				// A new trace gets a freshly generated key with sequence 0 and mark 0; the byte
				// array returned by beginTrace is not used.
				StreamData data = new StreamData (GUIDGenerator.getInstance ().generateKey (), 0, 0);
				WeblogicCrossProcessData cpData = new WeblogicCrossProcessData (data.correlationID, data.seqNo, data.markedForReporting);

				helper.beginTrace (cpData.data);

				result = cpData;
			} catch (IOException ioe) {
				feedback.error (ioe);
				feedback.debug (ioe);
			} catch (NoSuchMethodException nsme) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (nsme);
			} catch (InvocationTargetException ite) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ite);
			} catch (IllegalAccessException iae) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (iae);
			}
		}

		return result;
	}

	/**
	 * If the helper can't be built (for example a required method is missing, or traceClass is
	 * null), both static fields are cleared, so the class behaves as if no trace class had been
	 * set.
	 */
	public static void setWeblogicTracerClass (Class traceClass) {
		weblogicTraceClass = traceClass;
		try {
			helper = new WeblogicTraceReflectionHelper (traceClass);
		} catch (Exception e) {
			weblogicTraceClass = null;
			helper = null;
		}
	}

	public String getCorrelationID () {
		return correlationID;
	}

	public int getSequence () {
		return seqNo;
	}

	public int getReportingMark () {
		return markedForReporting;
	}

	/**
	 * Works from currentData, not from this instance, and leaves this instance's fields unchanged;
	 * for example sequence 2 is propagated as 3.
	 */
	public void incrementCrossProcessData (ICrossProcessData currentData, IModuleFeedbackChannel feedback) {
		if (null != weblogicTraceClass) {
			try {
				WeblogicCrossProcessData newData = new WeblogicCrossProcessData (currentData.getCorrelationID (), currentData.getSequence () + 1, currentData.getReportingMark ());
				helper.propagateTrace (newData.data);
			} catch (IOException ioe) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ioe);
			} catch (InvocationTargetException ite) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ite);
			} catch (IllegalAccessException iae) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (iae);
			}
		}
	}

	/**
	 * For example, sequence 1 is propagated as 0 and then endTrace is called; any other resulting
	 * value only propagates.
	 */
	public void decrementCrossProcessData (ICrossProcessData currentData, IModuleFeedbackChannel feedback) {
		if (null != weblogicTraceClass) {
			try {
				WeblogicCrossProcessData newData = new WeblogicCrossProcessData (currentData.getCorrelationID (), currentData.getSequence () - 1, currentData.getReportingMark ());
				helper.propagateTrace (newData.data);

				if (0 == newData.seqNo) {
					helper.endTrace ();
				}
			} catch (IOException ioe) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ioe);
			} catch (InvocationTargetException ite) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ite);
			} catch (IllegalAccessException iae) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (iae);
			}
		}
	}

	/**
	 * True only after setWeblogicTracerClass has stored a class whose four methods were all found.
	 */
	public static boolean isWeblogicAppServerContext (IModuleFeedbackChannel feedback) {
		return null != weblogicTraceClass;
	}

	/**
	 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the ID length, sequence and
	 * mark survive a round trip only within 0 to 255. For example, ID "ab" with sequence 3 and
	 * mark 1 becomes the bytes 2, 'a', 'b', 3, 1.
	 */
	private static void writeStream (ByteArrayOutputStream stream, StreamData data) throws IOException {
		// Layout: ID length byte, ID bytes, sequence byte, reporting mark byte.
		stream.write (data.correlationID.length ());
		stream.write (data.correlationID.getBytes ());
		stream.write (data.seqNo);
		stream.write (data.markedForReporting);
	}

	/**
	 * Mirrors writeStream byte for byte. A short ID section raises IOException, while a missing
	 * sequence or mark byte comes back as -1 from read().
	 */
	private static StreamData readStream (ByteArrayInputStream stream) throws IOException {
		int stringLen = stream.read ();
		byte[] idBytes = new byte[stringLen];

		if (stream.read (idBytes, 0, stringLen) != stringLen) {
			throw new IOException ("Corrupted correlation ID in trace data");
		}

		int seqNo = stream.read ();
		int markedForReporting = stream.read ();

		return new StreamData (new String (idBytes), seqNo, markedForReporting);
	}

	public String toString () {
		return new StringBuilder ("[WLXPData: corr=").append (correlationID).append (", seq=").append (seqNo).append (", markedForReporting=").append (markedForReporting).append ("]")
				.toString ();
	}

	private static class StreamData {
		String correlationID;
		int seqNo;
		int markedForReporting;

		StreamData (String correlationID, int seqNo, int markedForReporting) {
			this.correlationID = correlationID;
			this.seqNo = seqNo;
			this.markedForReporting = markedForReporting;
		}
	}

	/**
	 * Resolves the four trace methods once, with exact parameter types (byte[] or none), and then
	 * calls them with a null receiver, that is, as static methods.
	 */
	private static class WeblogicTraceReflectionHelper {

		private Method fBeginTrace;
		private Method fEndTrace;
		private Method fPropagateTrace;
		private Method fCurrentTrace;

		private static final String kBeginTrace = "beginTrace";
		private static final String kEndTrace = "endTrace";
		private static final String kPropagateTrace = "propagateTrace";
		private static final String kCurrentTrace = "currentTrace";

		private static final Class[] kEmptySignature = new Class[] {};
		private static final Class[] kByteArraySignature = new Class[] { byte[].class };

		private static final Object[] kEmptyArgs = new Object[] {};

		WeblogicTraceReflectionHelper (Class traceClass) throws NoSuchMethodException {
			fBeginTrace = traceClass.getDeclaredMethod (kBeginTrace, kByteArraySignature);
			fEndTrace = traceClass.getDeclaredMethod (kEndTrace, kEmptySignature);
			fPropagateTrace = traceClass.getDeclaredMethod (kPropagateTrace, kByteArraySignature);
			fCurrentTrace = traceClass.getDeclaredMethod (kCurrentTrace, kEmptySignature);
		}

		byte[] beginTrace (byte[] traceArgs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
			Object[] args = new Object[] { traceArgs };
			return (byte[]) fBeginTrace.invoke (null, args);
		}

		byte[] endTrace () throws IllegalAccessException, InvocationTargetException {
			return (byte[]) fEndTrace.invoke (null, kEmptyArgs);
		}

		void propagateTrace (byte[] traceArgs) throws IllegalAccessException, InvocationTargetException {
			Object[] args = new Object[] { traceArgs };
			fPropagateTrace.invoke (null, args);
		}

		byte[] currentTrace () throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
			return (byte[]) fCurrentTrace.invoke (null, kEmptyArgs);
		}
	}

	/**
	 * Any nonzero mark counts as marked, not only the value 1 that
	 * markForSympatheticCrossJVMTracing sets.
	 */
	public boolean isMarkedForSympatheticCrossJVMTracing () {
		if (0 == markedForReporting) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * This instance's mark is set to 1 before propagation, so it stays marked even if propagation
	 * fails. The propagated bytes take their ID and sequence from currentData, with the mark
	 * forced to 1.
	 */
	public void markForSympatheticCrossJVMTracing (ICrossProcessData currentData, IModuleFeedbackChannel feedback) {
		if (null != weblogicTraceClass) {
			try {
				markedForReporting = 1;
				WeblogicCrossProcessData newData = new WeblogicCrossProcessData (currentData.getCorrelationID (), currentData.getSequence (), 1);
				helper.propagateTrace (newData.data);
			} catch (IOException ioe) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ioe);
			} catch (InvocationTargetException ite) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (ite);
			} catch (IllegalAccessException iae) {
				feedback.error ("A minor error occurred attempting to access cross-JVM data.  The error has been handled and will not cause and adverse effects.");
				feedback.debug (iae);
			}
		}
	}
}
