package com.ca.apm.introscope.upgrade;

import com.ca.apm.introscope.launch.AgentClassLoader;
import com.ca.apm.introscope.launch.AgentUpdateInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Specifies the algorithm for the bootstrap Launcher.
 */
public abstract class ALauncherAlgorithm {

	/**
	 * The types of status that a update can result in.
	 * 
	 */
	public static enum UpdateStatusType {
		SUCCESSFUL, FAILED_BUT_CAN_START, FAILED_DONT_START;
	}
	
	/**
	 * The properties specific to the Launcher as well as used by the Launcher.
	 */
	private LaunchProperties fLaunchProperties = new LaunchProperties();
	
	/**
	 * The file that contains the properties specific to the Launcher as well as used by the Launcher.
	 */
	private File fLaunchPropertyFile;
	
	/**
	 * The jvm agent arguments.
	 */
	private String fAgentArgs;
	
	/**
	 * The instance of the instrumentation of the Agent used to launch the Agent.
	 */
	private Instrumentation fInstrumentation;

	/**
	 * The name of the Agent jar file that is to be launched.
	 */
	private String fAgentJarName;
	
	/**
	 * The name of the Agent that is to be launched.
	 */
	private String fAgentName;
	
	/**
	 * Represents the order in which multiple Launcher must be started.
	 */
	private int fOrder;
	
	/**
	 * The object used for logging messages.
	 */
	private Logger fLogger;
	
    /**
     * Contains all the information related to a possible Agent update.
     */
	private AgentUpdateInfo fUpdateInfo;
	
	/**
	 * Indicates whether the update marker was created (<code>true</code>).
	 */
	private boolean fUpdateMarkerCreated;
	
	
	/**
	 * The name of the new core directory that has to be deleted.
	 */
	private String fNewCoreToBeDeleted;

	
	/**
	 * Creates an instance of <code>ALauncherAlgorithm</code>.
	 * @param agentArgs agent arguments.
	 * @param inst an instance of instrumentation. 
	 * @param launchPropertyFile the file that contains the Launcher specific properties.
	 * @param logger the object used for logging messages. 
	 * @throws FileNotFoundException when Launcher property file not found.
	 * @throws IOException when any I/O related errors are encountered.
	 */
    public ALauncherAlgorithm(String agentArgs, Instrumentation inst, File launchPropertyFile, Logger logger) throws FileNotFoundException, IOException {
		fAgentArgs = agentArgs;
		fInstrumentation = inst;
		fLaunchPropertyFile = launchPropertyFile;
		fLogger = logger;
		
		fLaunchProperties.load(new FileInputStream(fLaunchPropertyFile));
		
		if (!retrieveAgentJarFromManifest()) {
			fLogger.severe("Cannot start agent due to problem encountered " +
					"during retrieval of Agent jar information.");
			throw new IOException("Problem retrieving Agent jar from Launcher" +
	    			" Manifest.");
		}
		
		// Must follow retrieveAgentJarFromManifest, because it hands the jar name, agent name and
		// order to AgentUpdateInfo.
		configureAgentUpdateInfo();
	}

