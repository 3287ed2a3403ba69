/*
 * Lists running JVMs through the attach API, finds one by display name or by id, and loads an
 * agent jar into it with a comma-separated key=value option string. attach chooses the target,
 * preferring the id, and wraps the attach API's checked exceptions in AgentAttachException.
 * attachVMSynch builds the options and skips loading when the target already has the agent profile
 * property. It then detaches. The string constants name the option and property keys and the
 * default file names.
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

    public static final String kAgentTurnOn = "com.dorratra.introscope.agentTurnOn";
    public static final String kAgentProfilePathKey = "com.dorratra.introscope.agentProfile";
    public static final String kDefaultAgentProfileFileName = "IntroscopeAgent.profile";
    /**
     * Resolves to "./IntroscopeAgent.profile", a path relative to the current working directory.
     */
    public static final String kDefaultAgentProfilePathKey = "./" + kDefaultAgentProfileFileName;
    public static final String kAgentProfileResourceLocationKey = "com.dorratra.introscope.agentResource";
    public static final String kAgentPathKey = "com.dorratra.introscope.agentLocation";
    public static final String kAgentName = "Agent.jar";
    public static final String kDefaultAgentPathKey = "./" + kAgentName;
    public static final String kDisplayVirtualMachines = "com.dorratra.introscope.displayVirtualMachines";
    public static final String kVirtualMachineDisplayName = "com.dorratra.introscope.virtualMachineDisplayName";
    public static final String kVirtualMachineId = "com.dorratra.introscope.virtualMachineId";
    public static final String kAgentDeactivated = "com.dorratra.introscope.agentDeactivated";
    public static final String kAgentAttach = "com.dorratra.introscope.agentAttach";
    public static final String kAgentRedefineClasses = "com.dorratra.introscope.agentRedefineClasses";
    public static final String kToolsJarPath = "com.dorratra.introscope.toolsLocation";
    public static final String kToolsName = "tools.jar";
    /**
     * Options are joined as key=value pairs, each followed by a comma, for example "a=1,b=2,".
     */
    public static final String kArgumentPropertySplitter = ",";
    public static final String kArgumentPropertySeparator = "=";

    public static final String kVirtualMachineClassName = "com.sun.tools.attach.VirtualMachine";
    public static final String kVirtualMachineDescriptorClassName = "com.sun.tools.attach.VirtualMachineDescriptor";

    /**
     * Returns the raw list of VirtualMachineDescriptor objects from VirtualMachine.list(); callers
     * cast each element.
     */
    public static List getVMList() {
        // Checkstyle: stop
        return VirtualMachine.list();
        // Checkstyle: resume
    }

    /**
     * Scans the list in order and returns the first descriptor whose display name equals the
     * argument exactly. Null elements are skipped. Null is returned when nothing matches or the
     * list is empty.
     */
    public static VirtualMachineDescriptor getVMDescriptorByName(String vmDisplayName) {
        List list = getVMList();
        if (list == null || list.isEmpty()) {
            return null;
        }
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            // Checkstyle: stop
            VirtualMachineDescriptor vmDescp = (VirtualMachineDescriptor) iter.next();
            // Checkstyle: resume
            if (vmDescp == null)
                continue;
            if (vmDescp.displayName().equals(vmDisplayName)) {
                return vmDescp;
            }
        }
        return null;
    }

    /**
     * Same scan as the name lookup, but it compares id(), the value printed below as the process
     * ID.
     */
    public static VirtualMachineDescriptor getVMDescriptorById(String vmId) {
        List list = getVMList();
        if (list == null || list.isEmpty()) {
            return null;
        }
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            // Checkstyle: stop
            VirtualMachineDescriptor vmDescp = (VirtualMachineDescriptor) iter.next();
            // Checkstyle: resume
            if (vmDescp == null)
                continue;
            if (vmDescp.id().equals(vmId)) {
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
     * Prints each non-null descriptor between star lines. A null or blank display name is replaced
     * by a placeholder line.
     */
    private static void printVMList(List list) {
        if (list == null || list.isEmpty()) {
            System.out.println("*****No Java Virtual Machines are available to be attached*****");
        }
        System.out.println("*****Virtual Machine List*****");
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            // Checkstyle: stop
            VirtualMachineDescriptor vmd = (VirtualMachineDescriptor) iter.next();
            // Checkstyle: resume
            if (vmd != null) {
                System.out.println("**********");
                if (vmd.displayName() == null || vmd.displayName().trim().equals(""))
                    System.out.println("*****VirtualMachine DisplayName is not available*****");
                else
                    System.out.println("VirtualMachine DisplayName = " + vmd.displayName());
                System.out.println("VirtualMachine Process ID = " + vmd.id());
                System.out.println("**********");
            }
        }
    }

    /**
     * A non-null vmId wins even when a display name is also given. An unknown display name yields
     * a null descriptor, which the descriptor overload rejects with AgentAttachException.
     */
    public static void attach(String vmDisplayName, String vmId, String agentLocation, String agentProperty, boolean redefineClass,
            String agentOptions) throws AgentAttachException {
        try {
            if (vmId != null) {
                attachVMSynch(vmId, agentLocation, agentProperty, redefineClass, agentOptions);
            } else if (vmDisplayName != null) {
                attachVMSynch(getVMDescriptorByName(vmDisplayName), agentLocation, agentProperty, redefineClass, agentOptions);
            } else
                throw new AgentAttachException(
                        "Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
            // Checkstyle: stop
        } catch (IOException ioe) {
            // Each attach API failure is rethrown with the exception's simple class name as the
            // message and the original as the cause.
            throw new AgentAttachException("IOException", ioe);
        } catch (AttachNotSupportedException anse) {
            throw new AgentAttachException("AttachNotSupportedException", anse);
        } catch (AgentInitializationException aie) {
            throw new AgentAttachException("AgentInitializationException", aie);
        } catch (AgentLoadException ale) {
            throw new AgentAttachException("AgentLoadException", ale);
        }
        // Checkstyle: resume

        System.out.println("*****Agent Attaching Completed Successfully*****");
    }

    public static void attachVMSynch(VirtualMachineDescriptor vmd, String agentLocation, String agentProperty,
            boolean redefineClass, String agentOptions) throws IOException, AttachNotSupportedException,
            AgentInitializationException, AgentLoadException, AgentAttachException {
        // Catches a failed display-name lookup from attach, so an unmatched name fails here with a
        // clear message.
        if (vmd == null) {
            throw new AgentAttachException(
                    "Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
        }
        attachVMSynch(vmd.id(), agentLocation, agentProperty, redefineClass, agentOptions);
    }

    /**
     * Options are built in this order: the agentProfile entry (only when agentProperty is given),
     * then agentRedefineClasses, then agentOptions verbatim. For example, "a.profile", true and
     * "x=1" give
     * "com.dorratra.introscope.agentProfile=a.profile,com.dorratra.introscope.agentRedefineClasses=true,x=1".
     */
    public static void attachVMSynch(String id, String agentLocation, String agentProperty, boolean redefineClass,
            String agentOptions) throws IOException, AttachNotSupportedException, AgentInitializationException,
            AgentLoadException {
        // Connects to the target JVM first; the options string is built afterwards and only sent
        // by loadAgent.
        VirtualMachine vm = VirtualMachine.attach(id);
        StringBuilder options = new StringBuilder();
        // include agentProfile in argument list
        if (agentProperty != null) {
            options.append(kAgentProfilePathKey + kArgumentPropertySeparator + agentProperty + kArgumentPropertySplitter);
        }
        // include agentRedefineClasses in argument list
        options.append(kAgentRedefineClasses + kArgumentPropertySeparator + redefineClass + kArgumentPropertySplitter);
        // Without agentOptions the string keeps its trailing comma. With no profile and
        // redefineClass false, the result is
        // "com.dorratra.introscope.agentRedefineClasses=false,".
        if (agentOptions != null)
            options.append(agentOptions);

        // These are the target JVM's system properties, read over the attach connection, not the
        // properties of this process.
        Properties p = vm.getSystemProperties();
        System.out.println("***** Props count " + p.size() + "********");
        // A com.dorratra.introscope.agentProfile property on the target marks an earlier attach. When
        // it is set, the agent is not loaded again and the call still returns normally.
        String profile = p.getProperty(kAgentProfilePathKey);
        if (profile != null) {
            System.out.println("***** Agent already attatched, profile already set to " + profile + "********");
        } else {
            vm.loadAgent(agentLocation, options.toString());
        }
        // Detach runs after either branch completes, releasing the attach connection.
        vm.detach();
    }

    public static void deactivateVMSynch(VirtualMachineDescriptor vmd, String agentLocation, String agentOptions) {
        deactivateVMSynch(vmd.id(), agentLocation, agentOptions);
    }

    public static void deactivateVMSynch(String id, String agentLocation, String agentOptions) {
    }

}
