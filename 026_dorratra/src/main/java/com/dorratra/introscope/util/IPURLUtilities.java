package com.dorratra.introscope.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public  class IPURLUtilities {
	/**
	 * Resolve a host name as an IP address.
	 * 
	 * @param hostName
	 *            The name (or address) of the remote host.
	 * @return This function will attempt to resolve hostName as an IP address.
	 *         It will return an IP address if one is found or null otherwise.
	 */
	public static String resolveHostByIPAdress(String hostName) {
		InetAddress address = null;
		String host = null;

		try {

			address = InetAddress.getByName(hostName);

			if (address.getHostAddress() != null

					&& (address.getHostName() == null
							|| address.getHostName().equals(address.getHostAddress())

							|| hostName.equals(address.getHostAddress()))) {

				host = address.getHostAddress();

			}
		} catch (UnknownHostException e) {
		}
		// Null when resolution fails with UnknownHostException or the input was a host name.
		return host;
	}
}
