package com.dorratra.introscope.gcmonitor.agent.jvmprovider;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.gcmonitor.ui.Messages;

/**
 * JVMProviderFactory
 * 
 * This factory class provide the JVMProvider to the calling class , depends on the JVM type.
 * 
 * 
 */  
public class JVMProviderFactory {

	//Constants
	private static final int SUN_JVM = 1;
	private static final int IBM_JVM = 2;
	private static final int JROCKIT_JVM = 3;
	private static final int HP_JVM = 4;
	private static final int OPENJDK_JVM = 5;
	
	public static String SUN = "Java HotSpot";
	public static String JROCKIT = "BEA JRockit";
	public static String IBM = "IBM J9";
	public static String HP = "HP";
	public static String SAP = "SAP";
	public static String OPENJDK = "OpenJDK";
	public static String OPENJDK_ECLIPSE = "Eclipse OpenJ9";

	
	//Variables
	private int jvmType=0;
	private static JVMProviderFactory providerFactory = new JVMProviderFactory();
	
	/**
	 * Return the JVMProviderFactory instance.
	 * 
	 * @return the JVMProviderFactory instance.
	 */
	public static JVMProviderFactory getInstance(){
		return providerFactory;
	}
	
	/**
	 * Create and return the JVMProvider instance depend on the JVM type.
	 * 
	 * @param agent 
	 * 					the agent instance.
	 * @return the JVMProvider instance.
	 */
	public JVMProvider getJVMProvider(IAgent agent){
		// May be null, which yields no provider.
		String jvm = System.getProperty("java.vm.name");
		return getJVMProvider(agent, jvm);
	}
	
	public JVMProvider getJVMProvider(IAgent agent, String jvm) {
		JVMProvider jvmProvider = null;
		getJvmType(jvm);
		// JRockit, HP and unrecognised or null names get no provider. The caller receives null
		// after an info message.
		switch(jvmType) {
			case SUN_JVM:
			// OpenJDK and Eclipse OpenJ9 names share the HotSpot provider.
			case OPENJDK_JVM:
				jvmProvider = new SunJVMProvider(agent, jvm);
				break;
				
			case IBM_JVM:
				jvmProvider = new IbmJVMProvider(agent, jvm);
				break;
				
			default:
				Object[] args = new Object[]{jvm};
				agent.IAgent_getModuleFeedback().info(Messages.getString("GCMonitorExtn.NotSupported", args));
		}
		return jvmProvider;
	}
	
	/**
	 * Determine the JVM type by analyzing the value of the system setting for java.vm.name.
	 * 
	 */
	private void getJvmType(String jvm) {
		// Reset first, because the singleton keeps jvmType between calls. 0 means unsupported.
		jvmType = 0;
		 //Determine the JVM
		   if (jvm!=null)
		   {
		   	// Checked in order, and the first match wins. SAP may appear anywhere in the name, but
		   	// the others must be prefixes. For example, "OpenJDK 64-Bit Server VM" gives
		   	// OPENJDK_JVM.
		   	if ((jvm.startsWith(SUN)) || (jvm.contains(SAP))) 
		   		jvmType = SUN_JVM;
		   	else if (jvm.startsWith(JROCKIT)) 
		   		jvmType = JROCKIT_JVM;
		   	else if (jvm.startsWith(IBM)) 
		   		jvmType = IBM_JVM;
		   	else if (jvm.startsWith(HP)) 
		   		jvmType = HP_JVM;
		    else if ((jvm.startsWith(OPENJDK)) || (jvm.startsWith(OPENJDK_ECLIPSE))) 
		   	 jvmType = OPENJDK_JVM;
		}
	}
}
