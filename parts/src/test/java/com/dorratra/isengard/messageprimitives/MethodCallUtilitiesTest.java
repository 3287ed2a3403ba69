/*
 * The delivery of a remote method call to its handler.
 */
package com.dorratra.isengard.messageprimitives;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MethodCallUtilitiesTest {

	/** A handler whose ping now takes a number; a caller of the old interface version sends a string. */
	public static class Handler implements IVersionedInterface {
		public String ping(Integer number) {
			return "new " + number;
		}

		public Object getOldVersionHandler(int version) {
			return new OldHandler();
		}
	}

	public static class OldHandler {
		public String ping(String text) {
			return "old " + text;
		}
	}

	@Test
	public void aMethodThatDidNotResolveGoesToTheOldVersionHandler() throws Throwable {
		assertEquals("old x", MethodCallUtilities.callInterface(new Handler(), null, "ping", 1, new Object[] { "x" }));
	}

	@Test
	public void argumentsThatDoNotFitTheMethodGoToTheOldVersionHandler() throws Throwable {
		MethodCallMessage message = new MethodCallMessage(Handler.class.getMethod("ping", Integer.class), 1, new Object[] { "x" });
		assertEquals("old x", MethodCallUtilities.callInterface(new Handler(), message));
	}
}
