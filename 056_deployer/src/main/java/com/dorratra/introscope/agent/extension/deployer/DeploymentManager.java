package com.dorratra.introscope.agent.extension.deployer;

import com.google.gson.JsonParseException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionManifest;
import com.dorratra.introscope.agent.extension.OptionalExtensionsManager;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Agent service that applies extension bundle deployments from the deploy directory and tracks
 * extension loads and unloads through per-extension file locks. Those locks let several agents on
 * one host coordinate when an extension directory is replaced or removed.
 */
public class DeploymentManager
	implements IAgentService,
		OptionalExtensionsManager.ExtensionListener
{
	// Relative directories
	static public final String		kDeployDirectoryName		= "deploy";
	static public final String		kBackupDirectoryName		= "backup";
	static public final String		kMetaDataDirectoryName		= "metadata";
	// Standalone name for extension dirs
	static public final String		kLockFileName				= ".lock";
	static public final String		kDeploymentFileName			= ".deployment";
	static public final String		kManifestFileName			= "bundle.json";
	// Extension descriptor file entry names
	static public final String		kDescriptorNameKey			= "Name";
	static public final String		kDescriptorInstallDateKey	= "InstallDate";
	static public final String		kDescriptorSourceKey		= "Source";
	static public final String		kDescriptorChecksumKey		= "Checksum";
	static public final String		kDescriptorDirectoryKey		= "Directory";
	static public final String		kDescriptorStatusKey		= "Status";
	// Maximum number of expected extensions
	static public final int			kMaxExpectedExtensions		= 100;
	// Seconds to wait for an extension lock
	static public final int 		kMaxLockWaitTime = 60;

	private IAgent			 		fAgent;
	static private final Module 	kModule = new Module ("ExtensionDeployer");
	private IModuleFeedbackChannel	fFeedback;
	private ConfigurationWatcher 	fConfigurationWatcher;
	private ExtensionAdministrator	fAdministrator;
	private OptionalExtensionsManager	fManager;
	private ExtendedFile			fExtensionsDir;
	private ExtendedFile			fDeployDir;
	private ExtendedFile			fBackupDir;
	private IResource 				fExtensionProfileResource;

	DeploymentLock					fLock;
	DeploymentWatcher				fWatcher;
	ProfileWriter					fWriter;
	
	/**
	 * Per-extension monitor and slot. A non-null lock means this agent has the extension loaded
	 * and holds a shared lock on its deployment descriptor file.
	 */
	private static class LockHolder {
		public DeploymentLock lock;
	}
	
	/**
	 * Holders are created on demand and never removed, so one holder object stays the monitor for
	 * a given extension name for the life of the service.
	 */
	private Map<String, LockHolder> fExtensionLockMap = new HashMap<String, LockHolder>();
	
	/**
	 * Class to encapsulate information about an extension deployment.
	 */
	static public class ExtensionDeploymentDescriptor {
		// Extension status as saved in the descriptor file
		static public final int kStatusOk = 0;
		/**
		 * These values are written as plain integers into the deployment file and read back the
		 * same way, so renumbering them changes the meaning of files already on disk.
		 */
		static public final int kStatusPending = 1;
		static public final int kStatusFailed = 2;
		// Path to extension tar.gz file
		ExtendedFile fTarGzFile;
		// Path to target extension, i.e. where the tar.gz is unpacked
		ExtendedFile fTargetDirectory;
		// Checksum of the extension bundle
		String fChecksum;
		// Name of the bundle, as found in the descriptor file
		String fName;
		// Timestamp of the installation
		String fInstallTime;
		// Status as saved in the deployment descriptor file
		int		fStatus = kStatusOk;
		// The extension manifest if it exists on disk
		ExtensionManifest fManifest;
	}

	@Override
	public int IAgentService_getServiceVersion ()
	{
		return 2;
	}

	/**
	 * Method called on agent startup.
	 * It checks to see if an optional extension manager and an extension profile exist. If so,
	 * it sets up and runs the extension deployment logic.
	 */
	@Override
	public void IAgentService_startService (IAgent agent, Map params) throws Exception
	{
		// The params map must contain the administrator under this key.
		fAdministrator = (ExtensionAdministrator) params.get ("ExtensionAdministrator");
		fManager = fAdministrator.getOptionalExtensionManager();
		
		if (fManager == null) {
			// No Extension manager to deal with, bail out.
			return;
		}
		
		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback ();
		fFeedback.info (kModule, "Extension Deployment Watcher Service starting");
		CompressionUtils.setFeedback(kModule, fFeedback);

		// Canonical form, so every path built from this directory has the same spelling as the
		// keys used by the descriptor cache.
		fExtensionsDir = new ExtendedFile (fAdministrator.getOptionalExtensionDirectory ().getCanonicalPath ());
		fExtensionProfileResource = fAdministrator.getOptionalExtensionProfileResource();

		if (fExtensionProfileResource != null) {
			fDeployDir = new ExtendedFile (fExtensionsDir + File.separator + kDeployDirectoryName);
			fBackupDir = new ExtendedFile (fExtensionsDir + File.separator + kBackupDirectoryName);

			fConfigurationWatcher = fAdministrator.getConfigurationWatcher ();

			fLock = new DeploymentLock (this);
			// Without the main lock no listener is registered and no watcher runs, so this service
			// then does nothing further.
			if (!fLock.initialize ()) {
				// The main lock could not be initialized, so no deployments are handled.
				return;
			}
			
			fWatcher = new DeploymentWatcher (this);
			fWriter = new ProfileWriter (this);
			
			// Registered before the startup check, so extension loads triggered by that deployment
			// already fill the lock holders.
			fManager.addExtensionListener(this);
	
			// Now, check for pending deployments, during startup
			fWatcher.checkFilesAndDeploy(true);

			// The deployment watcher only runs in dynamic mode
			if (fAdministrator.isOptionalExtensionsModeDynamic()) {
				// Start the deployment watcher on another thread.
				fWatcher.start ();
			}
		}
	}
	
	/**
	 * Returns the single holder for this extension name, creating it under the map's monitor so
	 * two threads never get different holders for the same name.
	 */
	private LockHolder getExtensionLock (String extension) {
		LockHolder lh;
		synchronized (fExtensionLockMap) {
			lh = fExtensionLockMap.get(extension);
			if (lh == null) {
				lh = new LockHolder();
				fExtensionLockMap.put(extension, lh);
			}
		}
		return(lh);
	}

	/**
	 * Deploys a set of extension descriptors.
	 * The deployment of an extension consists of the following steps:
	 * <li>Extensions to be unloaded are backed up into compressed tar archives.
	 * <li>Extensions to be unloaded are removed from disk.
	 * <li>Extensions to be loaded are unpacked on disk.
	 * <li>A new profile is created containing the correct list of extensions.
	 * <li>The deployment descriptor of each loaded extension is stored on disk.
	 * <p>
	 * All operations are logged.
	 * @param newExtensions the list of extensions to be loaded.
	 * @param upgradedExtensions the list of extensions to be replaced by a new version.
	 * @param deletedExtensions the list of extensions to be removed.
	 * @param bootLoad <code>true</code> if doing boot loading, <code>false</code> otherwise.
	 */
	public void deployExtensions (List<ExtensionDeploymentDescriptor> newExtensions,
		List<ExtensionDeploymentDescriptor> upgradedExtensions, List<ExtensionDeploymentDescriptor> deletedExtensions, boolean bootLoad) {

		// The counter moves only when at least one extension is added, upgraded or deleted.
		if ((newExtensions.size () > 0) || (upgradedExtensions.size () > 0) || (deletedExtensions.size () > 0)) {
			DeploymentWatcher.fDeploymentCounter += 1;
		}
		
		List<String> loadList = new ArrayList<String> (newExtensions.size () + upgradedExtensions.size ());
		List<ExtensionDeploymentDescriptor> loadDesc = new ArrayList<ExtensionDeploymentDescriptor> (newExtensions.size () + upgradedExtensions.size ());
		List<String> unloadList = new ArrayList<String> (upgradedExtensions.size () + deletedExtensions.size ());
		List<ExtensionDeploymentDescriptor> unloadDesc = new ArrayList<ExtensionDeploymentDescriptor> (upgradedExtensions.size () + deletedExtensions.size ());
		List<String> bootLoadList = new ArrayList<String> ();
		Set<String> failedDeletes = new HashSet<String> ();
		Iterator<ExtensionDeploymentDescriptor> newIterator = newExtensions.iterator ();
		while (newIterator.hasNext ()) {
			ExtensionDeploymentDescriptor desc = newIterator.next ();
			loadList.add (desc.fName);
			loadDesc.add (desc);
		}
		// An upgrade is both an unload of the old version and a load of the new one, so the same
		// descriptor goes into both lists.
		Iterator<ExtensionDeploymentDescriptor> upgradedIterator = upgradedExtensions.iterator ();
		while (upgradedIterator.hasNext ()) {
			ExtensionDeploymentDescriptor desc = upgradedIterator.next ();
			// Add the upgraded extensions to the unload list, to unload the old version.
			unloadList.add (desc.fName);
			unloadDesc.add (desc);
			// Add the upgraded extensions to the load list, to load the new version.
			loadList.add (desc.fName);
			loadDesc.add (desc);
		}
		Iterator<ExtensionDeploymentDescriptor> deletedIterator = deletedExtensions.iterator ();
		while (deletedIterator.hasNext ()) {
			ExtensionDeploymentDescriptor desc = deletedIterator.next ();
			unloadList.add (desc.fName);
			unloadDesc.add (desc);
		}
		
		if (unloadDesc.size () > 0) {
			fFeedback.info (kModule, "Extensions to be unloaded: " + unloadList);
			// Create an initial profile version
			Set<String> hotExtensions = new HashSet<String> (unloadList);
			Set<String> coldExtensions = new HashSet<String> (unloadList);
			fWriter.writeProfile(hotExtensions, coldExtensions, false);
			// Wait for each old extension to be fully unloaded across the agent set for this host.
			Iterator<ExtensionDeploymentDescriptor> unloadIterator = unloadDesc.iterator ();
			while (unloadIterator.hasNext ()) {
				ExtensionDeploymentDescriptor desc = unloadIterator.next ();
				String extension = desc.fName;
				if (desc.fStatus == ExtensionDeploymentDescriptor.kStatusFailed) {
					// Skip extensions whose deployment failed.
				} else {
					if (!bootLoad) {
						// A descriptor that did not fail must carry a manifest here, because it is
						// dereferenced without a check.
						if (desc.fManifest.isDynamic()) {
							LockHolder lh = getExtensionLock(extension);
							DeploymentLock lock = null;
							boolean unLocked = false;
							// With 1 second sleeps and the count tested after a pre-decrement, a
							// value of 60 gives about 59 seconds of waiting before giving up. An
							// interrupt does not end the wait early.
							int count = kMaxLockWaitTime;
							while (!unLocked) {
								// When the lock disappears from the holder, we get it.
								// If it doesn't disappear before the timer runs out, we give up on this extension.
								synchronized (lh) {
									// notifyExtensionUnloaded clears this slot. An empty slot
									// means this agent has dropped its shared lock.
									lock = lh.lock;
									if (lock == null) {
										unLocked = true;
										fFeedback.debug(kModule, "Done with lock of " + extension);
										lock = new DeploymentLock (this);
										lock.initialize (getDeploymentDescriptorFile(extension));
										// The exclusive lock is granted only after every other
										// agent has released its shared lock on the descriptor
										// file. It is taken while holding the holder's monitor, so
										// load and unload notifications for this extension block
										// until it returns.
										lock.acquireExclusiveLock();
										lock.releaseLock();
										lock.closeLock();
										fFeedback.info(kModule, "Extension " + extension + " unloaded by all agents.");
									}
								}
								if (!unLocked) {
									try {
										if (--count > 0) {
											fFeedback.debug(kModule, "Waiting for release of lock on " + extension);
											Thread.sleep(1000);
										} else {
											fFeedback.debug(kModule, "Giving up waiting on " + extension);
											unLocked = true;
										}
									}
									catch (InterruptedException e) {
									}
								}
							}
						} else {
							// A non-dynamic extension cannot be unloaded at runtime. It is dropped
							// from both unload and load work and its directory stays untouched.
							fFeedback.info (kModule, "Extension " + extension + " is cold and cannot be deleted or upgraded at this time.");
							unloadIterator.remove();
							unloadList.remove (extension);
							if (loadList.contains (extension)) {
								loadList.remove (extension);
								// Removing from loadDesc matches by object identity, which is the
								// same descriptor that was added for the upgrade.
								loadDesc.remove (desc);
							}
						}
						
					} else {
						// At boot no loaded-extension locks exist in this agent. A single
						// non-blocking try tells whether another agent still holds a shared lock.
						DeploymentLock lock = new DeploymentLock (this);
						lock.initialize (getDeploymentDescriptorFile(extension));
						// A null result means another agent holds the file, so this extension is
						// neither deleted nor reloaded now.
						if (lock.tryExclusiveLock() == null) {
							lock.closeLock();
							// The extension is marked for deletion, but it is locked by a running agent.
							fFeedback.info (kModule, "Extension " + extension + " is locked and cannot be deleted at this time.");
							unloadIterator.remove();
							unloadList.remove (extension);
							if (loadList.contains (extension)) {
								loadList.remove (extension);
								loadDesc.remove (desc);
							}
						} else {
							lock.releaseLock();
							lock.closeLock();
						}
					}
				}
			}
		}
			
		// Only the descriptors that survived the checks above are backed up and deleted.
		if (unloadDesc.size () > 0) {
			// If the backup directory doesn't exist, try to create it.
			if (!fBackupDir.exists ()) {
				fBackupDir.getFile().mkdirs();
			}
			if (fBackupDir.exists ()) {
				Iterator<ExtensionDeploymentDescriptor> backupIterator = unloadDesc.iterator ();
				while (backupIterator.hasNext ()) {
					ExtensionDeploymentDescriptor desc = backupIterator.next ();
					// For example, extension "foo" is archived as backup/foo.tar and then
					// compressed to backup/foo.tar.gz.
					ExtendedFile tarFile = new ExtendedFile (fBackupDir + File.separator + desc.fName + ".tar");
					CompressionUtils.tar (tarFile, desc.fTargetDirectory);
					ExtendedFile tarGzFile = new ExtendedFile (tarFile + ".gz");
					CompressionUtils.compress (tarFile, tarGzFile, true);
				}
			} else {
				fFeedback.warn (kModule, "Cannot create extension backup directory. No backups will be created.");
			}

			// Sleep briefly before deleting the extension directories.
			if (!bootLoad) {
				try {
					Thread.sleep (500);
				} catch (InterruptedException e) {
					// Don't care.
				}
			}
			
			Iterator<ExtensionDeploymentDescriptor> deleteIterator = unloadDesc.iterator ();
			while (deleteIterator.hasNext ()) {
				ExtensionDeploymentDescriptor desc = deleteIterator.next ();
				// A failed delete is recorded by name. The load loop below marks only that
				// extension as failed.
				if (!deleteDir (desc.fTargetDirectory.getFile())) {
					fFeedback.error (kModule, "Cannot delete extension directory " + desc.fTargetDirectory);
					failedDeletes.add (desc.fName);
				}
			}
		}
		
		if (loadList.size () > 0) {
			fFeedback.info (kModule, "Extensions to be loaded: " + loadList);
			Iterator<ExtensionDeploymentDescriptor> loadIterator = loadDesc.iterator ();
			while (loadIterator.hasNext ()) {
				boolean result = false;
				ExtensionDeploymentDescriptor desc = loadIterator.next ();
				ExtendedFile tarGzFile = new ExtendedFile (desc.fTarGzFile);
				String tarPath = tarGzFile.getAbsolutePath ();
				// The first ".gz" in the absolute path is cut off. For example,
				// "/ext/deploy/foo.tar.gz" unpacks to "/ext/deploy/foo.tar".
				int gzSuffixIndex = tarPath.indexOf (".gz");
				// A path with no ".gz", or one that starts with it, is skipped. No deployment file
				// is written for that descriptor.
				if (gzSuffixIndex < 1) {
					// This can happen if the tar file's name doesn't contain .gz
					continue;
				}
				ExtendedFile tarFile = new ExtendedFile (tarPath.substring (0, gzSuffixIndex));
				result = CompressionUtils.uncompress (tarGzFile, tarFile);
				if (result) {
					result = CompressionUtils.unTar (tarFile, desc.fTargetDirectory, true);
				}
				if (result) {
					// The manifest is looked up by name under the extensions directory, not under
					// fTargetDirectory, so the bundle must unpack to that location.
					desc.fManifest = readExtensionManifest(getExtensionManifestFile(desc.fName));
					if (desc.fManifest == null) {
						// Bad bundle or missing manifest file. Mark this deployed unit as failed
						DeploymentWatcher.fDeploymentFailed  = true;
						loadList.remove (desc.fName);
						fFeedback.warn(kModule, "Extension " + desc.fName + " is missing or has invalid manifest.");
					} else {
						// The unit deployed and a valid manifest was found. Activate.
						desc.fStatus = ExtensionDeploymentDescriptor.kStatusOk;
						// Cold extensions move to the boot list, so the profile marks them for the
						// next restart and the lock wait below skips them.
						if (!desc.fManifest.isDynamic ()) {
							// Extensions that are not hot are only loaded at the next agent restart.
							fFeedback.info (kModule, "Extension " + desc.fName + " is not hot and will be loaded at next agent restart.");
							loadList.remove(desc.fName);
							bootLoadList.add (desc.fName);
						}
					}
				}
				// The failure flag is static and shared. It may have been set by compression or the
				// manifest check. A failed delete of this extension's old directory also counts.
				if (DeploymentWatcher.fDeploymentFailed || failedDeletes.contains (desc.fName)) {
					DeploymentWatcher.fDeploymentFailureCounter += 1;
					
					// The extension failed to deploy properly and will not be loaded.
					loadList.remove (desc.fName);
					desc.fStatus = ExtensionDeploymentDescriptor.kStatusFailed;
				}

				// Update the deployment file to reflect the deployment status.
				ExtendedFile deploymentFile = getDeploymentDescriptorFile(desc.fName);
				// Write deployment file on disk.
				// This file indicates the extension has been deployed.
				writeDeploymentFile (deploymentFile, desc);
				// Cleared after every descriptor, so a failure marks only the extension just
				// handled.
				DeploymentWatcher.fDeploymentFailed  = false;
			}
			
			// Create a new profile
			Set<String> hotExtensions = new HashSet<String> (loadList);
			Set<String> coldExtensions = new HashSet<String> (bootLoadList);
			// The final profile lists hot extensions for immediate load and cold ones for boot
			// load.
			fWriter.writeProfile(hotExtensions, coldExtensions, true);
			
			if (!bootLoad) {
				// Wait for each new extension to be fully loaded
				Iterator<String> loadListIterator = loadList.iterator ();
				while (loadListIterator.hasNext ()) {
					String extension = loadListIterator.next ();
					DeploymentLock lock = null;
					LockHolder lh = getExtensionLock(extension);
					int count = kMaxLockWaitTime;
					// The wait ends only when this agent's notifyExtensionLoaded has stored a held
					// and valid shared lock, when the extension manager reports the load failed,
					// or after about 59 one-second waits.
					while ((lock == null) || !lock.hasLock() || !lock.isLockValid()) {
						// Wait until the extension's lock appears in the holder.
						// If it doesn't appear before the timer runs out, we give up on this extension.
						synchronized (lh) {
							lock = lh.lock;
						}
						if ((lock == null) || !lock.hasLock() || !lock.isLockValid()) {
							try {
								if (--count > 0) {
									fFeedback.debug(kModule, "Waiting for lock of " + extension);
									Thread.sleep(1000);
									// Let's see if the load failed and abort this while loop.
									if (fManager.getFailedExtensions().contains(extension)) {
										fFeedback.debug(kModule, "Noticed failure on " + extension);
										break;
									}
								} else {
									fFeedback.debug(kModule, "Giving up waiting on " + extension);
									break;
								}
							}
							catch (InterruptedException e) {
							}
						} else {
							fFeedback.debug(kModule, "Detected lock on " + extension + ", hasLock=" + lock.hasLock() + ", isLockValid=" + lock.isLockValid());
						}
					}
				}
			}
			
			// All done. Let the operator know.
			fFeedback.info(kModule, "Deployment complete.");
		}
	}

	/**
	 * This method writes the deployment file for an extension.
	 * @param dest the file name of the deployment descriptor to write.
	 * @param desc the extension descriptor structure.
	 */
	private void writeDeploymentFile (ExtendedFile dest, ExtensionDeploymentDescriptor desc) {
		// Writes one "Key: value" line per field, matching what readDeploymentFileValue parses.
		// Missing parent directories are created first.
		try {
			File parent = dest.getParentFile();
			parent.mkdirs();
			FileOutputStream out = new FileOutputStream (dest.getFile());
			BufferedWriter writer = new BufferedWriter (new OutputStreamWriter (out));

			writer.write (kDescriptorNameKey + ": " + desc.fName);
			writer.newLine ();
			writer.write (kDescriptorInstallDateKey + ": " + desc.fInstallTime);
			writer.newLine ();
			writer.write (kDescriptorSourceKey + ": " + desc.fTarGzFile.getAbsolutePath());
			writer.newLine ();
			writer.write (kDescriptorChecksumKey + ": " + desc.fChecksum);
			writer.newLine ();
			writer.write (kDescriptorDirectoryKey + ": " + desc.fTargetDirectory.getAbsolutePath());
			writer.newLine ();
			writer.write (kDescriptorStatusKey + ": " + desc.fStatus);
			writer.newLine ();
			writer.close ();
		}
		catch (FileNotFoundException e) {
			if (fFeedback != null) {
				fFeedback.error (kModule, "Cannot create deployment descriptor " + dest.getAbsolutePath () + " : " + e.getMessage ());
				if (fFeedback.isDebugEnabled (kModule)) {
					fFeedback.debug (kModule, "Cannot create file: ", e);
				}
			}
		}
		catch (IOException e) {
			if (fFeedback != null) {
				fFeedback.error (kModule, "Cannot create deployment descriptor " + dest.getAbsolutePath () + " : " + e.getMessage ());
				if (fFeedback.isDebugEnabled (kModule)) {
					fFeedback.debug (kModule, "Cannot create file: ", e);
				}
			}
		}
	}

	/**
	 * A helper method to parse a property file line and extract the property value.
	 * @param line the property file line.
	 * @return the property value, or null if the line has no ':' separator.
	 */
	private String readDeploymentFileValue (String line) {
		// For example, "Name:  foo " yields "foo".
		int start = line.indexOf (':');
		String result = null;
		// A line with no ':' or with ':' as its first character yields null.
		if (start > 0) {
			// Extra 'trim' the value in case somebody added some extra spaces.
			result = line.substring (start + 1).trim();
		}
		return result;
	}
	
	/**
	 * Simple class to hold an extension deployment descriptor and associated file timestamp.
	 */
	public static class DeploymentDescriptorCacheEntry {
		long timeStamp;
		ExtensionDeploymentDescriptor descriptor;
	}
	
	/**
	 * Simple class to minimize hand coding of simple LRU Map. The primary nuance is that
	 * this map will only contain at most kMaxExpectedExtensions entries.
	 */
	public static class DeploymentDescriptorCache<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// Runs after each insert. The map keeps insertion order, so once it exceeds 100
			// entries the earliest inserted entry is evicted.
			if (size() > kMaxExpectedExtensions) {
				return(true);
			} else {
				return(false);
			}
		}
	};
	
	/**
	 * This is our simple extension descriptor cache, keyed by descriptor file path.
	 */
	public static Map<String, DeploymentDescriptorCacheEntry> fDescriptorCache = new DeploymentDescriptorCache<String, DeploymentDescriptorCacheEntry>();

	/**
	 * This method reads the contents of an extension deployment file, containing information
	 * about the source of an extension bundle. The file is located in the extension directory at
	 * <extensions>/| Extension Name |/<deployment file>.
	 * @param file the extension deployment file to read.
	 * @result the extension descriptor.
	 */
	synchronized public ExtensionDeploymentDescriptor readDeploymentFile (ExtendedFile file) {
		// The cache is keyed by absolute path. A different spelling of the same file gets its own
		// entry.
		String name = file.getAbsolutePath();
		DeploymentDescriptorCacheEntry entry = fDescriptorCache.get(name);
		// An entry is reused only while the file's modification time is unchanged. Any rewrite
		// forces a fresh parse.
		if ((entry != null) && (entry.timeStamp == file.getFile().lastModified())) {
			return(entry.descriptor);
		}
		if (fFeedback.isDebugEnabled(kModule)) {
			fFeedback.debug(kModule, "Descriptor cache size is " + fDescriptorCache.size());
			fFeedback.debug(kModule, "Reading descriptor from: " + name);
		}
		ExtensionDeploymentDescriptor result = new ExtensionDeploymentDescriptor ();
		try {
			FileInputStream in = new FileInputStream (file.getFile());
			BufferedReader reader = new BufferedReader (new InputStreamReader (in));
			String line = reader.readLine();
			while (line != null) {
				if (line.startsWith (kDescriptorNameKey)) {
					result.fName = readDeploymentFileValue (line);
				}
				if (line.startsWith (kDescriptorInstallDateKey)) {
					result.fInstallTime = readDeploymentFileValue (line);
				}
				if (line.startsWith (kDescriptorSourceKey)) {
					String fileName = readDeploymentFileValue (line);
					if (fileName != null) {
						result.fTarGzFile = new ExtendedFile (fileName);
					}
				}
				if (line.startsWith (kDescriptorChecksumKey)) {
					result.fChecksum = readDeploymentFileValue (line);
				}
				if (line.startsWith (kDescriptorDirectoryKey)) {
					String dirName = readDeploymentFileValue (line);
					if (dirName != null) {
						result.fTargetDirectory = new ExtendedFile (dirName);
					}
				}
				if (line.startsWith (kDescriptorStatusKey)) {
					// The Status value must be an integer string such as "0", "1" or "2".
					result.fStatus = Integer.valueOf (readDeploymentFileValue (line)).intValue ();
				}
				line = reader.readLine();
			}
			reader.close ();
			// The manifest path is built from the Name line, so that line must be present.
			result.fManifest = readExtensionManifest(getExtensionManifestFile(result.fName));
			entry = new DeploymentDescriptorCacheEntry();
			entry.timeStamp = file.getFile().lastModified();
			entry.descriptor = result;
			// Only a fully read file is cached.
			fDescriptorCache.put(name, entry);
		}
		catch (FileNotFoundException e) {
			fFeedback.error (kModule, "Cannot read deployment descriptor " + file.getAbsolutePath () + " : " + e.getMessage ());
			if (fFeedback.isDebugEnabled (kModule)) {
				fFeedback.debug (kModule, "Cannot read file: ", e);
			}
		}
		catch (IOException e) {
			fFeedback.error (kModule, "Cannot read deployment descriptor " + file.getAbsolutePath () + " : " + e.getMessage ());
			if (fFeedback.isDebugEnabled (kModule)) {
				fFeedback.debug (kModule, "Cannot read file: ", e);
			}
		}
		// On a read error the returned descriptor holds only defaults, with status OK and null
		// fields, and nothing is cached.
		return result;
	}

	/**
	 * This method reads the contents of an extension manifest.
	 * Any exceptions results in a feedback event and the return of a null manifest.
	 * @param file the bundle manifest file (bundle.json).
	 * @result the extension descriptor.
	 */
	public ExtensionManifest readExtensionManifest (ExtendedFile file) {
		ExtensionManifest result = null;
		try {
			FileInputStream in = new FileInputStream (file.getFile());
			BufferedReader reader = new BufferedReader (new InputStreamReader (in));
			String line = reader.readLine();
			// An empty file yields null, the same result as a missing or unparsable manifest.
			if (line == null) {
				// An empty manifest is treated as missing.
				reader.close ();
				return null;
			}
			// Lines are joined with no separator, so the JSON must not rely on line breaks between
			// tokens.
			StringBuffer jsonBuffer = new StringBuffer (line);
			while (line != null) {
				line = reader.readLine();
				if (line != null) {
					jsonBuffer.append(line);
				}
			}
			reader.close ();
			result = ExtensionManifest.parseManifest(jsonBuffer.toString());
		}
		catch (JsonParseException e) {
			fFeedback.error (kModule, "Cannot read extension manifest " + file.getAbsolutePath () + " : " + e.getMessage ());
			if (fFeedback.isDebugEnabled (kModule)) {
				fFeedback.debug (kModule, "Cannot read file: ", e);
			}
		}
		catch (FileNotFoundException e) {
			fFeedback.error (kModule, "Cannot read extension manifest " + file.getAbsolutePath () + " : " + e.getMessage ());
			if (fFeedback.isDebugEnabled (kModule)) {
				fFeedback.debug (kModule, "Cannot read file: ", e);
			}
		}
		catch (IOException e) {
			fFeedback.error (kModule, "Cannot read extension manifest " + file.getAbsolutePath () + " : " + e.getMessage ());
			if (fFeedback.isDebugEnabled (kModule)) {
				fFeedback.debug (kModule, "Cannot read file: ", e);
			}
		}
		return result;
	}

	/**
	 * This method recursively deletes a directory and its contents.
	 * A failed delete is retried a few times after a short pause.
	 * @param dir the directory to be deleted and all its children.
	 * @return the resulting deletion.
	 */
	public static boolean deleteDir (File dir)
	{
		// Deletes depth first. Only a regular file or an empty directory is passed to File.delete.
		if (dir.isDirectory ()) {
			String[] children = dir.list();
			// Swap the first and last entries so the last listed child is deleted first.
			if (children.length > 0) {
				String temp = children[0];
				children[0] = children[children.length -1];
				children[children.length -1] = temp;
			}
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				// The walk stops at the first child that cannot be removed and leaves the
				// remaining entries in place.
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		boolean result = dir.delete();
		// Retry the delete up to five times
		int i = 0;
		// Up to five retries with a 500 ms pause and a garbage collection request each, so a
		// stubborn entry costs about 2.5 seconds before false is returned.
		while (!result && (i < 5))
		{
			try {
				System.gc ();
				Thread.sleep (500);
			}
			catch (InterruptedException e) {
				// don't care.
			}
			result = dir.delete ();
			i++;
		}
		return result;
	}


	/**
	 * This module's feedback channel.
	 * @return the module feedback channel.
	 */
	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	/**
	 * This module's feedback module.
	 * @return the feedback module.
	 */
	public Module getModule() {
		return kModule;
	}

	/**
	 * The extension directory's absolute path
	 * @return the extension directory designation
	 */
	public ExtendedFile getExtensionDirectory() {
		return fExtensionsDir;
	}

	/**
	 * The deployment files directory's absolute path
	 * @return the deployment directory designation
	 */
	public ExtendedFile getDeployDirectory() {
		return fDeployDir;
	}

	/**
	 * The Introscope resources associated with the extension profile
	 * @return the extension profile resource object
	 */
	public IResource getExtensionProfileResource() {
		return fExtensionProfileResource;
	}

	/**
	 * This module's main deployment lock to manage coordination with other agents on the same host.
	 * @return the DeploymentLock object.
	 */
	public DeploymentLock getDeploymenLock() {
		return fLock;
	}
	
	/**
	 * Get the deployment descriptor file name for a particular extension.
	 * @param extension the extension whose descriptor we're interested in
	 * @return the deployment descriptor file name
	 */
	public ExtendedFile getDeploymentDescriptorFile (String extension) {
		// For example, extension "foo" maps to <extensions>/foo/.deployment.
		return (new ExtendedFile (fExtensionsDir + File.separator + extension + File.separator + kDeploymentFileName));
	}

	/**
	 * Get the extension manifest file name for a particular extension.
	 * @param extension the extension whose manifest we're interested in
	 * @return the manifest file name
	 */
	public ExtendedFile getExtensionManifestFile (String extension) {
		// For example, extension "foo" maps to <extensions>/foo/metadata/bundle.json.
		return (new ExtendedFile (fExtensionsDir + File.separator + extension + File.separator + kMetaDataDirectoryName + File.separator + kManifestFileName));
	}

	/**
	 * This method is called when the extension manager notifies this module that an extension has been
	 * loaded. This method takes out a shared lock on the extension descriptor file so that the deployer
	 * knows that the extension is active.
	 * @param extension the name of the loaded extension.
	 */
	public void notifyExtensionLoaded (String extension) {
		ExtendedFile file = getDeploymentDescriptorFile(extension);
        // Only extensions that have a deployment file get a lock. Others load without being
        // tracked here.
        if (file.exists()) {	        
        	// This is a deployed extension, create a shared lock on it.
			fFeedback.info (kModule, "Notified of extension " + extension + " loaded.");
			LockHolder lh = getExtensionLock(extension);
			synchronized (lh) {
				DeploymentLock lock = new DeploymentLock (this);
				// If the lock file cannot be initialized, the slot stays empty and a deployment
				// waiting for this extension times out.
				if (lock.initialize(file)) {
					lock.acquireSharedLock();
					// Storing the lock under the holder's monitor is what the load wait in
					// deployExtensions polls for.
					lh.lock = lock;
				}
			}
        }
	}

	/**
	 * Releases the lock held for an extension when it has been unloaded.
	 * @param extension the name of the unloaded extension
	 */
	public void notifyExtensionUnloaded(String extension) {
		LockHolder lh = getExtensionLock(extension);
		synchronized (lh) {
			DeploymentLock lock = lh.lock;
			if (lock != null) {
				fFeedback.info(kModule, "Notified of extension " + extension + " unloaded.");
				lock.releaseLock();
				lock.closeLock();
				// Clearing the slot is the signal the unload wait in deployExtensions polls for.
				lh.lock = null;
			}
		}
	}

	/**
	 * Asks the configuration watcher to check for changes immediately.
	 */
	public void notifyConfigurationWatcher() {
		fConfigurationWatcher.checkForChangeNow();
	}
}
