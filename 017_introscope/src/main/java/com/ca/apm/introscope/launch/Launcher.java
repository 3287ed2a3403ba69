/*
 * Starts a Java agent that can swap in pending updates for two components, a shim and an agent
 * launcher, before launching. premain loads launch.properties into launchArgs, and
 * getShimUpdateInfo and getAgentLauncherUpdateInfo then build one AUpdateInfo for each component
 * from it. executeUpdateBackup backs up each component and copies its update in. safeLaunchAgent
 * loads the configured main class through the launcher's class loader and calls its static main.
 * The static launchAgent flag ties these steps together: it is cleared after an update attempt, or
 * when a file cannot be restored, which blocks the final plain launch.
 */
package com.ca.apm.introscope.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Properties;

public class Launcher {

	/**
	 * Set in premain before any launch attempt. Being public static, it can be read by other
	 * classes.
	 */
	public static Instrumentation kInstrumentation;
    /**
     * Filled in premain. Every update path, file name and the main class name are read from it, so
     * it must be loaded before any descriptor is built.
     */
    public final static Properties launchArgs = new Properties();
    /**
     * Replaced with the launcher descriptor's class loader on each launch attempt. It is volatile,
     * so other threads see the latest loader.
     */
    public static volatile URLClassLoader agentClassLoader;
    /**
     * Cleared when an update cannot be undone or an update was launched, which stops the final launch.
     */
    public static boolean launchAgent = true;

    /**
     * The separator is treated as a regular expression by String.split, and trailing empty fields
     * are dropped.
     */
    private static String []parseArg(String agentArg, String separator) {
        String []args = agentArg.split(separator);
        return args;
    }
        
    public static void premain(String agentArgs, Instrumentation inst)
        throws ClassNotFoundException, IllegalArgumentException, SecurityException,
            IllegalAccessException, NoSuchMethodException, FileNotFoundException, IOException {
                
        System.out.println("Doing premain: " + agentArgs);
        if (agentArgs == null) {
            System.out.println("***** Cannot start agent without arguments. Agent will not start.");
            return;
        }
        System.out.println("Storing Instrumentation");
        kInstrumentation = inst;
        String []args = parseArg(agentArgs, ";");
        for (int i = 0; i < args.length; i++) {
            System.out.println(args[i]);
        }
        File launchProperties = new File(args[0]);
        if (!launchProperties.exists()) {
            System.out.println("***** Cannot find file launch.properties at " + args[0] + ". Agent will not start.");
            return;
        }
        // Must run before the two getXUpdateInfo calls, because both read all their settings from
        // launchArgs.
        launchArgs.load(new FileInputStream(launchProperties));
        
        AUpdateInfo shimInfo = getShimUpdateInfo(launchProperties);
        AUpdateInfo launcherInfo =  getAgentLauncherUpdateInfo(launchProperties);
        
        // Both components are processed even if the first one fails. Each call returns true only
        // when backup and copy both succeeded.
        boolean shimUpdated = executeUpdateBackup(shimInfo);
        boolean launcherUpdated = executeUpdateBackup(launcherInfo);
        // Example: the shim is updated, the launcher is not, and launchAgent is still true. The
        // launch is tried once with the new shim, and if that fails only the shim is restored. If
        // neither component was updated, this block is skipped and the plain launch below runs.
        if ((shimUpdated || launcherUpdated) && launchAgent) {
                        
        	if (!safeLaunchAgent(launcherInfo, args)) {
        	    
        		// After a failed launch each updated file goes back to its backup. The old agent is
        		// retried only when the shim no longer requests an update.
        		if (shimUpdated) {
        		    shimInfo.restoreBackup();
        		}
                if (launcherUpdated) {
                    launcherInfo.restoreBackup();
                }
                if (shimInfo.isRequestingUpdate()) {
                    System.out.println("**** The update did not succeded. The agent will not load");
                } else {
                    System.out.println("**** The update did not succeded. Launching with the old agent");
                    if (!safeLaunchAgent(launcherInfo, args)) {
                        System.out.println("**** Irreparable exception in configuration");
                    }
                }
            }
            // Cleared whether or not the launch succeeded, so the final launch below never runs a
            // second time after an update attempt.
            launchAgent = false;
        }
        if (launchAgent) {
        	safeLaunchAgent(launcherInfo, args);
        }
    }

