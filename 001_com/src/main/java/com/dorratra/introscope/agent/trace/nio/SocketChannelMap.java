package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.io.SocketMap;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * The SocketMap of the NIO tracers: a channel's entry is kept under the socket that the channel
 * hands out for itself, which stays the same for the channel's life.
 */
public final class SocketChannelMap {

	private SocketChannelMap() {
	}

	public static final void put(SocketChannel channel, String resourceName, InetSocketAddress address, boolean isClientConnection) {
		if (channel != null) {
			SocketMap.put(channel.socket(), resourceName, address, isClientConnection);
		}
	}

	public static final void put(ServerSocketChannel channel, String resourceName, InetSocketAddress address, boolean isClientConnection) {
		if (channel != null) {
			SocketMap.put(channel.socket(), resourceName, address, isClientConnection);
		}
	}

	/**
	 * The socket the entry of a channel is kept under; any other object is its own key.
	 */
	private static Object socketOf(Object channel) {
		if (channel instanceof SocketChannel) {
			return ((SocketChannel) channel).socket();
		}
		if (channel instanceof ServerSocketChannel) {
			return ((ServerSocketChannel) channel).socket();
		}
		return channel;
	}

	public static final InetSocketAddress getAddress(Object channel) {
		return SocketMap.getAddress(socketOf(channel));
	}

	public static final int getPort(Object channel) {
		return SocketMap.getPort(socketOf(channel));
	}

	public static final String getHost(Object channel) {
		return SocketMap.getHost(socketOf(channel));
	}

	public static final String getResourceName(Object channel) {
		return SocketMap.getResourceName(socketOf(channel));
	}

	public static final boolean isClientConnection(Object channel) {
		return SocketMap.isClientConnection(socketOf(channel));
	}

	/**
	 * Tested against the NIO tracers' filters.
	 */
	public static final boolean isRequired(Object channel, IAgent agent) {
		return SocketMap.isRequired(socketOf(channel), ChannelConfiguration.getChannelConfiguration(agent));
	}
}
