/*
 * Wraps the JDK attach API to list running JVMs, find one by display name or id, and load an agent
 * jar into it. attach prefers the id and otherwise looks the VM up by display name, then turns the
 * four checked attach API exceptions into AgentAttachException. Each load attaches, reads the
 * target's system properties, loads the agent only when no profile property is set there, and then
 * detaches. The constants give system property keys and default file locations.
 */
package com.dorratra.introscope.api.instrument.utils;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.dorratra.introscope.api.instrument.Exception.AgentAttachException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class AttachDetachUtilities {

	public final static String kAgentTurnOn = "com.dorratra.introscope.agentTurnOn";
	public final static String kAgentProfilePathKey = "com.dorratra.introscope.agentProfile";
	public static final String kDefaultAgentProfileFileName = "IntroscopeAgent.profile";
	/**
	 * Evaluates to "./IntroscopeAgent.profile".
	 */
	public final static String kDefaultAgentProfilePathKey = "./" + kDefaultAgentProfileFileName;
	public final static String kAgentProfileResourceLocationKey = "com.dorratra.introscope.agentResource";
	public final static String kAgentPathKey = "com.dorratra.introscope.agentLocation";
	public static final String kAgentName = "Agent.jar";
	/**
	 * Evaluates to "./Agent.jar".
	 */
	public final static String kDefaultAgentPathKey = "./" + kAgentName;

	public final static String kDisplayVirtualMachines = "com.dorratra.introscope.displayVirtualMachines";
	public final static String kVirtualMachineDisplayName = "com.dorratra.introscope.virtualMachineDisplayName";
	public final static String kVirtualMachineId = "com.dorratra.introscope.virtualMachineId";
	public final static String kAgentDeactivated = "com.dorratra.introscope.agentDeactivated";
	public final static String kAgentAttach = "com.dorratra.introscope.agentAttach";
	public final static String kAgentRedefineClasses = "com.dorratra.introscope.agentRedefineClasses";
	public final static String kToolsJarPath = "com.dorratra.introscope.toolsLocation";
	public static final String kToolsName = "tools.jar";
	

	/**
	 * attachVMSynch writes "," and "=" literally, so changing these constants does not change the
	 * option string it builds.
	 */
	public final static String kArgumentPropertySplitter = ",";
	public final static String kArgumentPropertySeparator = "=";

	public final static String kVirtualMachineClassName = "com.sun.tools.attach.VirtualMachine";
	public final static String kVirtualMachineDescriptorClassName = "com.sun.tools.attach.VirtualMachineDescriptor";

	/**
	 * Returns descriptors for the JVMs the attach API can see, as a raw List of
	 * VirtualMachineDescriptor.
	 */
	public static List getVMList() {
		return VirtualMachine.list();
	}

	/**
	 * Linear scan that returns the first descriptor whose display name equals the argument
	 * exactly, or null when the list is empty or nothing matches.
	 */
	public static VirtualMachineDescriptor getVMDescriptorByName(String vmDisplayName) {
		List list = getVMList();

		if (list == null || list.isEmpty()) {
			return null;
		}

		Iterator iter = list.iterator();
		VirtualMachineDescriptor vmDescp = null;
		while (iter.hasNext()) {
			vmDescp = (VirtualMachineDescriptor) iter.next();
			if (vmDescp != null && vmDescp.displayName().equals(vmDisplayName)) {
				return vmDescp;
			}
		}
		return null;
	}

	/**
	 * Same scan as the name lookup, but compares the id, the target's process id as a string, for
	 * example "1234".
	 */
	public static VirtualMachineDescriptor getVMDescriptorById(String vmId) {

		List list = getVMList();

		if (list == null || list.isEmpty()) {
			return null;
		}
		Iterator iter = list.iterator();
		VirtualMachineDescriptor vmDescp = null;
		while (iter.hasNext()) {
			vmDescp = (VirtualMachineDescriptor) iter.next();
			if (vmDescp != null && vmDescp.id().equals(vmId)) {
				return vmDescp;
			}
		}
		return null;
	}

	public static void printVMList() {
		List list = getVMList();
		printVMList(list);
	}

	/**
	 * An empty list prints the notice and then the header with no entries under it.
	 */
	private static void printVMList(List list) {
		if (list == null || list.isEmpty()) {
			System.out.println("*****No Java Virtual Machines are available to be attached*****");
		}
		System.out.println("*****Virtual Machine List*****");

		Iterator iter = list.iterator();
		VirtualMachineDescriptor vmd = null;
		while (iter.hasNext()) {
			vmd = (VirtualMachineDescriptor) iter.next();
			if (vmd != null) {
				System.out.println("**********");

				// Trimming makes a display name made only of whitespace count as missing.
				if (vmd.displayName() != null && !vmd.displayName().trim().equals("")) {
					System.out.println("VirtualMachine DisplayName = " + vmd.displayName());
				} else {
					System.out.println("*****VirtualMachine DisplayName is not available*****");
				}
				System.out.println("VirtualMachine Process ID = " + vmd.id());

				System.out.println("**********");
			}
		}
	}

	/**
	 * When both are given, vmId wins and vmDisplayName is ignored. An unknown display name gives a
	 * null descriptor, which the descriptor overload rejects with AgentAttachException. Each
	 * wrapped exception uses its class name as the message, and the success line prints only when
	 * nothing was thrown.
	 */
	public static void attach(String vmDisplayName, String vmId, String agentLocation, String agentProperty, boolean redefineClass, String agentOptions) throws AgentAttachException {
		try {
			if (vmId != null) {
				attachVMSynch(vmId, agentLocation, agentProperty, redefineClass, agentOptions);
			} else if (vmDisplayName != null) {
				attachVMSynch(getVMDescriptorByName(vmDisplayName), agentLocation, agentProperty, redefineClass, agentOptions);
			} else {
				throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
			}
		} catch (IOException ioe) {
			throw new AgentAttachException("IOException", ioe);
		} catch (AttachNotSupportedException anse) {
			throw new AgentAttachException("AttachNotSupportedException", anse);
		} catch (AgentInitializationException aie) {
			throw new AgentAttachException("AgentInitializationException", aie);
		} catch (AgentLoadException ale) {
			throw new AgentAttachException("AgentLoadException", ale);
		}
		System.out.println("*****Agent Attaching Completed Successfully*****");
	}

	public static void attachVMSynch(VirtualMachineDescriptor vmd, String agentLocation, String agentProperty, boolean redefineClass, String agentOptions) throws IOException, AttachNotSupportedException,
			AgentInitializationException, AgentLoadException, AgentAttachException {
		// A null here usually comes from a failed name lookup in attach.
		if (vmd == null) {
			throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
		}
		attachVMSynch(vmd.id(), agentLocation, agentProperty, redefineClass, agentOptions);
	}

	/**
	 * Options form a comma separated key=value list, e.g. agentProperty "a.profile", redefineClass
	 * true and agentOptions "x=1" give
	 * "com.dorratra.introscope.agentProfile=a.profile,com.dorratra.introscope.agentRedefineClasses=true,x=1".
	 * With agentOptions null the string ends in a comma.
	 */
	public static void attachVMSynch(String id, String agentLocation, String agentProperty, boolean redefineClass, String agentOptions) throws IOException, AttachNotSupportedException,
			AgentInitializationException, AgentLoadException {

		// Opens an attach connection to the target JVM; it is released only by the detach at the
		// end.
		VirtualMachine vm = VirtualMachine.attach(id);

		StringBuilder options = new StringBuilder();
		if (agentProperty != null) {
			options.append(kAgentProfilePathKey + "=" + agentProperty + ",");
		}

		options.append(kAgentRedefineClasses + "=" + redefineClass + ",");

		if (agentOptions != null) {
			options.append(agentOptions);
		}

		// Reads the target VM's system properties over the attach connection, not this VM's.
		Properties p = vm.getSystemProperties();

		System.out.println("***** Props count " + p.size() + "********");

		// A profile already set in the target VM means an agent is already loaded there
		String profile = p.getProperty(kAgentProfilePathKey);
		if (profile != null) {
			System.out.println("***** Agent already attatched, profile already set to " + profile + "********");
		} else {
			// The built option string is handed to the agent jar's agent entry point in the target
			// VM.
			vm.loadAgent(agentLocation, options.toString());
		}

		// Detaching closes the connection; an agent loaded above stays active in the target.
		vm.detach();
	}

	public static void deactivateVMSynch(VirtualMachineDescriptor vmd, String agentLocation, String agentOptions) {
		deactivateVMSynch(vmd.id(), agentLocation, agentOptions);
	}

	public static void deactivateVMSynch(String id, String agentLocation, String agentOptions) {

	}
}
