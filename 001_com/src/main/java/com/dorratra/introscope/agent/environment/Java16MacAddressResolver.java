package com.dorratra.introscope.agent.environment;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Reads the MAC address through {@link NetworkInterface#getHardwareAddress()}, which Java 1.6 added.
 * {@link NetworkInterfaceDescriptorFactory} loads this class by name.
 */
public class Java16MacAddressResolver implements IMacAddressResolver {
	public UnsignedByteArray getMacAddress(NetworkInterface ni) {
		try {
			byte[] mac = ni.getHardwareAddress();
			// Loopback and some virtual interfaces have no hardware address.
			return (mac == null || mac.length == 0) ? null : new UnsignedByteArray(mac);
		} catch (SocketException e) {
			return null;
		}
	}
}
