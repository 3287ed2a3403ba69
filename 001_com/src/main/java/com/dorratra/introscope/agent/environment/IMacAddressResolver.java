package com.dorratra.introscope.agent.environment;

import java.net.NetworkInterface;

/**
 * Looks up the hardware (MAC) address of a network interface.
 * {@link NetworkInterfaceDescriptorFactory} loads its implementation by name.
 */
public interface IMacAddressResolver {
	/**
	 * @return the interface's hardware address, or <tt>null</tt> if it has none or it can't be read.
	 */
	UnsignedByteArray getMacAddress(NetworkInterface ni);
}
