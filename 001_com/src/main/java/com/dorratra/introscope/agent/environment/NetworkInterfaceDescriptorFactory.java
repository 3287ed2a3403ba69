/*
 * Builds descriptors for the local machine's network interfaces, one per bound IP address. The
 * constructor sets up three values that every descriptor shares: the default IP addresses (the
 * local host, or a configured fallback), the subnet definitions read from an optional stream, and
 * a MAC address resolver loaded by class name. findNetworkInterface picks a single address by
 * interface name and position. getAllNetworkInterfaces collects every bound address and sorts the
 * result by the requested IP family order. Enumeration failures are logged and lead to a null
 * result rather than an exception.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Creates {@link NetworkInterfaceDescriptor}s for the network interfaces of the local machine.
 */
public class NetworkInterfaceDescriptorFactory {
	private final Module module;
	private final IModuleFeedbackChannel feedback;
	private final IStringLocalizer localizer;
	/**
	 * A one-element array, or null when both the local host lookup and the fallback lookup fail;
	 * it is handed as is to every descriptor.
	 */
	private final InetAddress[] defaultIPAddresses;
	/**
	 * Null when the resolver class cannot be loaded or instantiated; descriptors receive it as is.
	 */
	private final IMacAddressResolver macAddressResolver;
	private final SubNetworks subNetworks;

	private static final String macAddressResolverClassName = "com.dorratra.introscope.agent.environment.Java16MacAddressResolver";

	public NetworkInterfaceDescriptorFactory(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, InputStream subNetworksStream) {
		this.module = module;
		this.feedback = feedback;
		this.localizer = localizer;

		InetAddress[] localIPAddresses = null;
		try {
			localIPAddresses = new InetAddress[] { InetAddress.getLocalHost() };
		} catch (Exception e) {
			// Pluggable mechanism for defining a fall back IP address should a proper one not be
			// bound to yet.
			ConfigurationProperty defaultIP = new ConfigurationProperty("introscope.agent.defaultIP", null, null, null, false, true, feedback, module, localizer);
			try {
				// Any failure here, such as an unresolvable name, is swallowed in the catch below
				// and leaves localIPAddresses null.
				localIPAddresses = new InetAddress[] { InetAddress.getByName((String) defaultIP.getValue()) };
				feedback.info("localIPAddress=" + defaultIP.getValue());
			} catch (Exception ex) {
				// No usable fall back address; the default IP addresses stay unset.
			}
		}
		this.defaultIPAddresses = localIPAddresses;

		
		// Without a stream, a default-constructed SubNetworks is used so that descriptors never
		// receive null.
		this.subNetworks = (subNetworksStream == null ? new SubNetworks() : new SubNetworks(this.module, this.feedback, this.localizer, subNetworksStream));

		// UnsupportedClassVersionError is a subclass of LinkageError, so its catch must come
		// before the LinkageError catch to stay silent.
		IMacAddressResolver r = null;
		try {
			// Loading by name means the factory still works when that class cannot be loaded; r
			// then stays null.
			r = (IMacAddressResolver) Class.forName(macAddressResolverClassName).newInstance();
			if (feedback.isDebugEnabled(module)) {
				feedback.debug(module, "EnvironmentAdministrator loading MAC address resolver " + (r == null ? "null" : r.getClass().getName()));
			}
		} catch (Exception e) {
			if (feedback.isDebugEnabled(module)) {
				feedback.debug(module, "Failed to load " + macAddressResolverClassName);
			}
		} catch (UnsupportedClassVersionError e) {
			// The Java 1.6 Java16MacAddressResolver class can't be loaded so quietly squeltch, not even really debugging.
		} catch (LinkageError e) {
			if (feedback.isDebugEnabled(module)) {
				feedback.debug(module, "Failed to load " + macAddressResolverClassName + e.getMessage());
			}
		}
		this.macAddressResolver = r;
	}

