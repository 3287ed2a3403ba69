/*
 * The agent's WebSocket transport (127_websocket): what the server sends reaches the agent's reads at once.
 */
package com.dorratra.isengard.client.transport.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.junit.Test;

public class WebSocketAdapterTest {

	/**
	 * The agent's read waits for the server's next message (as each read of the handshake does): the message wakes it,
	 * where the pipe would otherwise leave it waiting up to a second.
	 */
	@Test(timeout = 10000)
	public void aMessageWakesTheWaitingRead() throws Exception {
		WebSocketAdapter adapter = new WebSocketAdapter(new URI("ws://127.0.0.1:1"), new IndexedProperties(),
				new SystemOutFeedbackChannel("WebSocket", SeverityLevel.WARN), new Module("WebSocket"));
		int[] read = { -2 };
		Thread reader = new Thread(() -> {
			try {
				read[0] = adapter.getInputStream().read();
			} catch (IOException e) {
				// read stays -2
			}
		});
		reader.start();
		while (reader.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		long sent = System.currentTimeMillis();
		adapter.onMessage(ByteBuffer.wrap(new byte[] { 42 }));
		reader.join();
		assertEquals(42, read[0]);
		assertTrue("read after " + (System.currentTimeMillis() - sent) + " ms", System.currentTimeMillis() - sent < 500);
	}

	/**
	 * A server that cannot be reached leaves the channel inactive: the connection is reported as not open, with the
	 * IOException the agent's connect loop expects.
	 */
	@Test(timeout = 30000)
	public void anUnreachableServerFailsTheConnect() throws Exception {
		WebSocketAdapter adapter = new WebSocketAdapter(new URI("ws://127.0.0.1:26999"), new IndexedProperties(),
				new SystemOutFeedbackChannel("WebSocket", SeverityLevel.WARN), new Module("WebSocket"));
		try {
			adapter.connect();
			fail("connected");
		} catch (IOException e) {
			assertEquals(false, adapter.isConnected());
		}
	}
}
