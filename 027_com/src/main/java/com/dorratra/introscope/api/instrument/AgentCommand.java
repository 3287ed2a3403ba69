/*
 * Command-line tool that, driven only by system properties, lists running JVMs and attaches an
 * agent jar to a chosen one. It also prints a deactivate banner. The constructor first redirects
 * output when out.file is set, then reads every property once into fields. main next calls
 * loadTools, so the attach API classes are checked before any listing or attach. It then runs
 * display, attach or deactivate. When nothing succeeded, or an AgentAttachException is raised, the
 * usage text is printed.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.api.instrument.Exception.AgentAttachException;
import com.dorratra.introscope.api.instrument.utils.AttachDetachUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class AgentCommand {
	private boolean fDisplayVM;
	private boolean fAgentAttached;
	private boolean fAgentDeactivated;
	/**
	 * True unless the redefine property is exactly "false" after trimming; the check is
	 * case-sensitive, unlike the "true" flags.
	 */
	private boolean fRedefineClass;
	private String fVMDisplayName;
	private String fVMId;
	/**
	 * Holds the agent profile name, defaulting to IntroscopeAgent.profile when the property is
	 * unset or blank.
	 */
	private String fAgentProperty;
	/**
	 * Defaults to ./Agent.jar when unset or blank, so it is never null after initializeProperties.
	 */
	private String fAgentLocation;

	public AgentCommand() throws Exception {
		initializeCommandLineStream();
		initializeProperties();
	}

	/**
	 * Both stdout and stderr go to the same file, and FileOutputStream truncates an existing file.
	 * An unopenable path throws out of the constructor before any property is read.
	 */
	public void initializeCommandLineStream() throws Exception {
		String fileOut = System.getProperty("out.file");
		FileOutputStream fStream = null;
		if (fileOut != null) {
			fStream = new FileOutputStream(fileOut); 
			PrintStream printStream  = new PrintStream(fStream);
			System.setErr(printStream);
			System.setOut(printStream);
		} 
	}
	
	public void initializeProperties() {
		String agentAttached = System.getProperty("com.dorratra.introscope.agentAttach");
		// The value is lowercased first, so "TRUE" or "True" enable attach. Any other value, or no
		// value, leaves it off.
		if (agentAttached != null && agentAttached.toLowerCase().equals("true")) {
			fAgentAttached = true;
		} else {
			fAgentAttached = false;
		}

		String agentDeactivated = System.getProperty("com.dorratra.introscope.agentDeactivated");
		if (agentDeactivated != null && agentDeactivated.toLowerCase().equals("true")) {
			fAgentDeactivated = true;
		} else {
			fAgentDeactivated = false;
		}

		String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
		if (shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
			fDisplayVM = true;
		} else {
			fDisplayVM = false;
		}
		
		String displayName = System.getProperty("com.dorratra.introscope.virtualMachineDisplayName");
		// A blank display name such as "  " is stored as null, which attach treats the same as an
		// absent name.
		if (displayName != null && !displayName.trim().equals("")) {
			fVMDisplayName = displayName;
		} else {
			fVMDisplayName = null;
		}
		
		String displayId = System.getProperty("com.dorratra.introscope.virtualMachineId");
		if(displayId != null && !displayId.trim().equals("")) {
			fVMId = displayId;
		} else {
			fVMId = null;
		}

		String agentProperty = System.getProperty("com.dorratra.introscope.agentProfile");
		if(agentProperty != null && !agentProperty.trim().equals("")) {
			fAgentProperty = agentProperty;
		} else {
			fAgentProperty = "IntroscopeAgent.profile";
		}

		String agentLocation = System.getProperty("com.dorratra.introscope.agentLocation");
		if(agentLocation != null && !agentLocation.trim().equals("")) {
			fAgentLocation = agentLocation;
		} else {
			fAgentLocation = "./Agent.jar";
		}

		String redefineClass = System.getProperty("com.dorratra.introscope.agentRedefineClasses");
		// Example: "false" or " false " disables class redefinition, while "FALSE" or "no" keep it
		// enabled.
		if(redefineClass != null && redefineClass.trim().equals("false")) {
			fRedefineClass = false;
		} else {
			fRedefineClass = true;
		}
	}
	
	public boolean isAgentAttachedOn() {
		return fAgentAttached;
	}
	
	public boolean isAgentDeactivatedOn(){
		return fAgentDeactivated;
	}
	
	public boolean isVMDisplayOn() {
		return fDisplayVM;
	}
	
	public String getVMDisplayName() {
		return fVMDisplayName;
	}
	
	public String getVMId() {
		return fVMId;
	}
	
	public String getAgentLocation() {
		return fAgentLocation;
	}

	public String getAgentProfileLocation() {
		return fAgentProperty;
	}

	public boolean getRedefineClass() {
		return fRedefineClass;
	}

	public void displayVMs() {
		// Re-reads the system property rather than the field, so it agrees with isVMDisplayOn only
		// while the property is unchanged.
		String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
		if (shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
			AttachDetachUtilities.printVMList();
		}
	}

	public void attach() throws AgentAttachException {
		// At least one of the VM id or the display name is required; the two are passed on
		// together.
		if (getVMDisplayName() == null && getVMId() == null) {
			throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
		}
		
		if (getAgentLocation() == null) {
			throw new AgentAttachException("Agent Attach Needs a valid Agent location to Attach");
		}
		
		AttachDetachUtilities.attach(getVMDisplayName(), getVMId(), getAgentLocation(), getAgentProfileLocation(), getRedefineClass(), 
									null);
	}

	public void deactivate() {
		System.out.println("********Deactivate*************");
	}
	
	public void displayUsage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nPlease Specify the Paticular Property in order to Execute Agent Attach:\n");
		buffer.append("************************************************************************");
		buffer.append("\nDisplay VMs for Attach: com.dorratra.introscope.displayVirtualMachines\n");
		buffer.append("\nTurn on agent attach: com.dorratra.introscope.agentAttach\n");
		buffer.append("\nAttach agent to specific VM by id: com.dorratra.introscope.virtualMachineId\n");
		buffer.append("\nAttach agent to specific VM by name: com.dorratra.introscope.virtualMachineDisplayName\n");
		buffer.append("\nSpecify agent property: com.dorratra.introscope.agentProfile\n");
		buffer.append("\nSpecify agent location: com.dorratra.introscope.agentLocation\n");
		buffer.append("\nSpecify tools.jar location: com.dorratra.introscope.toolsLocation or add it in the wily tools directory\n");
		buffer.append("\nTo not execute class reinstrumentation then set com.dorratra.introscope.agentRedefineClasses to false\n");
		System.out.println(buffer);
	}
	
	/**
	 * Uses the current thread's context class loader. It throws ClassNotFoundException if either
	 * attach class cannot be found there.
	 */
	private void loadClassTest() throws ClassNotFoundException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		classLoader.loadClass("com.sun.tools.attach.VirtualMachine");
		classLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
	}
	
	/**
	 * With com.dorratra.introscope.toolsLocation set, the path must be an existing regular file whose
	 * name contains "tools.jar". The file is then added to the system class loader before the
	 * attach classes are probed.
	 */
	public void loadTools() throws AgentAttachException {
		String toolsFilePath = System.getProperty("com.dorratra.introscope.toolsLocation");
		if (toolsFilePath != null) {
			try {
				File file = new File(toolsFilePath);
				// The name test is a substring match, so a file named my-tools.jar.bak passes,
				// while a directory or attach.jar fails.
				if (!file.isFile() || file.getName().indexOf("tools.jar") < 0) {
					throw new AgentAttachException("Please specify file name tools.jar for property com.dorratra.introscope.toolsLocation");
				}
				URL url = file.toURL();
				Class sysClazz = URLClassLoader.class;
				// addURL is protected on URLClassLoader, so it is reached through reflection and
				// made accessible. The cast below succeeds only where the system class loader is a
				// URLClassLoader.
				Method method = sysClazz.getDeclaredMethod("addURL", URL.class);
				method.setAccessible(true);
				URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
				method.invoke(sysLoader, url);
			} catch (MalformedURLException mue) {
				throw new AgentAttachException(mue.getMessage(), mue);
			} catch (NoSuchMethodException nsme) {
				throw new AgentAttachException(nsme.getMessage(), nsme);
			} catch (InvocationTargetException ite) {
				throw new AgentAttachException(ite.getMessage(), ite);
			} catch (IllegalAccessException iae) {
				throw new AgentAttachException(iae.getMessage(), iae);
			}	
			
			// After the jar is added, the attach classes are probed so that an unsuitable
			// tools.jar is reported here rather than during attach.
			try {
				loadClassTest();
			} catch (ClassNotFoundException e) {
				throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify a valid tools.jar");
			}
		} else {
			try {
				loadClassTest();
			} catch (ClassNotFoundException e) {
				throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify the path of the tools.jar" +
						                       "location with property: com.dorratra.introscope.toolsLocation or add it in the wily tools directory");
			}

		}

	}
	
	public static void main(String args[]) throws Exception {
		AgentCommand agentCommand = new AgentCommand();
		boolean success= false;
		try {
			agentCommand.loadTools();
			// Listing can be combined with attach or deactivate, because success is set here and
			// the next check is independent.
			if (agentCommand.isVMDisplayOn()) {
				agentCommand.displayVMs();
				success = true;
			} 
			// Requesting both attach and deactivate resets success even after a listing. For
			// example, display, attach and deactivate all true prints the VM list, this error,
			// then the usage text.
			if (agentCommand.isAgentAttachedOn() && agentCommand.isAgentDeactivatedOn()) {
				success = false;
				System.out.println("Please specify attach or detach agent and not both\n");
			} else if (agentCommand.isAgentAttachedOn()) {
				agentCommand.attach();
				success = true;
			} else if (agentCommand.isAgentDeactivatedOn()) {
				agentCommand.deactivate();
				success = true;
			}
	
			// Reached when no action property is set, or after the attach/deactivate conflict
			// above.
			if (!success) {
				agentCommand.displayUsage();
			}
		} catch(AgentAttachException aae) {
			System.out.println("Agent Attaching Failed.");
			System.out.println(aae.getMessage());
			aae.printStackTrace();
			System.out.println();
			agentCommand.displayUsage();
		}
	}
}
