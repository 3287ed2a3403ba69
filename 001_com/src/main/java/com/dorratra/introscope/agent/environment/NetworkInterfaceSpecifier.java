package com.dorratra.introscope.agent.environment;

/**
 * Names one IP address of a network interface, as set by <tt>introscope.agent.primary.net.interface.name</tt>.
 * The text is the interface name, optionally followed by "." and the address's index within the
 * interface, e.g. "eth0.1" (the short name that {@link NetworkInterfaceDescriptor#getShortName()} gives).
 * Without an index the interface's first address (index 0) is meant.
 */
public class NetworkInterfaceSpecifier {
	private final String name;
	private final int index;

	public NetworkInterfaceSpecifier(String specifier) {
		String s = (specifier == null ? null : specifier.trim());
		int dot = (s == null ? -1 : s.lastIndexOf('.'));
		int i = 0;
		if (dot > 0) {
			try {
				i = Integer.parseInt(s.substring(dot + 1));
			} catch (NumberFormatException e) {
				// No index: the whole text is the interface name.
				dot = -1;
			}
		}
		this.name = (dot > 0 ? s.substring(0, dot) : s);
		this.index = (dot > 0 ? i : 0);
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}
}
