/*
 * Runs as a command-line tool that reads system properties to list JVMs or to attach an agent jar
 * to a chosen JVM. The constructor first optionally redirects stdout and stderr to a file, then
 * turns the properties into fields with defaults. main calls loadTools before anything else, which
 * makes the attach API classes loadable, possibly by adding a tools.jar to the system class
 * loader. It then lists VMs, attaches or deactivates as requested, and prints usage when nothing
 * succeeded or an AgentAttachException occurred.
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

/**
 * This class is used to get user input from the command line, and
 * to attach the agent through the command line.
 * 
 *
 */
public class AgentCommand {
	
	private boolean fDisplayVM;
	private boolean fAgentAttached;
	private boolean fAgentDeactivated;
	private boolean fRedefineClass;
	private String fVMDisplayName; 
	private String fVMId ;
	private String fAgentProperty;
	private String fAgentLocation;
	
	/**
	 * Output is redirected before the properties are read, so all later printing goes to the
	 * chosen file.
	 */
	public AgentCommand() throws Exception {
		initializeCommandLineStream();
		initializeProperties();
	}
	
	public void initializeCommandLineStream() throws Exception {
		// When out.file is set, stdout and stderr share one stream to that file, which
		// FileOutputStream creates or truncates; an open failure propagates out of the
		// constructor.
		String fileOut = System.getProperty("out.file");
		FileOutputStream fStream = null;
		if(fileOut != null) {	
			fStream = new FileOutputStream(fileOut);
			PrintStream printStream = new PrintStream(fStream);
			System.setErr(printStream);
			System.setOut(printStream);
		}
		
	}
	
	
	public void initializeProperties() {
		String agentAttached = System.getProperty("com.dorratra.introscope.agentAttach");
		// The flag check ignores case but does not trim: "True" gives true, while " true" gives
		// false.
		if(agentAttached != null && agentAttached.toLowerCase().equals("true")) {
			fAgentAttached = true;
		} else {
			fAgentAttached = false;
		}
		
		String agentDeactivated = System.getProperty("com.dorratra.introscope.agentDeactivated");
		if(agentDeactivated != null && agentDeactivated.toLowerCase().equals("true")) {
			fAgentDeactivated = true;
		} else {
			fAgentDeactivated = false;
		}
		String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
		if(shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) {
			fDisplayVM = true;
		} else {
			fDisplayVM = false;
		}
		
		String displayName = System.getProperty("com.dorratra.introscope.virtualMachineDisplayName");
		// Blank or whitespace-only values count as unset and become null; a non-blank value is
		// stored without trimming.
		if(displayName != null && !displayName.trim().equals("")) {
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
			// The default jar path is relative to the working directory.
			fAgentLocation = "./Agent.jar";
		}
		
		String redefineClass = System.getProperty("com.dorratra.introscope.agentRedefineClasses");
		// The default is the reverse of the other flags: only "false" after trimming, matched with
		// case, turns redefinition off, so "FALSE" keeps it on.
		if(redefineClass != null && redefineClass.trim().equals("false")) {
			fRedefineClass = false;			
		} else {
			fRedefineClass = true;
		}
		
	}
	
	public boolean isAgentAttachedOn() {
		return fAgentAttached;
	}
	
	public boolean isAgentDeactivatedOn() {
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
		// Reads the property again instead of using fDisplayVM; the test is the same, so the
		// result agrees with isVMDisplayOn.
		String shouldDisplay = System.getProperty("com.dorratra.introscope.displayVirtualMachines");
		if(shouldDisplay != null && shouldDisplay.toLowerCase().equals("true")) 
		{
				AttachDetachUtilities.printVMList();	
		}
	}
	