    /**
     * Returns false both when no update is requested and when backup or copy fails. Only a failed
     * restore after a failed copy clears launchAgent.
     */
    private static boolean executeUpdateBackup(AUpdateInfo shimInfo) {
    	if (shimInfo.isRequestingUpdate()) {
    	    System.out.println("***** " + shimInfo.fileName + " is requesting an update");
    	    if (shimInfo.backupCurrent()) {
    	        if (shimInfo.copyUpdate()) {
    	            System.out.println("***** " + shimInfo.fileName + " backed up successfully");
    	            return true;
    	        } else {
    	            if (shimInfo.restoreBackup()){
    	                System.out.println("***** " + shimInfo.fileName + " restored backed up successfully");
    	            } else {
    	                System.out.println("***** " + shimInfo.fileName + " is in unrecoverable state");
    	                launchAgent = false;
    	            }
    	        }
            }
    	 }
    	return false;
    }
	
    /**
     * Any Throwable from class loading, reflection or the invoked main is printed and becomes
     * false. ThreadDeath is the exception: it is rethrown so that thread termination goes ahead.
     * main receives the full split argument array, including the properties path.
     */
    private static boolean safeLaunchAgent(AUpdateInfo launcherInfo, String []args) {
        
        try {
            agentClassLoader = launcherInfo.getClassLoader();
        
            String launchClassName = launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.mainClassName");
            Class<?> agentLaunchClass = agentClassLoader.loadClass(launchClassName);
            Method m = agentLaunchClass.getMethod("main", new Class[]{String[].class});
            m.invoke(null, new Object[]{args});
            return true;
            
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }
    
    /**
     * Each path joins the canonical parent directory of the properties file with the configured
     * relative value. The shim has no OSGi file name, so null is passed.
     */
    private static AUpdateInfo getShimUpdateInfo(File basePropertyFile) throws IOException {
        String updatePath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator + launchArgs
                .getProperty("com.ca.apm.introscope.launch.shim.update");
        String backupPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator + launchArgs
                .getProperty("com.ca.apm.introscope.launch.shim.backup");
        String currentPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator + launchArgs
                .getProperty("com.ca.apm.introscope.launch.shim.current");
        String updateFileName = launchArgs.getProperty("com.ca.apm.introscope.launch.shim.updateFileName");
        String fileName = launchArgs.getProperty("com.ca.apm.introscope.launch.shim.fileName");
        return new AUpdateInfo(currentPath, updatePath, backupPath, updateFileName, fileName, null);
    }

    /**
     * Built the same way as the shim descriptor, plus osgiFileName. This descriptor also supplies
     * the class loader that safeLaunchAgent uses.
     */
    private static AUpdateInfo getAgentLauncherUpdateInfo(File basePropertyFile) throws IOException {
        String updatePath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator + launchArgs
                .getProperty("com.ca.apm.introscope.launch.agentLauncher.update");
        String backupPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator + launchArgs
                .getProperty("com.ca.apm.introscope.launch.agentLauncher.backup");
        String currentPath = basePropertyFile.getParentFile().getCanonicalPath() + File.separator + launchArgs
                .getProperty("com.ca.apm.introscope.launch.agentLauncher.current");
        String updateFileName = launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.updateFileName");
        String fileName = launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.fileName");
        String osgiFileName = launchArgs.getProperty("com.ca.apm.introscope.launch.agentLauncher.osgiFileName");
        return new AUpdateInfo(currentPath, updatePath, backupPath, updateFileName, fileName, osgiFileName);
    }
    
}
