package com.dorratra.introscope.agent.arf.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ARF messages as a remote probe and the agent exchange them: parsed from the wire form, and written to it.
 */
public class ArfMessageInternalTest {

	@Test
	public void fieldsAfterAnUnknownObjectFieldAreRead() throws Exception {
		ArfMessageInternal message = new ArfMessageInternal()
				.parseMessage("{\"op\":\"fnC\",\"ctx\":{\"app\":\"shop\",\"port\":8080},\"fn\":\"main\"}");
		assertEquals("fnC", message.getOp());
		assertEquals("main", message.getFn());
	}

	@Test
	public void aStringWithQuotesIsReadBackAsWritten() throws Exception {
		ArfMessageInternal message = new ArfMessageInternal("fnC");
		message.setFn("say \"hi\"");
		assertEquals("say \"hi\"", new ArfMessageInternal().parseMessage(message.writeMessage()).getFn());
	}
}
