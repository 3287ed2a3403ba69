package com.dorratra.introscope.agent.environment;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The subnetworks that mark an address as private or as an IPv6 tunnel, read from a text file such
 * as the bundled <tt>SubNetworks.txt</tt>. Each line holds a kind and a subnetwork:
 * 
 * <pre>
 * PrivateIPv4    10.0.0.0/8
 * PrivateIPv6    fc00::/7
 * IPv6Tunneling  2002::/16
 * </pre>
 * 
 * Blank lines and lines starting with '#' are skipped. The stream is read completely by the
 * constructor; the caller closes it.
 */
public class SubNetworks {
	private static final String PRIVATE_IPV4 = "PrivateIPv4";
	private static final String PRIVATE_IPV6 = "PrivateIPv6";
	private static final String IPV6_TUNNELING = "IPv6Tunneling";

	private final List privateIPv4SubNets = new ArrayList();
	private final List privateIPv6SubNets = new ArrayList();
	private final List ipv6TunnelingSubNets = new ArrayList();

	/**
	 * No subnetworks: no address is private or a tunnel by its subnetwork.
	 */
	public SubNetworks() {
	}

	public SubNetworks(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, InputStream subNetworksStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(subNetworksStream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\\s+", 2);
				try {
					if (fields.length < 2) {
						throw new IllegalArgumentException();
					} else if (PRIVATE_IPV4.equals(fields[0])) {
						privateIPv4SubNets.add(new SubNetworkDescriptor(fields[1], true));
					} else if (PRIVATE_IPV6.equals(fields[0])) {
						privateIPv6SubNets.add(new SubNetworkDescriptor(fields[1], false));
					} else if (IPV6_TUNNELING.equals(fields[0])) {
						ipv6TunnelingSubNets.add(new SubNetworkDescriptor(fields[1], false));
					} else {
						throw new IllegalArgumentException();
					}
				} catch (IllegalArgumentException e) {
					feedback.warn(module, "Ignoring invalid sub network definition: " + line);
				}
			}
		} catch (IOException e) {
			feedback.warn(module, "Failed to read sub network definitions: " + e, e);
		}
	}

	/**
	 * @return the {@link SubNetworkDescriptor}s of private IPv4 addresses.
	 */
	public List getPrivateIPv4SubNets() {
		return Collections.unmodifiableList(privateIPv4SubNets);
	}

	/**
	 * @return the {@link SubNetworkDescriptor}s of private IPv6 addresses.
	 */
	public List getPrivateIPv6SubNets() {
		return Collections.unmodifiableList(privateIPv6SubNets);
	}

	/**
	 * @return the {@link SubNetworkDescriptor}s of IPv6 addresses that tunnel IPv4.
	 */
	public List getIPv6TunnelingSubNets() {
		return Collections.unmodifiableList(ipv6TunnelingSubNets);
	}
}
