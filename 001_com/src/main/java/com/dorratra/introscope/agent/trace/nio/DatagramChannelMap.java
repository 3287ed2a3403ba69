package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.io.SocketConfiguration;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The peers each datagram channel has exchanged datagrams with, as the NIO tracers saw them. A
 * datagram channel has no connection to map, so a peer becomes known the first time a tracer asks
 * whether the exchange with it is required or a client connection; the clamp managers take a
 * known peer as already decided. The peer is the address a datagram is sent to or received from,
 * or for a connected channel the one it is connected to.
 */
public final class DatagramChannelMap {

	/**
	 * The resource name the peers of datagram channels are reported under.
	 */
	public static final String kDatagramResourceName = "UDP";

	/**
	 * Channel to the set of its known peers; a channel that is garbage collected drops its entry.
	 */
	private static final Map sKnownPeers = Collections.synchronizedMap(new WeakHashMap());

	private DatagramChannelMap() {
	}

	private static InetSocketAddress getPeer(DatagramChannel channel, InetSocketAddress remoteAddress) {
		if (remoteAddress != null) {
			return remoteAddress;
		}
		if (channel != null && channel.socket().getRemoteSocketAddress() instanceof InetSocketAddress) {
			return (InetSocketAddress) channel.socket().getRemoteSocketAddress();
		}
		return null;
	}

	private static Map getPeers(DatagramChannel channel, boolean create) {
		synchronized (sKnownPeers) {
			Map peers = (Map) sKnownPeers.get(channel);
			if (peers == null && create) {
				peers = new ConcurrentHashMap();
				sKnownPeers.put(channel, peers);
			}
			return peers;
		}
	}

	/**
	 * Makes the peer known to the channel.
	 *
	 * @return the peer, or null when the datagram has none.
	 */
	private static InetSocketAddress notePeer(DatagramChannel channel, InetSocketAddress remoteAddress) {
		InetSocketAddress peer = getPeer(channel, remoteAddress);
		if (channel != null && peer != null) {
			getPeers(channel, true).put(peer, Boolean.TRUE);
		}
		return peer;
	}

	/**
	 * @return the peer when it is known to the channel, else null.
	 */
	public static final InetSocketAddress getAddress(DatagramChannel channel, InetSocketAddress remoteAddress) {
		InetSocketAddress peer = getPeer(channel, remoteAddress);
		if (channel == null || peer == null) {
			return null;
		}
		Map peers = getPeers(channel, false);
		return peers != null && peers.containsKey(peer) ? peer : null;
	}

	/**
	 * @return the resource name when the peer is known to the channel, else null.
	 */
	public static final String getResourceName(DatagramChannel channel, InetSocketAddress remoteAddress) {
		return getAddress(channel, remoteAddress) != null ? kDatagramResourceName : null;
	}

	/**
	 * The channel is the client of any peer it exchanges datagrams with; only a datagram without
	 * a peer is none.
	 */
	public static final boolean isClientConnection(DatagramChannel channel, InetSocketAddress remoteAddress) {
		return notePeer(channel, remoteAddress) != null;
	}

	/**
	 * Tested against the NIO tracers' filters: the peer's address and port, and the channel's
	 * local port.
	 */
	public static final boolean isRequired(DatagramChannel channel, InetSocketAddress remoteAddress, IAgent agent) {
		InetSocketAddress peer = notePeer(channel, remoteAddress);
		SocketConfiguration cc = ChannelConfiguration.getChannelConfiguration(agent);
		if (!cc.isRequiredEnabled()) {
			return true;
		}
		if (peer == null) {
			return false;
		}
		return cc.isRequired(SocketConfiguration.kRemoteAddressIndex, peer.getAddress())
				&& cc.isRequired(SocketConfiguration.kRemotePortIndex, peer.getPort())
				&& cc.isRequired(SocketConfiguration.kLocalPortIndex, channel.socket().getLocalPort());
	}

	/**
	 * The client side test of a send: the same filters.
	 */
	public static final boolean isClientRequired(DatagramChannel channel, InetSocketAddress remoteAddress, IAgent agent) {
		return isRequired(channel, remoteAddress, agent);
	}
}
