/*
 * A thread's info as the agent sends it in a thread dump.
 */
package com.dorratra.introscope.threaddump.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class WilyThreadInfoTest {

	@Test
	public void theTransactionContextComesThroughTheTransfer() throws Exception {
		// Only the four transaction fields set below are checked after the transfer; the
		// constructor values just make a valid thread.
		WilyThreadInfoExtended info = new WilyThreadInfoExtended(1, "main", 0, 0, 0, 0, null, null, -1, false, false,
				WilyThreadInfo.kRunnableState, new StackTraceElement[0], false);
		info.setTrxTraceId("trace1");
		info.setCorrelationId("corr1");
		info.setComponent("Servlets|Shop");
		info.setTimestamp(42);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The stream is closed when the try block ends, which flushes the bytes before they
			// are read.
			out.writeObject(info);
		}
		// Reads a new object from the bytes written above, so every getter below sees deserialized
		// state.
		WilyThreadInfoExtended read = (WilyThreadInfoExtended) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("trace1", read.getTrxTraceId());
		assertEquals("corr1", read.getCorrelationId());
		assertEquals("Servlets|Shop", read.getComponent());
		// The timestamp set as 42 must come back as the same number.
		assertEquals(42, read.getTimestamp());
	}
}
