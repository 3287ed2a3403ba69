package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A map of storing objects (Socket or ServerSocket) to string info that is important for our network instrumentation.
 */
public final class SocketMap {

	/**
	 * Starts null and is filled on the first put or get that finds the agent. While the agent is
	 * unavailable it stays null, so every call tries again.
	 */
	private static AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, SocketInfo>> sSocketMapCache = new AtomicReference<ConcurrentWeakThreadLocalHashMap<Object,SocketInfo>>(null);
	
	/**
	 * Puts socket resource name, local address and remote address in the socket.
	 * @param socket a Socket object.
	 * @param resourceName a resource name For Server sockets it is the same as default naming resource.
	 * @param address an InetSocketAddress 
	 * @param isClientConnection 
	 */ 
	public static final void put(Socket socket, String resourceName, InetSocketAddress address, boolean isClientConnection) {
		if (socket != null && resourceName != null && address != null) {
			// Read at put time. It is null for a socket that is not bound yet, and the cast lets
			// null through.
			InetSocketAddress localAddress = (InetSocketAddress) socket.getLocalSocketAddress();
			put(socket, new SocketInfo(resourceName, localAddress, address, isClientConnection));
		}
	}
	
	/**
	 * Puts ServerSocket resource name and address in the socket.
	 * @param serverSocket a ServerSocket object.
	 * @param resourceName a resource name For Server sockets it is the same as default naming resource.
	 * @param address an InetSocketAddress 
	 * @param isClientConnection 
	 */ 
	public static final void put(ServerSocket serverSocket, String resourceName, InetSocketAddress address, boolean isClientConnection) {
		if (serverSocket != null && resourceName != null && address != null) {
			// Server sockets store no local address, so getLocalAddress always returns null for
			// them.
			put(serverSocket, new SocketInfo(resourceName, null, address, isClientConnection));
		}
	}

