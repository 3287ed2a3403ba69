package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.io.SocketConfiguration;

/**
 * Which channels the NIO tracers report, from the agent profile: the same filters as the socket
 * tracers', under their own keys.
 */
public class ChannelConfiguration extends SocketConfiguration {

	private static final String[] kChannelFilterKeys = {
		"introscope.agent.nio.required.remoteHosts",
		"introscope.agent.nio.required.remotePorts",
		"introscope.agent.nio.required.localPorts"
	};

	private static volatile ChannelConfiguration sConfiguration;

	private ChannelConfiguration(IAgent agent) {
		super(agent, kChannelFilterKeys);
	}

	/**
	 * Reads the configuration of the agent; called once the agent is built.
	 */
	public static void setAgent(IAgent agent) {
		sConfiguration = new ChannelConfiguration(agent);
	}

	/**
	 * @return the configuration read by setAgent, or else the one of the given agent.
	 */
	public static ChannelConfiguration getChannelConfiguration(IAgent agent) {
		ChannelConfiguration result = sConfiguration;
		if (result == null) {
			result = new ChannelConfiguration(agent);
			sConfiguration = result;
		}
		return result;
	}
}
