/*
 * Records each bound prepared-statement parameter as text when its setter returns, so the
 * statement's SQL can later be reported with its bind values. ITracer_finishTrace reads the
 * position and value from the call, looks up or creates a string map stored per statement in the
 * inherited bucketHolder, and collectParameter writes one entry per position. The value text is
 * either a fixed label chosen once per probe from the setter's name, or the bound object's
 * toString cut to the configured maximum length. SQLExecuteTraceWithParams reads the same map at
 * execute time. The tracer is shut off unless showing SQL params is configured.
 */
package com.dorratra.introscope.agent.sqlparamagent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

/**
 * PrepStmtSetTracer tracer intercepts parameter binding operations on prepared
 * statements and saves them to a hash map in PreparedStatement bucket.
 * 
 */
public final class PrepStmtSetTracer extends SimplifiedSingleInstanceTracerFactoryHC {
	// keys
	public static final String kSqlBindParamKey = "SQL Bind Param";

	/**
	 * Keys for positions 0 to 9 are built once; getParameterKey concatenates only for positions
	 * outside this range.
	 */
	private static final String kBindParamKeyArray[] = { kSqlBindParamKey + "0", kSqlBindParamKey + "1", kSqlBindParamKey + "2", kSqlBindParamKey + "3",
			kSqlBindParamKey + "4", kSqlBindParamKey + "5", kSqlBindParamKey + "6", kSqlBindParamKey + "7", kSqlBindParamKey + "8",
			kSqlBindParamKey + "9" };

	/**
	 * Fixed label for this probe's setter, or null when the bound value's own text must be
	 * recorded.
	 */
	private final String fBindParamValue;
	private final boolean isShutOff;

	/**
	 * Setter names paired with the labels recorded in place of their values, for setters whose
	 * argument is a null, stream, LOB, array or byte array.
	 */
	private static final String kSetNullMethod = "setNull";
	private static final String kSetNullValue = "NULL";
	private static final String kSetAsciiStreamMethod = "setAsciiStream";
	private static final String kSetAsciiStreamValue = "ASCII_STREAM";
	private static final String kSetBinaryStreamMethod = "setBinaryStream";
	private static final String kSetBinaryStreamValue = "BINARY_STREAM";
	private static final String kSetClobMethod = "setClob";
	private static final String kSetClobValue = "CLOB";
	private static final String kSetBlobMethod = "setBlob";
	private static final String kSetBlobValue = "BLOB";
	private static final String kSetCharacterSteamMethod = "setCharacterStream";
	private static final String kSetCharacterSteamValue = "CHARACTER_STREAM";
	private static final String kSetArrayMethod = "setArray";
	private static final String kSetArrayValue = "ARRAY";
	private static final String kSetUnicodeStreamMethod = "setUnicodeStream";
	private static final String kSetUnicodeStreamValue = "UNICODE_STREAM";
	private static final String kSetBytesMethod = "setBytes";
	private static final String kSetBytesValue = "BYTES";

	private static final String kTruncatedSuffix = "...";

	public PrepStmtSetTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		String method = probe.getProbeMethodName();
		// Computed once per tracer because a tracer instance serves a single probed method.
		this.fBindParamValue = preCalculateParameterValue(method);
		isShutOff = !configuration.shouldShowSQLParams();
	}

	public boolean ITracerFactory_isShutoff() {
		return isShutOff;
	}

	/**
	 * Special method name handling, to replace parameter value with a panel
	 * name
	 */
	private String preCalculateParameterValue(String method) {
		// Names not listed, such as setString or setInt, fall through to null so their values are
		// recorded as text.
		if (method.equals(kSetNullMethod)) {
			return kSetNullValue;
		} else if (method.equals(kSetAsciiStreamMethod)) {
			return kSetAsciiStreamValue;
		} else if (method.equals(kSetBinaryStreamMethod)) {
			return kSetBinaryStreamValue;
		} else if (method.equals(kSetClobMethod)) {
			return kSetClobValue;
		} else if (method.equals(kSetBlobMethod)) {
			return kSetBlobValue;
		} else if (method.equals(kSetCharacterSteamMethod)) {
			return kSetCharacterSteamValue;
		} else if (method.equals(kSetArrayMethod)) {
			return kSetArrayValue;
		} else if (method.equals(kSetUnicodeStreamMethod)) {
			return kSetUnicodeStreamValue;
		} else if (method.equals(kSetBytesMethod)) {
			return kSetBytesValue;
		}
		return null;
	}

	private String getParameterKey(int index) {
		// Both branches give the same key text: position 3 gives "SQL Bind Param3" from the array,
		// position 12 gives "SQL Bind Param12" by concatenation.
		if ((index >= 0) && (index < kBindParamKeyArray.length)) {
			return kBindParamKeyArray[index];
		} else {
			return kSqlBindParamKey + index;
		}
	}

	private void collectParameter(InvocationData data, int index, Map<String,String> paramList) {
		// A label set here means the call's value argument is never read.
		if (fBindParamValue != null) {
			// Use the panel name if it's available, so the user knows the
			// method used to bind this argument
			paramList.put(getParameterKey(index),fBindParamValue);
		} else {
			// Otherwise use the toString value of the bound object
			Object param = data.getInvocationParameterAsObject(1);
			
			// A null argument to any setter is recorded as "NULL", the same as a setNull call.
			if (param == null) {
				paramList.put(getParameterKey(index), kSetNullValue);
			} else {
				String str = param.toString ();
				
				// With a limit of 100, a 150-character value is stored as its first 100 characters
				// plus "...", 103 characters in all.
				if (str.length() < configuration.getMaxSQLParamLength()) {
					paramList.put(getParameterKey(index), str);
				} else {
					paramList.put(getParameterKey(index), str.substring(0,configuration.getMaxSQLParamLength())+kTruncatedSuffix);
				}
			}
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Get the PreparedStatement from the bucket
		// Retrieve method parameter data
		if (data.getInvocationParameterCount() >= 2) {
			// Argument 0 is the parameter position and argument 1 the value; calls whose first
			// argument is not an Integer are ignored.
			Object setIndexObj = data.getInvocationParameterAsObject(0);
			if (setIndexObj instanceof Integer) {
				int index = ((Integer) setIndexObj).intValue();
				PreparedStatement prepStmt = (PreparedStatement) data.getInvocationObject();
				Map<String, String> paramList = bucketHolder.getParamListFromBucket(prepStmt);
				
				// get existing paramList for PreparedStament if exists
				if (paramList == null) {
					// no list exists, creating a new one
					paramList = new HashMap<String,String>();
					// The new map is stored before it is filled so later setters on the same
					// statement add to it; setting the same position again replaces the earlier
					// entry.
					bucketHolder.putParamListInBucket(prepStmt,paramList);
				} 
				collectParameter(data, index, paramList);
			}
		}
	}
}