	/**
	 * When the agent is not available the cache stays null. put then drops the entry and get
	 * returns null, and the next call tries again.
	 */
	private static final void initSocketMapCache() {
		try {
			IAgent agent = AgentShim.getAgent();
			IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15) agent.IAgent_getConcurrentMapFactory();
			ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = mapFactory.<Object, SocketInfo>getConcurrentWeakHashMap("SocketMapCache");
			SocketMap.sSocketMapCache.set(map);
		} catch (AgentNotAvailableException e) {
			// ignore
		}
	}

	/**
	 * Entries are stored only once the map exists; before that they are dropped without error.
	 */
	private static final void put(Object socket, SocketInfo info) {
		ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = SocketMap.sSocketMapCache.get();
		if ( map == null ) {
			initSocketMapCache();
			map = SocketMap.sSocketMapCache.get();
		}
		if ( map != null ) {
			map.putWeak(socket, info);
		}
	}
	
	private static final SocketInfo get(Object socket) {
		ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = SocketMap.sSocketMapCache.get();
		if ( map == null ) {
			initSocketMapCache();
			map = SocketMap.sSocketMapCache.get();
		}
		if ( map != null ) {
			return map.getWeak(socket);
		}
		return null;
	}

	/**
	 * Returns a remote SocketAddress associated with this socket.
	 * @return the InetSocketAddress that represents the remote endpoint of this socket.
	 */
	public static final InetSocketAddress getAddress(Object socket) {
		SocketInfo cInfo = get(socket);
		if (cInfo != null) {
			return cInfo.getAddress();
		}
		return null;
	}

	/**
	 *  Returns local address.
	 * @param socket instance to get info
	 * @return address instance
	 */
	public static final InetSocketAddress getLocalAddress(Object socket) {
		SocketInfo cInfo = get(socket);
		if (cInfo != null) {
			return cInfo.getLocalAddress();
		}
		return null;
	}

	/**
	 * Returns the remote port for the socket (or the local one is the socket 
	 * was created by a ServerSocket).
	 * @return the remote port number to which this socket is connected, 
	 * or ServerSocket's port number to which this socket is bound.
	 */
	public static final int getPort(Object socket) {
		InetSocketAddress addr = getAddress(socket);
		if (addr != null) {
			return addr.getPort();
		}
		// -1 means no entry was stored for this object.
		return -1;
	}
    
	/**
	 * Returns host name from InetAddress
	 */
	public static final String getHost(Object socket) {
		InetSocketAddress addr = getAddress(socket);
		if (addr != null) {
			return AddressHostNameHelper.getHostName(addr);
		}
		// Placeholder returned when no remote address is stored for this object.
		return "Unknown Host";
	}	

	/**
	 * Get resource name for given socket or ServerSocket instance.
	 * @param socket instance to get info
	 * @return resource name
	 */
	public static final String getResourceName(Object socket) {
		SocketInfo cInfo = get(socket);
		if (cInfo != null) {
			return cInfo.getResourceName();
		}
		return null;
	}

    
	/**
	 * 	Get client/server side value for given socket or ServerSocket instance.
	 * @param socket instance to get info
	 * @return true if socket is client-side and false otherwise.
	 */
	public static final boolean isClientConnection(Object socket) {
		SocketInfo cInfo = get(socket);
		if (cInfo != null) {
			return cInfo.isClientConnection();
		}
		// An object with no entry counts as server side.
		return false;
	}

	/**
	 * Determines whether the specified socket is required, taken into account
	 * the needed host or remote-port configuration set of parameters of the TCP tracer.
	 */
	public static final boolean isRequired(Object socketObject, IAgent agent) {
		return isRequired(socketObject, SocketConfiguration.getSocketConfiguration(agent));
	}

	/**
	 * The same test against the given configuration, e.g. the NIO tracers' one.
	 */
	public static final boolean isRequired(Object socketObject, SocketConfiguration cc) {
		// Filter rule: when the filter is off, every socket is required. When it is on, a socket
		// with no stored info is not required.
		if (cc.isRequiredEnabled()) {
			SocketInfo sInfo = get(socketObject);
			if (sInfo != null) {
				// A client socket must match both the remote address (index 0) and the remote port
				// (index 1). Accepted sockets and server sockets are matched on the local port
				// (index 2).
				if (socketObject instanceof Socket) {
					Socket socket = (Socket) socketObject;
					if (sInfo.isClientConnection()) {
						SocketAddress remote = socket.getRemoteSocketAddress();

						// A client socket that is not connected has no remote endpoint, so it is
						// not required.
						if (remote == null) {
							return false;
						} else if (remote instanceof InetSocketAddress) {
							InetSocketAddress remoteAddress = (InetSocketAddress) remote;
							return cc.isRequired(0, remoteAddress.getAddress())
									&& cc.isRequired(1, remoteAddress.getPort());
						} else {
							Assertion.wilyAssert("Instrumentation error: remote address is not an InetSocketAddress");
							return false;
						}
					} else {
						return cc.isRequired(2, socket.getLocalPort());
					}
				} else {
					// Anything that is not a Socket is cast to ServerSocket. Passing any other
					// type throws ClassCastException.
					ServerSocket ss = (ServerSocket) socketObject;
					return cc.isRequired(2, ss.getLocalPort());
				}
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Class, which represents socket attributes
	 */
	private static final class SocketInfo {

		private final String resourceName;
		private final InetSocketAddress address;
		private final InetSocketAddress localAddress;
		private final boolean isClientConnection;

		/**
		 * The local address comes before the remote one here, unlike the field order. Both are
		 * InetSocketAddress, so swapping them still compiles.
		 */
		private SocketInfo(String resourceName, InetSocketAddress localAddress, InetSocketAddress address, 
				boolean isClientConnection) {
			this.resourceName = resourceName;
			this.address = address;
			this.localAddress = localAddress;
			this.isClientConnection = isClientConnection;
		}

		private final String getResourceName() {
			return this.resourceName;
		}

		private final InetSocketAddress getAddress() {
			return this.address;
		}

		private final InetSocketAddress getLocalAddress() {
			return this.localAddress;
		}

		private final boolean isClientConnection() {
			return this.isClientConnection;
		}
	}

	/**
	 * Describes a resource name and the address associated with this socket
	 * Returned by getResourceAndAddressName 
	 */
	public static final ASocketNameFormatter.ResourceAndAddress getResourceAndAddressName(Socket socket) {
		SocketInfo cInfo = get(socket);
		// Needs a resource name and a remote address. The local address may still be null, for
		// example for an unbound socket.
		if (cInfo != null && cInfo.getResourceName() != null && cInfo.getAddress() != null) {
			return new ASocketNameFormatter.ResourceAndAddress(cInfo.getResourceName(), cInfo.getLocalAddress(), cInfo.getAddress());
		}
		return null;
	}

}
