package com.dorratra.introscope.agent.environment;

/**
 * One subnetwork, written as <tt>address/prefixLength</tt>, e.g. "10.0.0.0/8" or "fc00::/7".
 */
public class SubNetworkDescriptor {
	private final UnsignedByteArray mask;
	private final UnsignedByteArray subNet;

	/**
	 * @throws IllegalArgumentException
	 *            if <tt>text</tt> is no subnetwork of the given IP family.
	 */
	public SubNetworkDescriptor(String text, boolean isIPv4) throws IllegalArgumentException {
		int slash = text.indexOf('/');
		if (slash < 0) {
			throw new IllegalArgumentException(text);
		}
		int length = isIPv4 ? 4 : 16;
		UnsignedByteArray address = isIPv4
				? new UnsignedByteArray(text.substring(0, slash).trim(), length, 1, 3, ".", true)
				: new UnsignedByteArray(text.substring(0, slash).trim(), length, 2, 4, ":", false);
		this.mask = new UnsignedByteArray(length, Integer.parseInt(text.substring(slash + 1).trim()));
		this.subNet = address.and(mask);
	}

	/**
	 * @return <tt>true</tt> if the address, of the same IP family, lies in this subnetwork.
	 */
	public boolean isInSubNet(UnsignedByteArray address) {
		return address != null && address.length() == mask.length() && address.and(mask).equals(subNet);
	}
}