	/**
	 * Starts the Launcher.
	 */
	public void start() {
		// The hook is registered before any update work so that a new core and an au.lock left by
		// this launcher are removed on any later JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				fLogger.finest("Shutting down launcher.");
				onShutdown();
			}
		});
		boolean start = false;
		// A missing property counts as enabled. Boolean.parseBoolean treats any value other than
		// "true" (in any case) as disabled.
		boolean update = Boolean.parseBoolean(fLaunchProperties.getProperty(
				"com.ca.apm.introscope.launch.agent.update.enabled", "true"));
		if (update) {
			start = onStart();
		} else {
			// With updates disabled, onStart is never called and this launcher always launches.
			start = true;
		}
		if (start) {
			if (!safeLaunchAgent()) {
				fLogger.severe("Failed to start Agent. Irreparable exception in configuration. " + new Date());
			} else {
				fLogger.info("Agent started successfully at " + new Date());
			}
		} else {
			fLogger.info("It's not this Launcher turn to start. " + new Date());
		}
		
		fUpdateInfo.cleanup();
	}

    /**
     * The instructions to be performed when the Launcher starts.
     * @return <code>true</code>, when it's this Launcher turn to start the Agent.
     */
	protected abstract boolean onStart();
	
    /**
     * The instructions to be performed when the Launcher shuts down.
     */
	protected void onShutdown() {
		// Only the launcher that created au.lock removes the rolled-back core and the marker.
		// fNewCoreToBeDeleted is set only by updateStatus during a rollback.
		if (fUpdateMarkerCreated) {
			if (fNewCoreToBeDeleted != null) {
				File newCoreFile = new File(fNewCoreToBeDeleted);
				if (newCoreFile.exists() && newCoreFile.isDirectory()) {
					FileUtils.deleteDirectory(newCoreFile);
				}
			}
			deleteUpdateMarker();
		}
		fUpdateInfo.cleanup();
	}

	/**
	 * Retrieves the file containing the Launcher specific properties.
	 * @return the <code>file</code> containing the Launcher specific properties.
	 */
	public File getLaunchPropertyFile() {
		return fLaunchPropertyFile;
	}
	
	/**
	 * Retrieves the Launcher specific properties.
	 * @return the Launcher specific properties.
	 */
	public LaunchProperties getLaunchProperties() {
		return fLaunchProperties;
	}
	
	/**
	 * Retrieves the Launcher property with the specified key.
	 * @param key the property key.
	 * @param defaultValue value to be returned if the property is not available.
	 * @return the value of the property or the defaultValue.
	 */
	public String getProperty(String key, String defaultValue) {
		return fLaunchProperties.getProperty(key, defaultValue);
	}

	/**
	 * Retrieves the update information for the Agent.
	 * @return the update information for the Agent.
	 */
	public AgentUpdateInfo getUpdateInfo() {
		return fUpdateInfo;
	}
	
	/**
	 * Retrieves the name of the Agent jar file to be launched.
	 * @return the name of the Agent jar file to be launched.
	 */
	public String getAgentJarName() {
		return fAgentJarName;
	}
	
	/**
	 * Retrieves the name of the Agent to be launched.
	 * @return the name of the Agent to be launched.
	 */
	public String getAgentName() {
		return fAgentName;
	}
	
	/**
	 * Retrieves the order in which Agent is to be launched.
	 * @return the order in which Agent is to be launched.
	 */
	public int getOrder() {
		return fOrder;
	}
	
	/**
	 * Retrieves the logger used for logging messages.
	 * @return the Logger.
	 */
	public Logger getLogger() {
		return fLogger;
	}
	
	/**
	 * Logs the specified message at the specified level.
	 * @param level a <code>Level</code> object.
	 * @param msg a message string.
	 */
	public void log(Level level, String msg) {
		fLogger.log(level, msg);
	}
	
	/**
	 * Updates the status of the upgrade: rolls back or cleans up, saves the status log,
	 * removes empty AutoProbe logs and deletes the update marker.
	 * @param statusLogger the upgrade status logger, may be <code>null</code>.
	 * @param status the upgrade status to be saved.
	 * @param rollback whether the new core has to be rolled back.
	 * @return always <code>true</code>.
	 */
	private boolean updateStatus(UpgradeStatusLogger statusLogger, boolean status, boolean rollback) {
		boolean success = true;
		
		// On rollback the new core is not deleted now. It is recorded and removed in onShutdown,
		// and only when onUnsuccessfulValidation returns true.
		if (rollback) {
			String newCore = fUpdateInfo.getNewCoreDirectory();
			if (fUpdateInfo.onUnsuccessfulValidation()) {
				fNewCoreToBeDeleted = newCore;
			}
		} else {
			fUpdateInfo.cleanup();
		}
		
		if (statusLogger != null) {
			try {
				statusLogger.save(status, fUpdateInfo.getUpgradeStatusLog());
			} catch (IOException e) {
				fLogger.warning("Failed to save update status log.");
			}
		}

    	// Delete all AutoProbe logs with no content.
    	File logDir = new File(fUpdateInfo.getLogDirectory());
    	if (logDir.exists() && logDir.isDirectory()) {
    		File[] files = logDir.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					boolean accept = false;
					// Only AutoProbe logs of zero length are removed. Logs with content are kept.
					if (KLauncherConstants.sAutoProbeLogPattern.matcher(
							pathname.getName()).matches()) {
						accept = (pathname.length() == 0);
					}
					return accept;
				}
    		});
    		
    		for (File file : files) {
    			if (!file.delete()) {
    				fLogger.warning("Failed to delete AutoProbe log: " + file);
    			}
    		}
    	}
		// This deletes au.lock only if this instance created it.
		deleteUpdateMarker();
		return success;
	}
	
	/**
	 * Initiates updating the Agent. If the update is successful, then it will update
	 * the launch properties to point to the new core. When an error is encountered
	 * after the new core was created, the agent profile is pointed back to the old
	 * config directory.
	 * @param createMarker whether an update marker should be created.
	 * @return the status of the update.
	 */
	protected UpdateStatusType update(boolean createMarker) {
		// Returned unchanged only when updateStatus reports false.
		UpdateStatusType success = UpdateStatusType.FAILED_DONT_START;
		Date startTime = new Date();
		fLogger.info("Starting agent update at " + startTime);
		if (createMarker) {
			// If au.lock already exists or cannot be created, the update is skipped but the
			// current core may still start.
			if (!createUpdateMarker()) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
				return success;
			}
		}
		
		UpgradeStatusLogger statusLogger = null;
		
		// Move and validate the installable unit.
		if (!fUpdateInfo.moveAndValidateInstallableUnit()) {
			
			fLogger.warning("Failed to move validate and installable unit.");
			
			try {
				statusLogger = new UpgradeStatusLogger(fUpdateInfo.getBackupUpgradeStatusLog());
				statusLogger.log(fUpdateInfo.getFormattedMetadata());
			} catch (Exception e) {
				fLogger.warning("Failed to create upgrade status log.");
			}
			
			if (updateStatus(statusLogger, false, false)) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
			}
			// This is a no-op when updateStatus has already removed the marker, because the
			// ownership flag is then cleared.
			deleteUpdateMarker();
			return success;
		}
		
		// Initialize the upgrade status log
		try {
			statusLogger = new UpgradeStatusLogger(fUpdateInfo.getBackupUpgradeStatusLog());
			statusLogger.log(fUpdateInfo.getFormattedMetadata());
		} catch (Exception e) {
			fLogger.warning("Failed to create upgrade status log.");
		}
		
		// No new core exists yet, so nothing needs rolling back.
		if (!fUpdateInfo.backupCurrent()) {
			fLogger.warning("Failed to backup current agent enviroment.");
			if (updateStatus(statusLogger, false, false)) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
			}
			return success;
		}
		
		// A partly created new core is rolled back and scheduled for deletion.
		if (!fUpdateInfo.createNewCore()) {
			fLogger.warning("Failed while creating new core directory.");
			if (updateStatus(statusLogger, false, true)) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
			}
			return success;
		}

		// The profile must point at the new config before validation runs. Every later failure
		// path points it back to the old config.
		updateAgentProfilePath(fUpdateInfo.getNewConfigDirectory());
		
		if (!validateAgentUpdate()) {
			fLogger.warning("New agent environment failed validation.");
			updateAgentProfilePath(fUpdateInfo.getConfigDirectory());
			if (updateStatus(statusLogger, false, true)) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
			} else {
				success = UpdateStatusType.FAILED_DONT_START;
			}
			return success;
		}

		if (!fUpdateInfo.onSuccessfulValidation()) {
			if (updateStatus(statusLogger, false, false)) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
			}
			return success;
		}
		
		// Configure and update launcher properties to point to new core directory.
		if (!updateLaunchProperties(fUpdateInfo.getRelativeNewCoreDirectory())) {
			fLogger.warning("Failed to update launch.properties. Launching old agent.");
			updateAgentProfilePath(fUpdateInfo.getConfigDirectory());
			if (updateStatus(statusLogger, false, true)) {
				success = UpdateStatusType.FAILED_BUT_CAN_START;
			}
			return success;
		}
		
		// Update the current core to point to the new core. 
		fUpdateInfo.setCurrentCoreDirectory(fUpdateInfo.getNewCoreDirectory());
		
		if (updateStatus(statusLogger, true, false)) {
			success = UpdateStatusType.SUCCESSFUL;
		}
		
		Date endTime = new Date();
		fLogger.info("Agent update successfully completed at " + endTime + ".");
		// For example, a start of 10:00:00.000 and an end of 10:00:02.500 log 2500 milliseconds.
		fLogger.info("Time taken to complete the upgrade " + (endTime.getTime() - startTime.getTime()) + " milliseconds.");
		return success;
	}
		
	/**
	 * Points the agent profile system property at the given config directory,
	 * unless the property is unset or names a directory.
	 */
	private void updateAgentProfilePath(String config) {
		String profileLocation = System.getProperty("com.dorratra.introscope.agentProfile");
		if (profileLocation == null) {
			return;
		}
		// A path that does not exist is not a directory either, so it is rewritten as well.
		File file = new File(profileLocation);
		if (!file.isDirectory()) {
			String profile = file.getName();
			// For example, "/a/core/config/x.profile" with config "/b/config" becomes
			// "/b/config/x.profile". Only the file name is kept.
			String newProfileLocation = config + File.separator + profile;
			System.setProperty("com.dorratra.introscope.agentProfile", newProfileLocation);
		}
	}
	
	/**
	 * @param newCore the new core directory relative to the Agent directory that needs to be set in the launch
	 *            properties.
	 * @return <code>true</code> when the new core was successfully set. <br>
	 *         <code>false</code> when it failed to set the new core.
	 */
	private boolean updateLaunchProperties(String newCore) {

		boolean success = false;

		// The old value is kept so the in-memory properties can be restored when the write fails.
		String oldCore = fLaunchProperties.getProperty("com.ca.apm.introscope.launch.agent.core");
		fLaunchProperties.put("com.ca.apm.introscope.launch.agent.core", newCore);
		
		try {
			String filename = fLaunchPropertyFile.getCanonicalPath();
			fLaunchProperties.store(new FileOutputStream(filename));
			success = true;
		} catch (IOException e) {
			fLogger.fine("Failed to upgrade launch properties. " + e.getMessage());
			
			// Restore back to the old launch properties if failed.
			fLaunchProperties.put("com.ca.apm.introscope.launch.agent.core", oldCore);
		}

		return success;
	}

	/**
	 * Creates the <code>AgentUpdateInfo</code> object
	 * from the Launcher specific property file.
	 * 
	 * @throws IOException
	 */
	private void configureAgentUpdateInfo() throws IOException {
		fLogger.finest("Starting agent update info configuration.");
		// Every relative path below is resolved against the directory holding the launch property
		// file.
		String currentPath = fLaunchPropertyFile.getParentFile().getCanonicalPath();
		
		String logPath = getFilePath(currentPath, fLaunchProperties
				.getProperty(
					"com.ca.apm.introscope.launch.agent.log",
					"logs"));
		
		String corePath = getFilePath(currentPath, fLaunchProperties
				.getProperty(
					"com.ca.apm.introscope.launch.agent.core",
					"core"));
		
		String updatePath = getFilePath(currentPath, fLaunchProperties
				.getProperty(
					"com.ca.apm.introscope.launch.agent.update",
					"update"));
		
		String backupPath = getFilePath(currentPath, fLaunchProperties
				.getProperty(
						"com.ca.apm.introscope.launch.agent.backup",
						"backup"));
		
		String statusLog = getFilePath(currentPath, fLaunchProperties
				.getProperty(
					"com.ca.apm.introscope.launch.agent.logfile",
					KLauncherConstants.kDefaultUpgradeStatusLogPath));
		
		boolean profileMerge = Boolean.parseBoolean(fLaunchProperties.getProperty(
						"com.ca.apm.introscope.launch.agent.merge.profile.enabled",
						"true"));
		
		boolean pblMerge = Boolean.parseBoolean(fLaunchProperties.getProperty(
						"com.ca.apm.introscope.launch.agent.merge.pbl.enabled",
						"true"));
		
		boolean pbdMerge = Boolean.parseBoolean(fLaunchProperties.getProperty(
						"com.ca.apm.introscope.launch.agent.merge.pbd.enabled",
						"true"));
		
		fUpdateInfo = new AgentUpdateInfo(currentPath, logPath, corePath, updatePath,
				backupPath, statusLog, fAgentJarName, fAgentName, fOrder, 
				profileMerge, pblMerge, pbdMerge);
		
		fLogger.finest("Ending agent update info configuration.");
	}

	/**
	 * Absolute paths are returned as given, without canonicalizing. Relative ones are
	 * canonicalized against relativeDir, so "/opt/agent" with "../logs" gives "/opt/logs".
	 */
	private String getFilePath(String relativeDir, String filePath) throws IOException {
		String canonicalPath = filePath;
		File file = new File(filePath);
		if (!file.isAbsolute()) {
			file = new File(relativeDir, filePath);
			canonicalPath = file.getCanonicalPath();
		}
		return canonicalPath;
	}

	/**
	 * The premain class is loaded through the update class loader, and its static validate method
	 * is called with six arguments. A return value that is not a Boolean, or any Throwable other
	 * than ThreadDeath, counts as failed validation. ThreadDeath is rethrown so the thread still
	 * stops.
	 */
	private boolean validateAgentUpdate() {
		fLogger.finest("Starting validation of agent.");
		boolean success = false;
		URLClassLoader agentClassLoader = null;
		try {
			agentClassLoader = fUpdateInfo.getClassLoader();
			String premainClassName = fLaunchProperties.getProperty("com.ca.apm.introscope.launch.agent.premainClass", "com.dorratra.introscope.api.instrument.JavaAgent");
			Class<?> premainClass = agentClassLoader.loadClass(premainClassName);
			
			Class<?>[] argType = { String.class, Instrumentation.class, String.class, String.class, String.class, String.class};
			fLogger.finest(premainClass.getCanonicalName() + " loaded by " + premainClass.getClassLoader());
			Method m = premainClass.getMethod("validate", argType);
			Object retObj = m.invoke(null, fAgentArgs, fInstrumentation, fUpdateInfo.getStagingConfigDirectory(), fUpdateInfo.getNewConfigDirectory(),
			        fUpdateInfo.getMergeRulesFile(), fUpdateInfo.getBackupUpgradeStatusLog());
			
			if (retObj instanceof Boolean) {
				success = ((Boolean) retObj).booleanValue();
			}
		} catch (ThreadDeath td) {
			fLogger.finest("Validation of agent failed because " + td.getMessage());
			throw td;
		} catch (Throwable t) {
			fLogger.finest("Validation of agent failed because " + t.getMessage());
		} finally {
			// Only an AgentClassLoader is closed, which releases the new core's jars after
			// validation.
			if ((agentClassLoader != null) && (agentClassLoader instanceof AgentClassLoader)) {
				((AgentClassLoader) agentClassLoader).close();
				agentClassLoader = null;
			}
			agentClassLoader = null;
		}
		fLogger.finest("Ending validation of agent. Validation status: " + success);
		return success;
	}

    /**
     * Points the agent profile at the current config directory and <br>
     * starts the Agent.
     * @return <code>true</code> Agent is successfully started.
     */
	private boolean safeLaunchAgent() {
		fLogger.finest("Starting agent launch.");
		boolean success = false;
		try {
			updateAgentProfilePath(fUpdateInfo.getCurrentConfigDirectory());
			String premainClassName = fLaunchProperties.getProperty("com.ca.apm.introscope.launch.agent.premainClass", "com.dorratra.introscope.api.instrument.JavaAgent");
			// Unlike validation, this resolves the class through this class's own loader, not the
			// update class loader.
			Class<?> premainClass = Class.forName(premainClassName);
			
			Class<?>[] argType = { String.class, Instrumentation.class };
			Method m = premainClass.getMethod("premain", argType);
			m.invoke(null, fAgentArgs, fInstrumentation);
			
			success = true;
			
			// This is set only after premain has returned without throwing.
			System.setProperty("com.ca.apm.introscope.launch.agent.started", "true");
			fLogger.info("Agent launched successfully from " + fUpdateInfo.getCurrentCoreDirectory());
		} catch (ThreadDeath td) {
			fLogger.severe("Failed to launch agent due to " + td.getMessage());
		} catch (Throwable t) {
			fLogger.severe("Failed to launch agent due to " + t.getMessage());
			t.printStackTrace();
		}
		fLogger.finest("Ending agent launch.");
		return success;
	}
	
	/**
	 * Retrieves the name of the Agent jar and the name of the Agent present in
	 * the first matching entry in the Boot-Class-Path from the manifest file of this Launcher.
	 * @throws MalformedURLException when any error is encountered while creation of <code>URL</code>.
	 * @throws IOException when any I/O related errors are encountered.
	 * @return <code>true</code> when it was able to get the information of Agent jar name.
	 */
    private boolean retrieveAgentJarFromManifest() throws MalformedURLException, IOException {
    	boolean success = false;
    	
    	String fileName = getManifestUrl();
    	
    	if (fileName == null) {
    		return success;
    	}
    	
		Manifest manifest = new Manifest(new URL(fileName).openStream());
		Attributes attribs = manifest.getMainAttributes();
		String attribute = attribs.getValue("Boot-Class-Path");
		fLogger.finest("Boot class path: " + attribute);

		// Split the boot class path into array as the class paths could be space delimited.
		String[] values = attribute.split("\\s+");
		for (String value : values) {

			Matcher matcher = KLauncherConstants.sPattern.matcher(value.trim());
			// groupCount() counts the capturing groups in the pattern, not what matched. group(0)
			// is the whole entry. Only the first matching entry is used.
			if (matcher.matches() && (matcher.groupCount() == 3)) {
				fAgentJarName = matcher.group(0);
				fAgentName = matcher.group(1).toLowerCase();
				String order = matcher.group(2);
				// When the order is absent or not a number, fOrder stays 0.
				if (order != null) {
					try {
						fOrder = Integer.parseInt(order);
					} catch (NumberFormatException nfe) {
					}
				}
				success = true;
				break;
			}
		}

		return success;
    }
    
    private String getManifestUrl() {
        String manifestUrlString = null;
        Class<?> clazz = ALauncherAlgorithm.class;
        // For example, "/com/ca/apm/introscope/upgrade/ALauncherAlgorithm.class".
        String classFileName = "/" + clazz.getName().replace('.', '/') + ".class";
        URL url = clazz.getResource(classFileName);
        String urlString = url.toString();
        // A manifest URL exists only when this class is loaded from a jar.
        // "jar:file:/x/A.jar!/com/..." becomes "jar:file:/x/A.jar!/META-INF/MANIFEST.MF".
        // Otherwise null is returned and the constructor throws IOException.
        if(urlString.startsWith("jar:")) {
            int marker = urlString.indexOf('!');
            if(marker != -1) {
                manifestUrlString = urlString.substring(0, marker + 1) + "/META-INF/MANIFEST.MF";
            }
        }
        return manifestUrlString;
    }
    
    /**
     * Polls au.lock every 100 ms with no time limit. If another launcher held the lock, the
     * properties and update info are reloaded, since that launcher may have switched the core.
     */
    protected boolean waitForOngoingUpdate() {
    	boolean start = true;
    	boolean exists = false;
    	File file = new File(fUpdateInfo.getAgentDirectory() + File.separator + "au.lock");
    	while (file.exists()) {
    		exists = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
    	}
    	
    	if (exists) {
    		try {
    			fUpdateInfo.cleanup();
    			// The properties are cleared first so that keys removed from the file by the other
    			// launcher do not linger.
    			fLaunchProperties.clear();
    			fLaunchProperties.load(new FileInputStream(fLaunchPropertyFile));
    			configureAgentUpdateInfo();
    		} catch (Exception e) {
    			start = false;
    			fLogger.severe("Failed to read launch properties after a new update by " +
						"another launcher! " + e.getMessage());
    		}
    		
    	}
    	return start;
    }
    
    private boolean createUpdateMarker() {
    	boolean success = false;
    	File file = new File(fUpdateInfo.getAgentDirectory() + File.separator + 
    			"au.lock");
    	// createNewFile is atomic: it returns false if another launcher created the file after the
    	// exists check. fUpdateMarkerCreated records that this instance owns the marker.
    	if (!file.exists()) {
    		try {
    			if (file.createNewFile()) {
    				success = true;
    				fUpdateMarkerCreated = true;
    			}
    		} catch (IOException e) {
    			fLogger.warning("Failed to create update marker.");
    		}
    	}
    	return success;
    }
    
    private boolean deleteUpdateMarker() {
    	boolean success = false;
    	File file = new File(fUpdateInfo.getAgentDirectory() + File.separator + 
    			"au.lock");
    	// A marker owned by another launcher is never deleted here.
    	if (fUpdateMarkerCreated && file.exists()) {
    		if (file.delete()) {
    			success = true;
    			fUpdateMarkerCreated = false;
    		}
    	}
    	return success;
    }
}
