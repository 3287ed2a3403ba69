package com.ca.apm.introscope.launch;

import com.ca.apm.introscope.upgrade.FileUtils;
import com.ca.apm.introscope.upgrade.InstallableUnit;
import com.ca.apm.introscope.upgrade.KLauncherConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * @see CustomAgentLauncher
 */
public class AgentUpdateInfo {
	/**
	 * The agent directory.
	 */
	private final String fAgentDir;
	/**
	 * The log directory.
	 */
	private final String fLogDir;
	/**
	 * The core directory.
	 */
	private final String fCoreDir;
	/**
	 * The config directory inside the core directory.
	 */
	private final String fConfigDir;
	/**
	 * The ext directory inside the core directory.
	 */
	private final String fExtDir;
	/**
	 * The current core directory.
	 */
	private String fCurrentCoreDir;
	/**
	 * The config directory inside the current core directory.
	 */
	private String fCurrentConfigDir;
	/**
	 * The directory where the agent looks for the upgrade.zip.
	 */
	private final String fUpdateDir;
	/**
	 * The backup directory.
	 */
	private final String fBackupDir;
	/**
	 * The name of the agent jar file.
	 */
	private final String fAgentFileName;
	/**
	 * The name prefix of the agent jar file.
	 */
	private final String fAgentName;
	/**
	 * The instrumentation order of the agent.
	 */
	private final int	fAgentOrder;
	/**
	 * The current backup directory
	 */
	private String fCurrentBackupDir;
	/**
	 * whether the agent jar has been backed up
	 */
	private boolean fBackedUp;
	/**
	 * whether the agent jar in the agent directory is to be replaced by the new one
	 */
	private boolean fOverrideAgentJarWithNew;
	/**
	 * The staging directory inside the backup directory, or null if none has been created yet. <br>
	 * The upgrade.zip is moved and extracted here.
	 */
	private String fStagingDir;
	/**
	 * The config directory of the extracted upgrade, or null if none have been created yet. <br>
	 */
	private String fStagingConfigDir;	
	/**
	 * The new (upgraded) core directory, or null if none have been created yet.
	 */
	private String fNewCoreDir;
	/**
	 * The relative path of the new core directory
	 */
	private String fRelativeNewCoreDir;
	/**
	 * The new (upgraded) config directory, or null if none have been created yet.
	 */
	private String fNewConfigDir;
	/**
	 * The new (update) extensions directory, or null if none have been created. <br>
	 */
	private String fNewExtDir;
	/**
	 * An InstallableUnit initialized after an upgrade is moved to staging. <br>
	 * Will be null if no upgrade request has been made.
	 */
	private InstallableUnit fInstallableUnit;
	/**
	 * @see KLauncherConstants#sFormatter
	 */
	private String fFormattedDate;
	private boolean fProfileMerge;
	private boolean fPblMerge;
	private boolean fPbdMerge;
	/**
	 * no URLs here; just file names;
	 * used when copying new Agent.jar
	 */
	private Set<String> fNewFiles;
	/**
	 * rules xml for config dir files
	 */
	private String fMergeRulesFile;
	/**
	 * location of log file
	 */
	private String fUpgradeStatusLog;
	/**
	 * location of log file inside backup dir
	 */
	private String fBackupUpgradeStatusLog;

