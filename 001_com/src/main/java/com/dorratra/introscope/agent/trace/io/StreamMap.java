package com.dorratra.introscope.agent.trace.io;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The socket each socket stream belongs to, so that stream tracers can ask what SocketMap knows of
 * the socket (client or server side). Streams are held weakly: a closed and dropped stream leaves the map.
 */
public final class StreamMap {

	private static final Map<Object, Object> kStreamToSocket = Collections.synchronizedMap(new WeakHashMap<Object, Object>());

	private StreamMap() {
	}

	/** Notes the socket (or socket channel) a stream reads from or writes to. */
	public static final void put(Object stream, Object socket) {
		if (stream != null && socket != null) {
			kStreamToSocket.put(stream, socket);
		}
	}

	public static final Object getSocket(Object stream) {
		return stream != null ? kStreamToSocket.get(stream) : null;
	}

	/** True when the stream's socket is the client side of its connection; a stream not noted counts as server side. */
	public static final boolean isClientConnection(Object stream) {
		Object socket = getSocket(stream);
		return socket != null && SocketMap.isClientConnection(socket);
	}
}