	/**
	 * Find the interface (by name) among all interfaces for the local machine. However, the instance should not be returned if it does not have an associated IP address.
	 */
	public NetworkInterfaceDescriptor findNetworkInterface(NetworkInterfaceSpecifier requiredInterface) {
		// A null specifier, or a specifier with a null name, yields null.
		NetworkInterface ni = (requiredInterface == null ? null : getNetworkInterfaceByName(requiredInterface.getName()));		
		if (ni != null) {
			Enumeration inetAddresses = getIPAddressEnumeration(ni);
			// i is the position within this interface's address enumeration. Only the address at
			// getIndex() is used; for example, index 1 selects the second address. An index past
			// the end ends the loop and yields null.
			for (int i = 0; inetAddresses.hasMoreElements(); i++) {
				InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
				if (requiredInterface.getIndex() == i) {
					try {
						// An IllegalArgumentException from the descriptor ends the search with
						// null; later addresses are not tried.
						return new NetworkInterfaceDescriptor(ni, inetAddress, defaultIPAddresses, i, macAddressResolver, subNetworks);
					} catch (IllegalArgumentException e) {
						if (feedback.isDebugEnabled(module)) {
							feedback.debug(module, "Selected interface is not an bound to an IP address");
						}
						return null;
					}
				}
			}
		}
		return null;
	}

	private NetworkInterface getNetworkInterfaceByName(String name) {
		if (name == null) {
			return null;
		}
		try {
			return NetworkInterface.getByName(name);
		} catch (SocketException e) {
			feedback.warn(module, "Failed to get network interfaces: " + e, e);
			return null;
		}
	}

	public NetworkInterfaceDescriptor[] getAllNetworkInterfaces(int ipFamilyOrder) {
		Enumeration netInterfaces = getNetworkInterfacesEnumeration();

		List weightedInterfaces = new ArrayList();
		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) netInterfaces.nextElement();
			if (ni != null) {
				Enumeration inetAddresses = getIPAddressEnumeration(ni);
				// i restarts at 0 for each interface, so descriptors from different interfaces can
				// carry the same index.
				for (int i = 0; inetAddresses.hasMoreElements(); i++) {
					try {
						// Addresses the descriptor rejects with IllegalArgumentException are
						// skipped, and the remaining addresses are still tried.
						NetworkInterfaceDescriptor nid = new NetworkInterfaceDescriptor(ni, (InetAddress) inetAddresses.nextElement(), defaultIPAddresses, i, macAddressResolver,
								subNetworks);
						weightedInterfaces.add(nid);
					} catch (IllegalArgumentException e) {
						// Weeding out descriptors whose interface is not bound to an address.
					}
				}
			}
		}

		// When no descriptors were built, null is returned instead of an empty array, so callers
		// must check for null.
		if (weightedInterfaces.size() > 0) {
			NetworkInterfaceDescriptor[] sortedNetworkInterfaces = (NetworkInterfaceDescriptor[]) weightedInterfaces.toArray(new NetworkInterfaceDescriptor[0]);
			Arrays.sort(sortedNetworkInterfaces, new NetworkInterfaceDescriptorComparator(ipFamilyOrder));

			if (feedback.isDebugEnabled(module)) {
				for (int i = 0; i < sortedNetworkInterfaces.length; i++) {
					feedback.debug(module, "Network Interface " + sortedNetworkInterfaces[i]);
				}
			}

			return sortedNetworkInterfaces;
		}
		return null;
	}

	/**
	 * Returns the shared internal array itself, which may be null.
	 */
	public InetAddress[] getDefaultIPAddresses() {
		return defaultIPAddresses;
	}

	private Enumeration getNetworkInterfacesEnumeration() {
		try {
			return NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			// Don't let the agent fail just because we can't get network interface information.
			feedback.warn(module, "Failed to get network interfaces: " + e, e);
			// An empty enumeration lets getAllNetworkInterfaces finish normally and return null.
			return new EmptyEnumeration();
		}
	}

	private Enumeration getIPAddressEnumeration(NetworkInterface ni) {
		return ni.getInetAddresses();
	}

	/**
	 * Only used if NetworkInterface.getNetworkInterfaces() fails due to exceptions.
	 */
	private static class EmptyEnumeration implements Enumeration {
		public boolean hasMoreElements() {
			return false;
		}

		/**
		 * Returns null instead of throwing NoSuchElementException; callers that check
		 * hasMoreElements never reach it.
		 */
		public Object nextElement() {
			return null;
		}
	}
}
