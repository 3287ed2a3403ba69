package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.IndexedProperties;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Which sockets the socket tracers report, from the agent profile: comma separated lists of the
 * remote hosts, the remote ports and the local ports that are required. When none is given every
 * socket is required; an empty list does not restrict its value.
 * <p>
 * The filter values are indexed: 0 remote address (a host name or IP address), 1 remote port,
 * 2 local port.
 */
public class SocketConfiguration {

	public static final int kRemoteAddressIndex = 0;
	public static final int kRemotePortIndex = 1;
	public static final int kLocalPortIndex = 2;

	private static final String[] kSocketFilterKeys = {
		"introscope.agent.sockets.required.remoteHosts",
		"introscope.agent.sockets.required.remotePorts",
		"introscope.agent.sockets.required.localPorts"
	};

	private static volatile SocketConfiguration sConfiguration;

	/**
	 * One set of lowercase values per filter index.
	 */
	private final Set[] fRequired;
	private final boolean fRequiredEnabled;

	protected SocketConfiguration(IAgent agent, String[] filterKeys) {
		IndexedProperties properties = agent == null ? null : agent.IAgent_getIndexedProperties();
		fRequired = new Set[filterKeys.length];
		boolean enabled = false;
		for (int i = 0; i < filterKeys.length; i++) {
			fRequired[i] = new HashSet();
			String list = properties == null ? null : properties.getProperty(filterKeys[i]);
			if (list != null && list.trim().length() > 0) {
				String[] values = StringUtils.parseList(list, ",");
				for (int j = 0; j < values.length; j++) {
					String value = values[j].trim().toLowerCase();
					if (value.length() > 0) {
						fRequired[i].add(value);
						enabled = true;
					}
				}
			}
		}
		fRequiredEnabled = enabled;
	}

	/**
	 * Reads the configuration of the agent; called once the agent is built.
	 */
	public static void setAgent(IAgent agent) {
		sConfiguration = new SocketConfiguration(agent, kSocketFilterKeys);
	}

	/**
	 * @return the configuration read by setAgent, or else the one of the given agent.
	 */
	public static SocketConfiguration getSocketConfiguration(IAgent agent) {
		SocketConfiguration result = sConfiguration;
		if (result == null) {
			result = new SocketConfiguration(agent, kSocketFilterKeys);
			sConfiguration = result;
		}
		return result;
	}

	/**
	 * @return true when any filter is configured.
	 */
	public boolean isRequiredEnabled() {
		return fRequiredEnabled;
	}

	/**
	 * An address matches by host name or by IP address.
	 */
	public boolean isRequired(int index, InetAddress address) {
		Set required = fRequired[index];
		if (required.isEmpty()) {
			return true;
		}
		if (address == null) {
			return false;
		}
		return required.contains(address.getHostAddress().toLowerCase())
				|| required.contains(address.getHostName().toLowerCase());
	}

	public boolean isRequired(int index, int port) {
		Set required = fRequired[index];
		return required.isEmpty() || required.contains(Integer.toString(port));
	}
}