	public void attach() throws AgentAttachException {
		// verify that we have a VM Name/ID and Agent Location
		if ((getVMDisplayName()==null)&&(getVMId()==null)) {
			throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
		}
		
		if (getAgentLocation()==null) {
			throw new AgentAttachException("Agent Attach Needs a valid Agent location to Attach");
		}
		
		// now make call to AttachDetachUtilities do the actual attach
		AttachDetachUtilities.attach(getVMDisplayName(),getVMId(),getAgentLocation(),getAgentProfileLocation(),getRedefineClass(),null);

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
		
	/*
		This method is used to execute the test of the tools.jar version.
	*/
	private void loadClassTest() throws ClassNotFoundException {	
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		classLoader.loadClass("com.sun.tools.attach.VirtualMachine");
		classLoader.loadClass("com.sun.tools.attach.VirtualMachineDescriptor");
	}
	
	/*
	   This method adds the tools.jar specified thru the property
	   com.dorratra.introscope.toolsLocation to the system class loader, if set,
	   and then checks that the attach classes can be loaded.
	*/
	public void loadTools() throws AgentAttachException {
			
		String toolsFilePath = System.getProperty("com.dorratra.introscope.toolsLocation");
		if(toolsFilePath != null) {
			try {
				
				File file = new File(toolsFilePath);
				// The name only has to contain "tools.jar", so "mytools.jar.bak" is accepted as
				// long as it is a regular file.
				if(file.isFile() && (file.getName().indexOf("tools.jar") >= 0)) {
					
					URL url = file.toURL();
					Class sysClazz = URLClassLoader.class;
					// addURL is protected on URLClassLoader, so it is called through reflection
					// after setAccessible.
					Method method = sysClazz.getDeclaredMethod("addURL", new Class[] {URL.class});
					method.setAccessible(true);
					// The cast works only when the system class loader is a URLClassLoader; a
					// ClassCastException is not among the caught types.
					URLClassLoader sysLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
					method.invoke(sysLoader, new Object[] {url});
				} else {
					throw new AgentAttachException("Please specify file name tools.jar for property com.dorratra.introscope.toolsLocation");
				}
				
			} catch(MalformedURLException mue) {
				throw new AgentAttachException(mue.getMessage(),mue);
			} catch(NoSuchMethodException nsme) {
				throw new AgentAttachException(nsme.getMessage(),nsme);
			} catch(InvocationTargetException ite) {
				throw new AgentAttachException(ite.getMessage(), ite);
			} catch(IllegalAccessException iae) {
				throw new AgentAttachException(iae.getMessage(), iae);
			} 
			
			try {
				// Checks that the jar actually provides the attach classes, which loadClassTest
				// resolves through the thread's context class loader.
				loadClassTest();
			} catch(ClassNotFoundException cnfe) {
				throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify a valid tools.jar");
			}
		} else {

			try {
				// This is to find the class on the existing class path
				loadClassTest();
			} catch(ClassNotFoundException cnfe) {
				throw new AgentAttachException("Jar tools.jar version does not support agent attach.  Please specify the path of the tools.jar" +
				"location with property: com.dorratra.introscope.toolsLocation or add it in the wily tools directory");
			}
			
		}	
	
	}
	
	/*
	*  This method is used to handle all the user recieved input properties.
	*/
	public static void main(String [] args) throws Exception {
		// A failure while opening the output file propagates out of main, because only
		// AgentAttachException is caught.
		AgentCommand agentCommand = new AgentCommand();
		boolean success = false;
		try {
			// Any failure here skips listing and attaching alike and goes straight to the failure
			// message and usage.
			agentCommand.loadTools();
			if(agentCommand.isVMDisplayOn()) {
				agentCommand.displayVMs();
				success = true;
			}
		
		
			// Asking for both attach and deactivate clears success, so usage prints even if the VM
			// list was already shown.
			if(agentCommand.isAgentAttachedOn() && agentCommand.isAgentDeactivatedOn()) {
				success = false;
				System.out.println("Please specify attach or detach agent and not both\n");
			} else if(agentCommand.isAgentAttachedOn()) {
				agentCommand.attach();
				success = true;
			} else if(agentCommand.isAgentDeactivatedOn()) {
				agentCommand.deactivate();
				success = true;
			}
		
			// For example, if only displayVirtualMachines=true is set, success stays true and no
			// usage is printed; if no flag is set, success stays false and usage prints.
			if(!success) {
				agentCommand.displayUsage();
			}
		} catch(AgentAttachException aae) {
			// On an attach failure, the message, stack trace and usage text are printed, and main
			// returns normally.
			System.out.println("Agent Attaching Failed.");
			System.out.println(aae.getMessage());
			aae.printStackTrace();
			System.out.println();
			agentCommand.displayUsage();
	    }
	}
}