	/** a logger instance */
	private Logger fLogger;
	/**
	 * Constructor
	 * @param agentDir the agent directory
	 * @param logDir the log directory
	 * @param coreDir the core directory
	 * @param updateDir the update directory
	 * @param backupDir the backup directory
	 * @param statusLog the fUpgradeStatusLog file
	 * @param agentFileName the name of the agent jar file
	 */
	public AgentUpdateInfo(String agentDir, String logDir, String coreDir, String updateDir, String backupDir, String statusLog, String agentFileName, String agentName, int agentOrder, boolean profileMerge, boolean pblMerge, boolean pbdMerge) {
		fAgentDir = agentDir;
		fLogDir = logDir;
		fCoreDir = coreDir;
		fConfigDir = fCoreDir + File.separator + "config";
		fExtDir = fCoreDir + File.separator + "ext";
		
		// The current core and config start as the original ones until setCurrentCoreDirectory
		// changes them.
		fCurrentCoreDir = fCoreDir;
		fCurrentConfigDir = fConfigDir;
		
		fUpdateDir = updateDir;
		fBackupDir = backupDir;
		fUpgradeStatusLog = statusLog;
		fAgentFileName = agentFileName;
		fAgentName = agentName;
		fAgentOrder = agentOrder;
		fProfileMerge = profileMerge;
		fPblMerge = pblMerge;
		fPbdMerge = pbdMerge;
		fNewFiles = new HashSet<String>();
		
        // It logs under CustomAgentLauncher's name, so records go to that logger's handlers.
        fLogger = Logger.getLogger(CustomAgentLauncher.class.getName());
	}
	/**
	 * clears memory, etc.
	 */
	public void cleanup(){
		// delete the upgrade directory in staging
		deleteNewUpgrade();
	}
	/**
	 * Retrieves whether or not an upgrade was requested
	 * @return true if the update dir contains the upgrade.zip
	 */
	public boolean isRequestingUpdate(){
		boolean update = false;
			
		// Only existence is checked; the zip is not opened or validated here.
		File file = new File(fUpdateDir + File.separator + "upgrade.zip");
		
		if(file.exists()){
			update = true;
		}
		
		return update;
	}
	/**
	 * Moves to staging and performs early validation.
     * Construct a new InstallableUnit.
     * Perform early validations.
	 * @return true if the upgrade.zip exists in the update dir and is valid, false otherwise
	 */
	public boolean moveAndValidateInstallableUnit(){
		boolean success = false;
			
		String srcPath = fUpdateDir + File.separator + "upgrade.zip";			
		File srcFile = new File(srcPath);
		
		if(!srcFile.exists()) return success;
		
		// The staging directory is created once per instance and reused by later calls. mkdir
		// creates one level only, so fBackupDir must already exist.
		if ( fStagingDir == null ) {
			Date currentDate = new Date();
			fFormattedDate = KLauncherConstants.sFormatter.format(currentDate);
			fStagingDir = fBackupDir + File.separator + "bak" + fFormattedDate;
			File backupDir = new File(fStagingDir);
			if ( !backupDir.exists() ) {
				if (!backupDir.mkdir() ) return success;
			}
		}
		
		String destPath = fStagingDir + File.separator + "upgrade.zip";
		try {
			// The zip is moved, not copied, so isRequestingUpdate returns false afterwards.
			// fInstallableUnit is set before validate, so it exists even when validation fails.
			FileUtils.moveFile(srcFile, new File(destPath));
			fInstallableUnit = new InstallableUnit();
			success = fInstallableUnit.validate(destPath);
			fBackupUpgradeStatusLog = fStagingDir + File.separator + "AgentUpgradeStatus.log";
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return success;
	}
	/**
	 * Backs up the agent jar into the backup directory inside the core directory.
	 * @return true on success, false otherwise
	 */
	public boolean backupCurrent(){
		boolean update = false;
		
		String srcAgentPath = fAgentDir + File.separator + fAgentFileName;
		  
		// The core "bak" directory is cleared only on the first call per instance. Later calls
		// keep what the first one stored.
		if(fCurrentBackupDir == null){
			fCurrentBackupDir = fCoreDir + File.separator + "bak";
			
			File coreBakDir = new File(fCurrentBackupDir);
			if(!coreBakDir.exists()){
				if(!coreBakDir.mkdir()){
					return update;
				}
			}
			// clear the directory
			clearDirectory(coreBakDir);
		}
		
		// only backup the agent jar if the upgrade.zip has an agent jar...
		if ( fInstallableUnit != null && !fInstallableUnit.hasAgentJars() ) {
			update = true;//this was able to store
			return update;
		}
		
			
		File file = new File(srcAgentPath);
		
		// A missing agent jar is reported as success, with fBackedUp still false.
		if(!file.exists()) {
			update = true;//this was able to store
			return update;
		}
		
		try {
			String destAgentPath = fCurrentBackupDir + File.separator + fAgentFileName;
			FileUtils.replaceFile(file, new File(destAgentPath));
			update = true;
			// fBackedUp is set only after a real copy. restoreBackup acts only when it is true.
			fBackedUp = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return update;
	}
	
	/**
	 * Deletes the new upgrade and the new core if a backup was made
	 * 
	 * @return always true
	 */
	public boolean restoreBackup(){
		
		boolean success = true;
		
		// Nothing is deleted unless a jar was backed up. The combined result is only logged; the
		// caller always gets true.
		if ( fBackedUp ) {
		
			boolean delSuccess;
			
			fNewFiles.clear();
			
			delSuccess = deleteNewCore();
			
			success = success && delSuccess;
			
			delSuccess = deleteNewUpgrade();
			
			success = success && delSuccess;
		}
		
		fLogger.info("Was restoring backup successful? " + success );
				
		return true;
	}

	/**
	 * Makes agent jar switch etc
	 * 
	 * @return true on success, false otherwise
	 */
	public boolean onSuccessfulValidation(){
		
		boolean success = true;
		
		// Without a new core there is nothing to switch, and this reports success.
		if ( fNewCoreDir == null ) return success;
			
		if ( fOverrideAgentJarWithNew ) {
			
			String srcAgentJar = fNewCoreDir + File.separator + fAgentFileName;
	
			File srcFile = new File(srcAgentJar);
			// A missing source jar leaves success true and the agent directory untouched.
			if(srcFile.exists()){
				File destFile = new File(fAgentDir + File.separator + fAgentFileName);
				try {
					FileUtils.replaceFile(srcFile, destFile);
					success = FileUtils.validateFile(destFile);
				} catch (IOException e) {
					success = false;
					fLogger.warning("Failed to move Agent Jar " + e.getMessage() );
				}
			}
		}
		
		// Clearing fBackedUp makes a later restoreBackup a no-op.
		fNewFiles.clear();
		fBackedUp = false;
		
		// try to delete the upgrade directory. Forget about the result for now
		boolean delSuccess = deleteNewUpgrade();
		fLogger.finest("Was Successful in deleting " + fStagingDir + File.separator + "upgrade" +"? " + delSuccess );
		
		return success;
	}

	/**
	 * The delete is necessary
	 * 
	 * @return true if the new core directory could be deleted, false otherwise
	 */
	public boolean onUnsuccessfulValidation(){
		boolean success = true; //core directory may be empty

		//if there was the new core created,but validation failed, need to remove
		//the upgrade directory and the new core directory
		if ( fNewCoreDir == null ) return success;
		
		fNewFiles.clear();
		fBackedUp = false;
		
		// try to delete both the upgrade directory and the new core directory. Forget about the result for now
		boolean delSuccess = deleteNewUpgrade();
		fLogger.finest("Was Successful in deleting " + fStagingDir + File.separator + "upgrade" +"? " + delSuccess );
		
		// Captured first, because deleteNewCore nulls fNewCoreDir when the directory existed.
		String newCore = fNewCoreDir;
		success = deleteNewCore();
		fLogger.finest("Was Successful in deleting " + newCore + "? " + success );
		
		return success;
	}
	
	/**
	 * Construct the new core directory from the current core and the upgrade
	 * @return true if could be created, false otherwise
	 */
	public boolean createNewCore(){
		boolean success = false;
		
		try {
			
			// createNewCore needs a prior moveAndValidateInstallableUnit. A new core can be built
			// only once; deleteNewCore must clear fNewCoreDir before another attempt.
			if ( fInstallableUnit == null || fStagingDir == null || fNewCoreDir != null ) return success;
					
			String src = fStagingDir + File.separator + "upgrade.zip";
			
			// The returned names are compared against file names of .profile files in the current
			// config.
			Set<String> updateProfiles = fInstallableUnit.unzip(src, fStagingDir);
			
			// fStagingDir and fFormattedDate are set together in moveAndValidateInstallableUnit,
			// and the guard above requires fStagingDir. So this refreshes the timestamp, and the
			// core name can differ from the staging "bak" name.
			if ( fFormattedDate != null ) {
				Date currentDate = new Date();
				fFormattedDate = KLauncherConstants.sFormatter.format(currentDate);
			}
			
			fRelativeNewCoreDir = "core" + fFormattedDate;
			fNewCoreDir = fAgentDir +  File.separator + fRelativeNewCoreDir;
			fNewConfigDir = fNewCoreDir + File.separator + "config";
			fNewExtDir = fNewCoreDir + File.separator + "ext";
			
			File newCoreDir = new File(fNewCoreDir);
			if ( !newCoreDir.exists() ) {
				if (!newCoreDir.mkdir() ) return success;
			}

			String upgradeDir = fStagingDir + File.separator + "upgrade";
			String upgradeCoreDir = upgradeDir + File.separator + "core";
			fStagingConfigDir = upgradeCoreDir + File.separator + "config";
			
			// The upgrade's rules file is moved into the new core with the other files (below).
			fMergeRulesFile = fNewCoreDir + File.separator + "merge-rules.xml";
			
			//get names of all custom profiles
			final Set<String> customerProfiles = new HashSet<String>();
			
			// The filter is called with the parent directory, so every entry inside a directory
			// named bak or orig (any case) is rejected. Those directories are still created in the
			// new core, but empty. As a side effect it also records the name of each .profile file
			// found under any directory named config, at any depth.
			copyDirectoryRecursively(new File(fCoreDir), newCoreDir, new FilenameFilter(){
				public boolean accept(File dir, String name) {
					boolean retValue = true;
					if ( dir.getName().equalsIgnoreCase("bak") || 
							dir.getName().equalsIgnoreCase("orig")) {
						retValue = false;
					} else {
						if ( dir.getName().equalsIgnoreCase("config") ) {
							String ext = getFileExtension(name);
							if ( "profile".equalsIgnoreCase(ext)) {
								customerProfiles.add(name);
							}
						}
					}
					return retValue;
				}
			});
			
			// This must run after the copy above, because the filter fills customerProfiles only
			// while listing. It must also run before the move below, so the profiles it adds to
			// the upgrade config directory are moved or merged with the rest.
			createExtraProfilesIfNeeded(updateProfiles, customerProfiles, new File(upgradeCoreDir + File.separator + "config"));
			
			// Upgrade files are moved over the copies of the current core. A profile, pbl or pbd
			// file whose merge flag is on and whose target already exists stays behind in
			// fStagingConfigDir for a later merge.
			moveFilesFromUpgradeRecursively(new File(upgradeCoreDir), newCoreDir);
			
			// Only the top-level files of the upgrade directory are taken here. Subdirectories
			// other than core were handled above or are ignored.
			copyFromUpgradeDirectory(new File(upgradeDir), new File(fAgentDir), newCoreDir);
			
			success = true;
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return success;
	}


	/**
	 * deletes NewCore
	 * @return true on success, false otherwise
	 */
	private boolean deleteNewCore(){
		boolean success = true;

		if ( fNewCoreDir == null ) return success;
		
		File newCoreDir = new File(fNewCoreDir);
		if (newCoreDir.exists()) {
			success = FileUtils.deleteDirectory(newCoreDir);
			// The fields are reset only when the directory existed. Otherwise fNewCoreDir stays
			// set and createNewCore keeps refusing.
			fNewCoreDir = null;
			fRelativeNewCoreDir = null;
		}

		return success;
	}
	
	/**
	 * deletes upgrade from the staging dir
	 * @return true on success, false otherwise
	 */
	private boolean deleteNewUpgrade(){
		boolean success = true;

		// Only the extracted "upgrade" subdirectory is removed; the staging directory and
		// upgrade.zip remain.
		if ( fStagingDir == null ) return success;
		
		String upgradeDirPath = fStagingDir + File.separator + "upgrade";
		
		File upgradeDir = new File(upgradeDirPath);
		if (upgradeDir.exists()) {
			success = FileUtils.deleteDirectory(upgradeDir);
		}

		return success;
	}
	
	/**
	 * Retrieves an Agent ClassLoader for the agent jar in the new core directory
	 * @return a new AgentClassLoader
	 * @throws MalformedURLException
	 */
	public URLClassLoader getClassLoader() throws MalformedURLException{
		// This is meaningful only after createNewCore has set fNewCoreDir. The path is appended to
		// "file:", not encoded.
		String url = "file:" + fNewCoreDir + File.separator + fAgentFileName;
				
		fLogger.info("Agent class loader url: " + url);
		AgentClassLoader classLoader = new AgentClassLoader(new URL[] {new URL(url)}, ClassLoader.getSystemClassLoader()) {
			// The new jar's classes come first: the launcher's Boot-Class-Path puts the agent jar on
			// the boot class path, and validating through its JavaAgent would leave its one agent in
			// validation mode, so that the premain that follows starts nothing.
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					try {
						return c != null ? c : findClass(name);
					} catch (ClassNotFoundException e) {
						return super.loadClass(name, resolve);
					}
				}
			}
		};
		
		return classLoader;
	}
	
	/**
	 * Retrieves the fAgentDir value
	 * @return the directory where the custom agent was unzipped/installed
	 */
	public String getAgentDirectory(){
		return fAgentDir;
	}
	/**
	 * Retrieves the fLogDir value
	 * @return the log directory
	 */
	public String getLogDirectory(){
		return fLogDir;
	}
	/**
	 * Retrieves the fCoreDir value
	 * @return the core directory
	 */
	public String getCoreDirectory(){
		return fCoreDir;
	}
	/**
	 * Retrieves the fConfigDir value
	 * @return the config directory
	 */
	public String getConfigDirectory(){
		return fConfigDir;
	}
	/**
	 * Retrieves the fExtDir value
	 * @return the extension directory
	 */
	public String getExtDirectory(){
		return fExtDir;
	}
	/**
	 * Retrieves the fCurrentCoreDir value
	 * @return the current core directory
	 */
	public String getCurrentCoreDirectory(){
		return fCurrentCoreDir;
	}
	/**
	 * updates fCurrentCoreDir and fCurrentConfigDir values
	 * @param currentCoreDir the new current core directory
	 */
	public void setCurrentCoreDirectory(String currentCoreDir){
		fCurrentCoreDir = currentCoreDir;
		// The config path is always derived from the core path and kept in step.
		fCurrentConfigDir = fCurrentCoreDir + File.separator + "config";
	}
	
	/**
	 * Retrieves the fCurrentConfigDir value
	 * @return the current config directory
	 */
	public String getCurrentConfigDirectory(){
		return fCurrentConfigDir;
	}
	/**
	 * fNewCoreDir value
	 * @return the new (upgraded) core directory
	 */
	public String getNewCoreDirectory(){
		return fNewCoreDir;
	}
	/**
	 * relative fNewCoreDir value
	 * @return the relative new (upgraded) core directory
	 */
	public String getRelativeNewCoreDirectory(){
		return fRelativeNewCoreDir;
	}
	/**
	 * fNewConfigDir value
	 * @return the new (upgraded) config directory
	 */
	public String getNewConfigDirectory(){
		return fNewConfigDir;
	}
	/**
	 * fNewExtDir value
	 * @return the new (upgraded) ext directory
	 */
	public String getNewExtDirectory(){
		return fNewExtDir;
	}
	/**
	 * config directory inside staging
	 * @return upgrade config directory
	 */
	public String getStagingConfigDirectory(){
		return fStagingConfigDir;
	}
	/**
	 * Retrieves the fUpdateDir value
	 * @return the update directory
	 */
	public String getUpdateDirectory(){
		return fUpdateDir;
	}

	public String getUpgradeStatusLog(){
		return fUpgradeStatusLog;
	}
	
	public String getBackupUpgradeStatusLog(){
		return fBackupUpgradeStatusLog;
	}
	
	/**
	 * @return the formatted metadata of the installable unit, or an empty string if there is none
	 */
	public String getFormattedMetadata() {
		// Empty when no upgrade has been moved to staging.
		String formattedData = "";
		
		if ( fInstallableUnit != null ) {
			formattedData = fInstallableUnit.getFormattedMetadata();
		}
		
		return formattedData;
	}
	
	public String getBackupDirectory(){
		return fBackupDir;
	}

	/**
	 * @return the fAgentFileName
	 */
	public String getAgentFileName() {
		return fAgentFileName;
	}
	
	public String getMergeRulesFile(){
		return fMergeRulesFile;
	}
	
	/**
	 * @param upgradeDir
	 * @param agentDir
	 * @param newCoreDir
	 * @throws IOException 
	 */
	private void copyFromUpgradeDirectory(File upgradeDir, File agentDir, File newCoreDir) throws IOException  {
		
		// The IOException propagates to createNewCore, which returns false and leaves the new core
		// directory on disk.
		if (!upgradeDir.exists() || !agentDir.exists() || !newCoreDir.exists()) throw new IOException("Missing directories!");
		
		// fNewFiles holds bare names. With fAgentOrder 2 and fAgentName "Agent", an upgrade
		// Agent.jar is copied twice, as Agent.jar and Agent2.jar, and only "Agent2.jar" is listed.
		// au.inf is copied into the core but never listed.
		fNewFiles.clear();

		File[] files = upgradeDir.listFiles();
		for (File file : files) {
			if(!file.isDirectory()){
				String filename = file.getName();
				File coreFile = new File(newCoreDir, filename);
				FileUtils.copyFile(file, coreFile);
				
				// if Agent.jar and fAgentName is Agent, let's name the file properly
				// as we've named the agent jar run-time
				if( filename.equalsIgnoreCase("Agent.jar") && "Agent".equalsIgnoreCase(fAgentName) ){
					fOverrideAgentJarWithNew = true;
					
					if(fAgentOrder != 0){
						filename = "Agent" + fAgentOrder + ".jar";
						File agentCoreFile = new File(newCoreDir, filename);
						FileUtils.copyFile(file, agentCoreFile);
					}
					fNewFiles.add(filename);
				}
				else if( filename.equalsIgnoreCase("AgentNoRedef.jar") && "AgentNoRedef".equalsIgnoreCase(fAgentName) ){
					fOverrideAgentJarWithNew = true;
					
					if(fAgentOrder != 0){
						filename = "AgentNoRedef" + fAgentOrder + ".jar";
						File agentCoreFile = new File(newCoreDir, filename);
						FileUtils.copyFile(file, agentCoreFile);
					}
					fNewFiles.add(filename);
				} else if ( !filename.equalsIgnoreCase("au.inf")){
					fNewFiles.add(filename);
				}				
			}
		}
		
		// If the upgrade brought no matching agent jar, the current agent jar is carried into the
		// new core. The fallback fAgentName + ".jar" is stored under fAgentFileName and marked for
		// override, so onSuccessfulValidation then writes it back under fAgentFileName.
		if(!fOverrideAgentJarWithNew){
			// check to see whether there's Agent.jar in the agent directory and copy it over
			File agentFile = new File(agentDir, fAgentFileName);
			File destFile = new File(newCoreDir, fAgentFileName);
			if(agentFile.exists()){
				FileUtils.copyFile(agentFile, destFile);
			}
			else{
				agentFile = new File(agentDir, fAgentName + ".jar");
				if(agentFile.exists()){
					FileUtils.copyFile(agentFile, destFile);
					fOverrideAgentJarWithNew = true;
					fNewFiles.add(fAgentFileName);
				}
			}
		}
	}
	
	/**
	 * @param upgradeDir
	 * @param agentDir
	 * @param newCoreDir
	 * @throws IOException 
	 */
	private void copyFromUpgradeDirectoryOld(File upgradeDir, File agentDir, File newCoreDir) throws IOException  {
		
		if (!upgradeDir.exists() || !agentDir.exists() || !newCoreDir.exists()) throw new IOException("Missing directories!");
		
		//create original dir to store original
		

		File newCoreOrgDir = new File(newCoreDir, "orig");
		if ( !newCoreOrgDir.exists() ) {
			if ( !newCoreOrgDir.mkdir() ) {
				throw new IOException("Failed to create directory " + newCoreOrgDir.getName());
			}
		}
		
		fNewFiles.clear();

		File[] files = upgradeDir.listFiles();
		for (File file : files) {
			if(!file.isDirectory()){
				String filename = file.getName();
				File coreFile = new File(newCoreOrgDir, filename);
				FileUtils.copyFile(file, coreFile);
				
				// if Agent.jar and fAgentName is Agent, let's name the file properly
				// as we've named the agent jar run-time
				if( filename.equalsIgnoreCase("Agent.jar") && "Agent".equalsIgnoreCase(fAgentName) ){
					fOverrideAgentJarWithNew = true;
					
					if(fAgentOrder != 0){
						filename = "Agent" + fAgentOrder + "jar";
					}
				}else if( filename.equalsIgnoreCase("AgentNoRedef.jar") && "AgentNoRedef".equalsIgnoreCase(fAgentName) ){
					
					if(fAgentOrder != 0){
						filename = "AgentNoRedef" + fAgentOrder + "jar";
					}
				}else if ( filename.equalsIgnoreCase("au.inf")){
					filename = null;//take out from the list
				}
				
				if ( filename != null ) {//not null only for agent files who needs copies
				
					File agentFile = new File(agentDir, filename);
					if(agentFile.exists()){
						// back agent file up 
						String destPath = fCurrentBackupDir + File.separator + filename;
						FileUtils.copyFile(agentFile, new File(destPath));//relies on creating a 'current backup dir' from 1st entry
						
						// delete original
						if ( !agentFile.delete() ) {
							
							fLogger.severe("!!! Failed to delete " + agentFile );
							
						}

					}
					
					agentFile = null;
					fNewFiles.add(filename);
					//if we made copies for these,they are still to be moved to bin
					agentFile = new File(agentDir, filename);
					FileUtils.copyFile(file, agentFile);

				}
				
			}
		}
	}
	
	/**
	 * @param srcDir
	 * @param destDir
	 * @param filter
	 * @throws IOException
	 */
	private void copyDirectoryRecursively(File srcDir, File destDir, FilenameFilter filter) throws IOException {
		// A source file whose target is a directory is copied into it under its own name. Target
		// directories are created even when the filter leaves them empty.
		if ( srcDir.isDirectory() ) {
			if ( !destDir.exists() ) {
				if ( !destDir.mkdir() ) {
					throw new IOException("Failed to create " + destDir.getName() );
				}
			}
			String[] files = srcDir.list(filter);
			for(int i = 0; i < files.length; i++) {
				copyDirectoryRecursively(new File(srcDir, files[i]), new File(destDir, files[i]), filter);
			}
		} else {
			if ( destDir.isDirectory() ) {
				FileUtils.copyFile(srcDir, new File(destDir, srcDir.getName()));
			} else {
				FileUtils.copyFile(srcDir, destDir);
			}
		}
	}
	
	/**
	 * @param updateProfiles
	 * @param customerProfiles
	 * @param upgradeConfigDir
	 * @throws IOException
	 */
	private void createExtraProfilesIfNeeded(Set<String> updateProfiles, Set<String> customerProfiles, File upgradeConfigDir ) throws IOException {
		
		//find a list of profiles needing to be added
		List<String> profiles = new ArrayList<String>();
		
		// Profiles the customer has that the upgrade lacks each get a copy of the upgrade's
		// IntroscopeAgent.profile, so they have an upgraded counterpart to merge with. For
		// example, current {IntroscopeAgent.profile, MyApp.profile} and upgrade
		// {IntroscopeAgent.profile} gives a new MyApp.profile in the upgrade config.
		Iterator<String> iter = customerProfiles.iterator();
		
		while(iter.hasNext()){
			String profile = iter.next();
			if(!updateProfiles.contains(profile) ) {
				profiles.add(profile);
			}
		}
		
		if ( profiles.size() > 0 ) {
			//if there are files,but there is no official agent profile, there must not be official agent profiles.
			//Nothing to merge too
			
			if ( !updateProfiles.contains("IntroscopeAgent.profile") ) return; 
			
			File srcFile = new File(upgradeConfigDir, "IntroscopeAgent.profile" );
			if ( !srcFile.exists() ) return;
			
			iter = profiles.iterator();
			
			File destFile;
			
			while(iter.hasNext()){
				String profile = iter.next();
				
				destFile = new File(upgradeConfigDir, profile);
				
				FileUtils.copyFile(srcFile, destFile);
			}
		}
		
	}
		
	/**
	 * @param srcDir
	 * @param destDir
	 * @throws IOException 
	 */
	private void moveFilesFromUpgradeRecursively(File srcDir, File destDir) throws IOException {
		if ( srcDir.isDirectory() ) {
			if ( !destDir.exists() ) {
				if ( !destDir.mkdir() ) {
				throw new IOException("Failed to make destionation directory "  + destDir.getName());
				}
			}
			String[] files = srcDir.list();
			for(int i = 0; i < files.length; i++) {
				moveFilesFromUpgradeRecursively(new File(srcDir, files[i]), new File(destDir, files[i]));
			}
		} else {
			if ( destDir.isDirectory() ) {
				moveFileSelectively(srcDir, new File(destDir, srcDir.getName() ));
			} else {
				moveFileSelectively(srcDir, destDir );
			}
		}		
	}
	
	/**
	 * @param srcFile
	 * @param destFile
	 * @throws IOException
	 */
	private void moveFileSelectively(File srcFile, File destFile ) throws IOException {
		
		boolean move = isElligibleToMove(srcFile, destFile);
		
		if ( move ) {
			FileUtils.moveFile(srcFile, destFile);
		}
	}
	
	/**
	 * @param srcFile
	 * @param destFile
	 * @return true if the file is to be moved, false if it is to be merged later
	 */
	private boolean isElligibleToMove(File srcFile, File destFile) {
		boolean move = false;
		String ext = getFileExtension(srcFile.getName()); 
		// Extensions match ignoring case. A profile, pbl or pbd file is moved only if its merge
		// flag is off or nothing exists yet at the target.
		if ( "profile".equalsIgnoreCase(ext)) {
			if ( !fProfileMerge || !destFile.exists() ) move = true;
		} else if  ("pbl".equalsIgnoreCase(ext) ) {
			if ( !fPblMerge || !destFile.exists() ) move = true;
		} else if  ("pbd".equalsIgnoreCase(ext) ) {
			if ( !fPbdMerge || !destFile.exists() ) move = true;
		} else {
			move = true;
		}
		
		return move;
	}
	
	private String getFileExtension(String filename) {
		String ext = null;
		int dotPos = filename.lastIndexOf('.');
		// "a.profile" gives "profile". ".profile", "name." and "name" give null, which the
		// equalsIgnoreCase callers treat as no match.
		if ( dotPos > 0 && dotPos <= filename.length()-2 ) {
			ext = filename.substring(dotPos+1);
		}
		
		return ext;
	}
	
	/**
	 * Recursively deletes the files in the dir
	 * @param dir the directory to clear
	 * @return the result of the last file deletion
	 */
	private boolean clearDirectory(File dir){
		boolean success = false;
		
		if ( dir.exists() && dir.isDirectory() ) {
			File[] files = dir.listFiles();
			
			for(int i = 0; i < files.length; i++){
				if(files[i].isDirectory()){
					clearDirectory(files[i]);
				}
				else{
					success = files[i].delete();
				}
			}
			
			return success;
		}
		
		return success;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  AgentUpdateInfo");
		
		strBldr.append("\n\tWorking Directory:   [").append(fAgentDir).append("]")
			   .append("\n\tConfig Directory:    [").append(fConfigDir).append("]")
			   .append("\n\tExtension Directory: [").append(fExtDir).append("]")
			   .append("\n\tUpdate Directory:    [").append(fUpdateDir).append("]")
			   .append("\n\tBackup Directory:    [").append(fBackupDir).append("]");
		
		return strBldr.toString();
	}
}
