/*
 * Keeps an agent's optional-extensions directory in step with a deploy directory of .tar.gz
 * bundles. Startup reads properties, resolves the directories, initializes the deploy and profile
 * locks, builds a ProfileWriter and a watcher, runs one boot deployment, and starts the watcher
 * only in dynamic mode. checkFilesAndDeploy holds the exclusive deploy lock while it compares
 * archives with each extension's .deployment descriptor by MD5 checksum and sorts them into new,
 * upgraded and deleted lists. deployExtensions then drops those names from the profile, waits for
 * loaded copies to be released, backs up and deletes old directories, unpacks archives, checks
 * manifests, and writes descriptors and the profile. Load and unload notifications keep a
 * per-extension shared lock on the descriptor file, which the deploy steps wait on; descriptors
 * and manifests are cached.
 */
package com.dorratra.introscope.agent.extension.deployer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionDeployer;
import com.dorratra.introscope.agent.extension.ExtensionManifest;
import com.dorratra.introscope.agent.extension.OptionalExtensionsManager;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.util.AgentFileUtil;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Watches directories for changes to see if any extensions need deployment or undeployment.
 */
public class DeploymentManager implements IAgentService, OptionalExtensionsManager.ExtensionListener, ExtensionDeployer
{
	public static final String kDeployDirectoryName = "deploy";
	public static final String kBackupDirectoryName = "backup";
	public static final String kLockFileName = ".lock";
	public static final String kProfileLockFileName = ".lockProfile";
	/**
	 * Name of the descriptor file kept inside each extension directory, at
	 * <extensions>/<name>/.deployment as built by getDeploymentDescriptorFile.
	 */
	public static final String kDeploymentFileName = ".deployment";
	public static final String kMetaDataDirectoryName = "metadata";
	/**
	 * Manifest files are read from <extensions>/<name>/metadata/bundle.json and parsed as JSON
	 * into an ExtensionManifest.
	 */
	public static final String kManifestFileName = "bundle.json";

	/**
	 * Keys of the "Key: value" lines in a descriptor; readDeploymentFile matches each line by
	 * prefix, so the order of lines in the file does not matter.
	 */
	public static final String kDescriptorNameKey = "Name";
	public static final String kDescriptorInstallDateKey = "InstallDate";
	public static final String kDescriptorSourceKey = "Source";
	public static final String kDescriptorChecksumKey = "Checksum";
	public static final String kDescriptorDirectoryKey = "Directory";
	public static final String kDescriptorStatusKey = "Status";

	/**
	 * Caps the descriptor cache: once a 101st entry is inserted, the oldest inserted entry is
	 * evicted.
	 */
	public static final int kMaxExpectedExtensions = 100;
	/**
	 * Used as a loop budget, not seconds directly: with the pre-decrement, waits end after at most
	 * 59 one-second sleeps.
	 */
	public static final int kMaxLockWaitTime = 60;

	/**
	 * In a non-boot run with backups enabled, this 500 ms pause follows the backups and precedes
	 * the directory deletes; getProfileCheckInterval also reports it.
	 */
	private static final long kProfileMinimumInterval = 500;

	private IAgent fAgent;
	private static final Module kModule = new Module("ExtensionDeployer");
	private IModuleFeedbackChannel fFeedback;
	private ConfigurationWatcher fConfigurationWatcher;
	private ExtensionAdministrator fAdministrator;
	private OptionalExtensionsManager fManager;
	/**
	 * Static so the static ExtensionDeploymentDescriptor.setName can build paths from these two
	 * directories; both are set in IAgentService_startService, which must run first.
	 */
	private static ExtendedFile fExtensionsDir;
	private static ExtendedFile fDeployDir;
	private ExtendedFile fBackupDir;
	private IResource fExtensionProfileResource;
	private DeploymentLock fLock;
	private DeploymentLock fProfileLock;
	/**
	 * Start and finish times of one checkFilesAndDeploy pass, used only for the sustainability
	 * cycle-time metric.
	 */
	private long fDeploymentStartTime = 0;
	private long fDeploymentFinishTime = 0;

	/**
	 * Raised once for each deployExtensions call that has any new, upgraded or deleted entry,
	 * however many extensions that call holds.
	 */
	public static long fDeploymentCounter = 0;
	/**
	 * Raised once for each load descriptor that ends up marked Failed.
	 */
	public static long fDeploymentFailureCounter = 0;

	/**
	 * Set when a deployed bundle has no valid manifest; deployExtensions reads it for the current
	 * descriptor and clears it after that descriptor's file is written.
	 */
	public static boolean fDeploymentFailed = false;

	IDeploymentWatcher fWatcher;
	ProfileWriter fWriter;

	//holds the shared lock of a loaded extension
	private static class LockHolder
	{
		/**
		 * Null while the extension is not loaded here; every read and write of this field in the
		 * load and unload paths happens inside synchronized(holder).
		 */
		public DeploymentLock lock;
	}

	/**
	 * Guarded by synchronizing on the map itself; entries are never removed, so a name maps to the
	 * same holder object for the life of this manager.
	 */
	private Map<String, LockHolder> fExtensionLockMap = new HashMap<String, LockHolder>();

	public static final String kDeploymentLockTimeoutPropertyKey = "introscope.agent.extensions.bundles.deploy.lock.timeout";
	/**
	 * Milliseconds to wait for the deploy lock at boot; the default of 15000 gives 150 tries 100
	 * ms apart in lockDeploymentDir.
	 */
	public static final int kDeploymentLockTimeoutPropertyDefault = 15000;
	private int fDeploymentLockTimeoutAtBoot = kDeploymentLockTimeoutPropertyDefault;

	public static final String kProfileReadDelayKey = "introscope.agent.extensions.bundles.deploy.profile.read.delay";
	public static final int kProfileReadDelayPropertyDefault = 300;
	/**
	 * Delay handed to ConfigurationWatcher.checkForChange by notifyConfigurationWatcher.
	 */
	private int fProfileReadDelay = kProfileReadDelayPropertyDefault;

	public static final String kBundleBackupEnabledKey = "introscope.agent.extensions.bundles.deploy.backup.enabled";
	/**
	 * Off by default; when on, each unloaded extension directory is saved as
	 * <extensions>/backup/<name>.tar.gz before it is deleted.
	 */
	private boolean fBundleBackupEnabled = false;

	/**
	 * Used only if it names an existing directory; otherwise the deploy directory is
	 * <extensions>/deploy.
	 */
	public static final String kDeployDirKey = "introscope.agent.extensions.bundles.deploy";

	public int IAgentService_getServiceVersion()
	{
		return 2;
	}

	/**
	 * Each early return leaves the service running without locks, profile writer or watcher, so
	 * the boot deployment also never runs in that case.
	 */
	public void IAgentService_startService(IAgent agent, Map args)
		throws Exception
	{
		fAdministrator = (ExtensionAdministrator)args.get("ExtensionAdministrator");
		// Registers this deployer with the administrator before the manager check, so registration
		// happens even when no optional extension manager exists.
		fAdministrator.setExtensionDeployer(this);
		fManager = fAdministrator.getOptionalExtensionManager();
		if (fManager == null)
			return;

		fAgent = agent;
		fFeedback = agent.IAgent_getModuleFeedback();
		fFeedback.info(kModule, "Extension Deployment Watcher Service starting");
		JTarCompressionUtils.setFeedback(kModule , fFeedback);

		fDeploymentLockTimeoutAtBoot = agent.IAgent_getIndexedProperties().getIntProperty(
			kDeploymentLockTimeoutPropertyKey, kDeploymentLockTimeoutPropertyDefault);
		fProfileReadDelay = agent.IAgent_getIndexedProperties().getIntProperty(
			kProfileReadDelayKey, kProfileReadDelayPropertyDefault);
		fBundleBackupEnabled = agent.IAgent_getIndexedProperties().getBooleanProperty(
			kBundleBackupEnabledKey, fBundleBackupEnabled);

		// Stored as a canonical path; descriptor, target and backup paths are all built by
		// appending to this value.
		fExtensionsDir = new ExtendedFile(fAdministrator.getOptionalExtensionDirectory().getCanonicalPath());
		fExtensionProfileResource = fAdministrator.getOptionalExtensionProfileResource();
		if (fExtensionProfileResource == null)
			return;

		String deployDirPath = agent.IAgent_getIndexedProperties().getProperty(kDeployDirKey);
		if (deployDirPath != null)
		{
			ExtendedFile deployDir = new ExtendedFile(deployDirPath);
			if (deployDir.exists() && deployDir.isDirectory())
				fDeployDir = deployDir;
		}
		// Fallback for an unset property or one that does not point to an existing directory.
		if (fDeployDir == null)
			fDeployDir = new ExtendedFile(fExtensionsDir + File.separator + kDeployDirectoryName);
		fFeedback.info(kModule, "Deployment directory set to " + fDeployDir.getAbsolutePath());
		fBackupDir = new ExtendedFile(fExtensionsDir + File.separator + kBackupDirectoryName);

		fConfigurationWatcher = fAdministrator.getConfigurationWatcher();

		// The deploy lock must initialize before the profile lock, writer and watcher are created;
		// a failure here stops startup.
		fLock = new DeploymentLock(this);
		if (!fLock.initialize())
			return;

		fProfileLock = new DeploymentLock(this);
		if (!fProfileLock.initializeProfileLock())
			return;

		fWriter = new ProfileWriter(this);

		fWatcher = loadDeploymentWatcher();

		// The listener is registered before the boot deployment, so extensions loaded during it
		// can record their shared locks through notifyExtensionLoaded.
		fManager.addExtensionListener(this);

		//initial deployment at boot
		checkFilesAndDeploy(true);

		if (fAdministrator.isOptionalExtensionsModeDynamic())
			fWatcher.start(this);
	}

	//prefer to dynamically load different versions based on jdk
	private IDeploymentWatcher loadDeploymentWatcher()
	{
		Class clazz = null;
		IDeploymentWatcher watcher;

		try
		{
			//default
			clazz = Class.forName("com.dorratra.introscope.agent.extension.deployer.DeploymentWatcher", true, getClass().getClassLoader());
		}
		catch (UnsupportedClassVersionError klee)
		{
			fFeedback.info(kModule, "Cannot create default deployment watcher trying jdk6 version.");
		}
		catch (ClassNotFoundException cnfe)
		{
			fFeedback.info(kModule, "Cannot create default deployment watcher trying jdk6 version.");
		}

		if (clazz == null)
		{
			try
			{
				//jdk6
				clazz = Class.forName("com.dorratra.introscope.agent.extension.deployer.DeploymentWatcherJdk16", true, getClass().getClassLoader());
			}
			catch (UnsupportedClassVersionError klee)
			{
				fFeedback.error(kModule, "Cannot create deployment watcher DeploymentWatcherJdk6 : " + klee.getMessage());
				if (fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Failed to find class: ", klee);
				return null;
			}
			catch (ClassNotFoundException cnfe)
			{
				fFeedback.error(kModule, "Cannot create deployment watcher DeploymentWatcherJdk6 : " + cnfe.getMessage());
				if (fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Failed to find class: ", cnfe);
				return null;
			}
	    }

	    //instantiate
		Constructor constructor = null;
		watcher = null;
		try
		{
			// Requires a public no-argument constructor; any reflection failure below leaves
			// watcher null.
			constructor = clazz.getConstructor();
			watcher = (IDeploymentWatcher)(constructor.newInstance());
		}
		catch (NoSuchMethodException nsme)
		{
			fFeedback.error(kModule, "Cannot create deployment watcher " + clazz.getCanonicalName()+ " : " + nsme.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Failed to find constructor: ", nsme);

		}
        catch (InstantiationException ie)
        {
			fFeedback.error(kModule, "Cannot create deployment watcher " + clazz.getCanonicalName()+ " : " + ie.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Failed to instanciate object: ", ie);
		}
        catch (IllegalAccessException iae)
        {
			fFeedback.error(kModule, "Cannot create deployment watcher " + clazz.getCanonicalName()+ " : " + iae.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Failed to instanciate object: ", iae);
		}
        catch (IllegalArgumentException ilae)
        {
			fFeedback.error(kModule, "Cannot create deployment watcher " + clazz.getCanonicalName()+ " : " + ilae.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Failed to instanciate object: ", ilae);
		}
        catch (InvocationTargetException ite)
        {
			fFeedback.error(kModule, "Cannot create deployment watcher " + clazz.getCanonicalName()+ " : " + ite.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Failed to instanciate object: ", ite);
		}

		return watcher;
    }


	/**
	 * Returns the one holder for the name, creating it on first use; callers then synchronize on
	 * the holder itself, not on the map.
	 */
	private LockHolder getExtensionLock(String extension)
	{
		LockHolder lh;
		synchronized (fExtensionLockMap)
		{
			lh = fExtensionLockMap.get(extension);
			if (lh == null)
			{
				lh = new LockHolder();
				fExtensionLockMap.put(extension, lh);
			}
		}
		return lh;
	}


	/**
	 * Unloads deleted and upgraded extensions, then unpacks new and upgraded
	 * extensions and updates the profile and deployment descriptors.
	 */
	public void deployExtensions(List<ExtensionDeploymentDescriptor> newExtensions,
							     List<ExtensionDeploymentDescriptor> upgradedExtensions,
							     List<ExtensionDeploymentDescriptor> deletedExtensions,
							     boolean bootLoad)
	{
		// Example: new=[a], upgraded=[b], deleted=[c] raises the counter once, and the lists below
		// become loadList [a, b] and unloadList [b, c].
		if ((newExtensions.size() > 0) || (upgradedExtensions.size() > 0) || (deletedExtensions.size() > 0))
		{
			fDeploymentCounter ++;
		}

		// loadList/loadDesc and unloadList/unloadDesc are kept in step by name; an upgraded
		// extension is both unloaded and reloaded.
		List<String> loadList = new ArrayList<String>(newExtensions.size() + upgradedExtensions.size());
		List<ExtensionDeploymentDescriptor> loadDesc = new ArrayList<ExtensionDeploymentDescriptor>(newExtensions.size() + upgradedExtensions.size());
		List<String> unloadList = new ArrayList<String>(upgradedExtensions.size() + deletedExtensions.size());
		List<ExtensionDeploymentDescriptor> unloadDesc = new ArrayList<ExtensionDeploymentDescriptor>(upgradedExtensions.size() + deletedExtensions.size());
		List<String> bootLoadList = new ArrayList<String>();
		Set<String> failedDeletes = new HashSet<String>();

		for (ExtensionDeploymentDescriptor desc : newExtensions)
		{
			loadList.add(desc.fName);
			loadDesc.add(desc);
		}

		for (ExtensionDeploymentDescriptor desc : upgradedExtensions)
		{
			unloadList.add(desc.fName);
			unloadDesc.add(desc);

			loadList.add(desc.fName);
			loadDesc.add(desc);
		}

		for (ExtensionDeploymentDescriptor desc : deletedExtensions)
		{
			unloadList.add(desc.fName);
			unloadDesc.add(desc);
		}

		if (unloadDesc.size() > 0)
		{
			fFeedback.info(kModule, "Extensions to be unloaded: " + unloadList);

			/*
			 * need to remove deployed extensions and hot extensions from profile
			 */
			Set<String> hotExtensions = new HashSet<String>(unloadList);
			Set<String> coldExtensions = new HashSet<String>(unloadList);
			// Both sets hold every name being unloaded; the false call is the removal side, and
			// the true call after unpacking adds names back.
			fWriter.writeProfile(hotExtensions, coldExtensions, false);

			for (Iterator<ExtensionDeploymentDescriptor> i = unloadDesc.iterator(); i.hasNext();)
			{
				ExtensionDeploymentDescriptor desc = i.next();
				String extension = desc.fName;

				//failed extensions are skipped
				if (desc.fStatus == ExtensionDeploymentDescriptor.kStatusFailed)
				{
					continue;
				}

				// At runtime, dynamic extensions are waited on until released, while cold ones are
				// dropped from this deployment and marked Pending; at boot, only the lock test
				// below applies.
				if (!bootLoad)
				{
					if (desc.fManifest.isDynamic())
					{
						/*
						 * wait until no agent holds the extension lock, or give up after the maximum wait time
						 */

						LockHolder lh = getExtensionLock(extension);
						DeploymentLock lock = null;
						boolean unLocked = false;
						// Example: count starts at 60; each pass without a free holder decrements
						// it, sleeping 1 s while it is still above zero, so the wait ends after 59
						// sleeps.
						int count = kMaxLockWaitTime;

						do
						{
							synchronized(lh)
							{
								lock = lh.lock;
								// A null lock means notifyExtensionUnloaded has cleared the
								// holder; an exclusive lock is then acquired and released on the
								// descriptor file. The holder monitor is held the whole time, so
								// notifyExtensionLoaded cannot store a new lock meanwhile.
								if (lock == null)
								{
									unLocked = true;
									fFeedback.debug(kModule , "Done with lock of " + extension);
									lock = new DeploymentLock(this);
									lock.initialize(getDeploymentDescriptorFile(extension));
									lock.acquireExclusiveLock();
									lock.releaseLock();
									lock.closeLock();
									fFeedback.info(kModule, "Extension " + extension + " unloaded by all agents.");
								}
							}
							if (!unLocked)
							{
								try
								{
									if (--count > 0 )
									{
										fFeedback.debug(kModule, "Waiting for release of lock on " + extension);
										Thread.sleep(1000);
									}
									else
									{
										// Giving up only ends the loop; the extension stays in
										// both unload lists and its directory is still deleted
										// below.
										fFeedback.debug(kModule, "Giving up waiting on " + extension);
										unLocked = true;
									}
								}
								catch (InterruptedException ie)
								{
								}
							}
						}
						while (!unLocked);
					}
					else
					{
						// Removing through the iterator and from unloadList, loadList and loadDesc
						// keeps all four lists matched, so this cold extension is neither deleted
						// nor reloaded now.
						i.remove();
						unloadList.remove(extension);
						if (loadList.contains(extension))
						{
							loadList.remove(extension);
							loadDesc.remove(desc);
						}

						//cold extensions are marked pending

						if (desc.fStatus == ExtensionDeploymentDescriptor.kStatusOk)
						{
							fFeedback.info(kModule, "Extension " + extension + " is cold and cannot be deleted or upgraded at this time.");
							// The shared lock this process holds, if any, is released while the
							// descriptor is rewritten and acquired again afterwards.
							LockHolder lh = getExtensionLock(extension);
							DeploymentLock lock = lh.lock;
							boolean wasLocked = false;
							if (lock != null)
							{
								if (lock.hasLock())
								{
									wasLocked = true;
									lock.releaseLock();
								}
							}

							// Pending makes later non-boot scans skip this extension when its
							// archive is gone, and makes the next boot scan deploy it again when
							// its archive is present.
							desc.fStatus = ExtensionDeploymentDescriptor.kStatusPending;
							ExtendedFile deploymentFile = getDeploymentDescriptorFile(desc.fName);
							writeDeploymentFile(deploymentFile, desc);
							if ((lock != null) && (wasLocked))
							{
								lock.acquireSharedLock();
							}
						}
					}
				}
				else
				{
					// At boot the lock test does not wait: if tryExclusiveLock returns null, the
					// extension is left as it is and dropped from every list for this run.
					DeploymentLock lock = new DeploymentLock(this);
					lock.initialize(getDeploymentDescriptorFile(extension));
					if (lock.tryExclusiveLock() == null)
					{
						lock.closeLock();
						fFeedback.info(kModule, "Extension " + extension + " is locked and cannot be deleted at this time.");
						i.remove();
						unloadList.remove(extension);
						if (loadList.contains(extension))
						{
							loadList.remove(extension);
							loadDesc.remove(desc);
						}
					}
					else
					{
						lock.releaseLock();
						lock.closeLock();
					}
				}
			}
		}

		// Checked again because the loop above may have removed every descriptor.
		if (unloadDesc.size() > 0)
		{
			if (fBundleBackupEnabled)
			{
				//back up extension dirs
				if (!fBackupDir.exists())
				{
					// The mkdirs result is not checked here; the exists test that follows decides
					// whether backups are made.
					fBackupDir.getFile().mkdirs();
					AgentFileUtil.fixGroupPermissionsAndOwner(fBackupDir.getFile());
				}

				if (fBackupDir.exists())
				{
					for (Iterator<ExtensionDeploymentDescriptor> i = unloadDesc.iterator(); i.hasNext();)
					{
						ExtensionDeploymentDescriptor desc = i.next();
						ExtendedFile tarFile = new ExtendedFile(fBackupDir + File.separator + desc.fName + ".tar");
						JTarCompressionUtils.tar(tarFile, desc.fTargetDirectory);
						ExtendedFile tarGzFile = new ExtendedFile(tarFile + ".gz");
						JTarCompressionUtils.compress(tarFile, tarGzFile, true);
						AgentFileUtil.fixGroupPermissionsAndOwner(tarGzFile.getFile());
					}
				}
				else
				{
					fFeedback.warn(kModule , "Cannot create extension backup directory. No backups will be created.");
				}

				// This pause happens only when backups are enabled and the run is not at boot.
				if (!bootLoad)
				{
					try
					{
						Thread.sleep(kProfileMinimumInterval);
					}
					catch (InterruptedException ie){}
				}
			}

			// This runs for every remaining descriptor, including failed ones, after the profile
			// no longer lists them. A directory that cannot be deleted is recorded by name, so the
			// load loop below marks only that extension as failed.
			for (Iterator<ExtensionDeploymentDescriptor> i = unloadDesc.iterator(); i.hasNext();)
			{
				ExtensionDeploymentDescriptor desc = i.next();
				if (!deleteDir(desc.fTargetDirectory.getFile()))
				{
					fFeedback.error(kModule, "Cannot delete extension directory " + desc.fTargetDirectory);
					failedDeletes.add(desc.fName);
				}
			}
		}

		if (loadList.size() > 0)
		{
			fFeedback.info(kModule, "Extensions to be loaded: " + loadList);

			for (Iterator<ExtensionDeploymentDescriptor> i = loadDesc.iterator(); i.hasNext();)
			{
				ExtensionDeploymentDescriptor desc = i.next();
				// Example: archive foo.tar.gz with target <extensions>/foo is uncompressed to
				// <extensions>/foo.tar and untarred into <extensions>/foo. A name with ".gz" at
				// index 0, or a target whose parent is missing, is skipped, and no descriptor is
				// written for it.
				ExtendedFile tarGzFile = new ExtendedFile(desc.fTarGzFile);
				String tarFileName = tarGzFile.getName();
				File tarDir = desc.fTargetDirectory.getParentFile();
				int gzSuffixIndex = tarFileName.indexOf(".gz");

				if ((gzSuffixIndex < 1) || (tarDir == null) || (!tarDir.exists()))
				{
					continue;
				}

				ExtendedFile tarFile = new ExtendedFile(tarDir, tarFileName.substring(0, gzSuffixIndex));
				// unTar runs only when uncompress succeeded; if either step returns false, the
				// manifest check and status update below are skipped.
				boolean result = JTarCompressionUtils.uncompress(tarGzFile, tarFile);
				if (result)
					result = JTarCompressionUtils.unTar(tarFile, desc.fTargetDirectory, true);

				if (result)
				{
					//validate and get manifest from deployed location to ensure valid content
					desc.fManifest = getExtensionManifest(desc.fName, true);


					if (desc.fManifest == null)
					{
						// Raises the shared failure flag so the check below marks this descriptor
						// Failed and counts it.
						fDeploymentFailed = true;
						loadList.remove(desc.fName);
						fFeedback.warn(kModule,  "Extension " + desc.fName + " is missing or has invalid manifest.");
					}
					else
					{
						//success - manifest is valid
						desc.fStatus = ExtensionDeploymentDescriptor.kStatusOk;

						// A non-dynamic extension moves from the hot list to the cold list, so the
						// profile lists it for loading at the next restart.
						if (!desc.fManifest.isDynamic())
						{
							fFeedback.info(kModule , "Extension " + desc.fName + " is not hot and will be loaded at next agent restart.");
							loadList.remove(desc.fName);
							bootLoadList.add(desc.fName);
						}
					}
				}

				// fDeploymentFailed collects failures from the manifest check above and from
				// earlier steps; a failed delete of this extension's old directory also counts.
				// The check here marks this descriptor Failed, so its Failed status is written to disk.
				if (fDeploymentFailed || failedDeletes.contains(desc.fName))
				{
					fDeploymentFailureCounter ++;
					loadList.remove(desc.fName);
					desc.fStatus = ExtensionDeploymentDescriptor.kStatusFailed;
				}

				//write deployment descriptor
				ExtendedFile deploymentFile = getDeploymentDescriptorFile(desc.fName);
				writeDeploymentFile(deploymentFile, desc);
				// Cleared per descriptor so that one failure does not mark the next extension in
				// loadDesc.
				fDeploymentFailed = false;
			}

			// Only extensions still in loadList, those unpacked with a valid dynamic manifest, are
			// written as hot; bootLoadList supplies the cold ones.
			Set<String> hotExtensions = new HashSet<String>(loadList);
			Set<String> coldExtensions = new HashSet<String>(bootLoadList);
			fWriter.writeProfile(hotExtensions, coldExtensions, true);

			// At runtime, each hot extension is polled until its holder has a held, valid lock
			// from notifyExtensionLoaded, the manager lists it as failed, or 59 one-second sleeps
			// pass.
			if (!bootLoad)
			{
				//wait for each hot extension to be loaded or to fail
				for (Iterator<String> i = loadList.iterator(); i.hasNext();)
				{
					String extension = i.next();
					DeploymentLock lock = null;
					int count = kMaxLockWaitTime;
					LockHolder lh = getExtensionLock(extension);

					while ((lock == null) || (!lock.hasLock()) || (!lock.isLockValid()))
					{
						synchronized (lh)
						{
							lock = lh.lock;
						}

						if ((lock != null) && (lock.hasLock()) && (lock.isLockValid()))
						{
							fFeedback.debug(kModule , "Detected lock on " + extension +  ", hasLock=" + lock.hasLock() + ", isLockValid=" +lock.isLockValid());
						}
						else
						{
							//wait until locked or failed
							try
							{
								if (--count > 0 )
								{
									fFeedback.debug(kModule , "Waiting for lock of " + extension);
									Thread.sleep(1000);
									if (fManager.getFailedExtensions().contains(extension))
									{
										fFeedback.debug(kModule , "Noticed failure on " + extension);
										break;
									}
								}
								else
								{
									fFeedback.debug(kModule , "Giving up waiting on " + extension);
									break;
								}
							}
							catch (InterruptedException ie)
							{
							}
						}
					}
				}
			}

			fFeedback.info(kModule, "Deployment complete.");
		}

	}


	/**
	 * Writes Name, InstallDate, Checksum and Status as "Key: value" lines, replacing any existing
	 * file; e.g. a Pending extension gets "Status: 1". Group permissions and owner are fixed only
	 * when the file is new; write errors are logged, not thrown.
	 */
	private void writeDeploymentFile(ExtendedFile dest, ExtensionDeploymentDescriptor desc)
	{
		try
		{
			//create parent dir if necessary
			File parent = dest.getParentFile();
			if (!parent.exists())
			{
				parent.mkdirs();
				AgentFileUtil.fixGroupPermissionsAndOwner(parent);
			}

			File file = dest.getFile();
			boolean newFile = !file.exists();
			FileOutputStream out = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(kDescriptorNameKey + ": " + desc.fName);
			writer.newLine();
			writer.write(kDescriptorInstallDateKey + ": " + desc.fInstallTime);
			writer.newLine();
			writer.write(kDescriptorChecksumKey + ": " + desc.fChecksum);
			writer.newLine();
			writer.write(kDescriptorStatusKey + ": " + desc.fStatus);
			writer.newLine();
			writer.close();
			if (newFile)
			{
				AgentFileUtil.fixGroupPermissionsAndOwner(file);

			}
		}
		catch (FileNotFoundException fnfe)
		{
			if (fFeedback != null)
			{
				fFeedback.error(kModule, "Cannot create deployment descriptor " + dest.getAbsolutePath() + " : " + fnfe.getMessage());
				if (fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Cannot create file: ", fnfe);
			}
		}
		catch (IOException ioe)
		{
			if (fFeedback != null)
			{
				fFeedback.error(kModule, "Cannot create deployment descriptor " + dest.getAbsolutePath() + " : " + ioe.getMessage());
				if (fFeedback.isDebugEnabled(kModule))
					fFeedback.debug(kModule, "Cannot create file: ", ioe);
			}
		}
	}

	/**
	 * Returns the trimmed text after the first colon, so "Checksum: abc" gives "abc" and "X:
	 * 12:30" gives "12:30"; returns null when there is no colon or the colon is the first
	 * character.
	 */
	private String readDeploymentFileValue(String line)
	{
		int start = line.indexOf(':');

		String result = null;
		if (start > 0)
			result = line.substring(start + 1).trim();
		return result;
	}


	/**
	 * Reads the given deployment descriptor file, using the cache if the file is unchanged.
	 * @param file deployment descriptor file
	 * @return deployment descriptor object representing the deployed extension
	 */
	public synchronized ExtensionDeploymentDescriptor readDeploymentFile(ExtendedFile file)
	{
		// The absolute path is the cache key; a cached descriptor is returned only while the
		// file's lastModified equals the stored timestamp.
		String name = file.getAbsolutePath();

		DeploymentDescriptorCacheEntry entry = fDescriptorCache.get(name);
		if ((entry != null) && (entry.timeStamp == file.getFile().lastModified()))
			return entry.descriptor;

		if (fFeedback.isDebugEnabled(kModule))
		{
			fFeedback.debug(kModule, "Descriptor cache size is " + fDescriptorCache.size());
			fFeedback.debug(kModule, "Reading descriptor from: " + name);
		}
		ExtensionDeploymentDescriptor result = new ExtensionDeploymentDescriptor();
		try
		{
			FileInputStream in = new FileInputStream(file.getFile());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			while (line != null)
			{
				if (line.startsWith(kDescriptorNameKey))
					result.setName(readDeploymentFileValue(line));
				if (line.startsWith(kDescriptorInstallDateKey))
					result.fInstallTime = readDeploymentFileValue(line);
				if (line.startsWith(kDescriptorChecksumKey))
					result.fChecksum = readDeploymentFileValue(line);
				if (line.startsWith(kDescriptorStatusKey))
					result.fStatus = Integer.valueOf(readDeploymentFileValue(line)).intValue();
				line = reader.readLine();
			}
			reader.close();
			// The manifest is always re-read from disk, not taken from the manifest cache, each
			// time the descriptor is parsed again.
			result.fManifest = getExtensionManifest(result.fName, true);
			entry = new DeploymentDescriptorCacheEntry();
			entry.timeStamp = file.getFile().lastModified();
			entry.descriptor = result;
			fDescriptorCache.put(name, entry);
		}
		catch (FileNotFoundException fnfe)
		{
			// On a read error the partly filled descriptor is still returned and nothing is
			// cached, so the next call reads the file again.
			fFeedback.error(kModule, "Cannot read deployment descriptor " + file.getAbsolutePath() + " : " + fnfe.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot read file: ", fnfe);
		}
		catch (IOException ioe)
		{
			fFeedback.error(kModule, "Cannot read deployment descriptor " + file.getAbsolutePath() + " : " + ioe.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule, "Cannot read file: ", ioe);
		}

		return result;
	}


	/**
	 * Deletes all files and subdirectories under dir.
	 * Returns true if all deletions were successful.
	 * If a deletion fails, the method stops attempting to delete and returns false.
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			// The first and last child names swap places, so the recursive deletion starts with
			// the entry dir.list() returned last.
			if (children.length > 0)
			{
				String temp = children[0];
				children[0] = children[children.length - 1];
				children[children.length - 1] = temp;
			}
			// The first child that cannot be deleted stops the walk and leaves the rest of the
			// tree in place.
			for (int i=0; i<children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		boolean result = dir.delete();
		// A failed delete is retried up to five times after a garbage collection request and a 500
		// ms sleep, adding at most about 2.5 s for each stubborn entry.
		for (int i = 0; (!result) && (i < 5); i++)
		{
			try
			{
				System.gc();
				Thread.sleep(500);
			}
			catch (InterruptedException ie){}
			result = dir.delete();
		}

		return result;
	}

	public IModuleFeedbackChannel getFeedback()
	{
		return fFeedback;
	}

	public Module getModule()
	{
		return kModule;
	}

	public ExtendedFile getExtensionDirectory()
	{
		return fExtensionsDir;
	}

	public ExtendedFile getDeployDirectory()
	{
		return fDeployDir;
	}

	public IResource getExtensionProfileResource()
	{
		return fExtensionProfileResource;
	}

	public DeploymentLock getDeploymenLock()
	{
		return fLock;
	}

	public DeploymentLock getProfileLock()
	{
		return fProfileLock;
	}


	/**
	 * Describes one bundle: its archive, target directory, checksum, install time, status and
	 * manifest. Status is written to and read from the descriptor file as a plain integer.
	 */
	public static class ExtensionDeploymentDescriptor
	{
		public static final int kStatusOk = 0;
		public static final int kStatusPending = 1;
		public static final int kStatusFailed = 2;

		ExtendedFile fTarGzFile;
		ExtendedFile fTargetDirectory;
		String fChecksum;
		String fName;
		String fInstallTime;
		int fStatus = kStatusOk;
		ExtensionManifest fManifest;

		public void setName(String name)
		{
			fName = name;
			setTarGzFile();
			setTargetDirectory();
		}

		private void setTarGzFile()
		{
			// Uses the static deploy directory, so this works only after
			// IAgentService_startService has set it.
			fTarGzFile = new ExtendedFile(fDeployDir.getAbsolutePath() + File.separator + fName + ".tar.gz");
		}

		private void setTargetDirectory()
		{
			fTargetDirectory = new ExtendedFile(fExtensionsDir.getAbsolutePath() + File.separator + fName);
		}
	}


	public static class DeploymentDescriptorCacheEntry
	{
		long timeStamp;
		ExtensionDeploymentDescriptor descriptor;
	}

	/**
	 * A LinkedHashMap in insertion order, so removeEldestEntry evicts the entry inserted earliest
	 * once the size passes kMaxExpectedExtensions. Reads and writes in this class go through the
	 * synchronized readDeploymentFile.
	 */
	public static class DeploymentDescriptorCache<K,V> extends LinkedHashMap<K,V>
	{
		private static final long	serialVersionUID	= 1L;

		protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
		{
			return size() > kMaxExpectedExtensions;
		}
	}

	//keyed by deployment descriptor file path
	public static Map<String, DeploymentDescriptorCacheEntry> fDescriptorCache = new DeploymentDescriptorCache<String, DeploymentDescriptorCacheEntry>();



	public ExtendedFile getDeploymentDescriptorFile(String extension)
	{
		// Example: extension "foo" gives <extensions>/foo/.deployment.
		return new ExtendedFile(fExtensionsDir + File.separator + extension + File.separator + kDeploymentFileName);
	}

	//acquire shared lock and hold lock until unloaded
	public void notifyExtensionLoaded(String extension)
	{
		ExtendedFile file = getDeploymentDescriptorFile(extension);
		// Only extensions with a descriptor file get a lock; the lock is stored in the holder only
		// if initialize succeeds.
		if (file.exists())
		{
			fFeedback.info(kModule, "Notified of extension " + extension + " loaded.");
			LockHolder lh = getExtensionLock(extension);
			synchronized(lh)
			{
				DeploymentLock lock = new DeploymentLock(this);
				if (lock.initialize(file))
				{
					lock.acquireSharedLock();
					lh.lock = lock;
				}
			}
		}
	}

	/**
	 * Releases and closes the shared lock and clears the holder; the cleared holder is the signal
	 * the unload wait in deployExtensions polls for.
	 */
	public void notifyExtensionUnloaded(String extension)
	{
		LockHolder lh = getExtensionLock(extension);
		synchronized(lh)
		{
			DeploymentLock lock = lh.lock;
			if (lock != null)
			{
				fFeedback.info(kModule , "Notified of extension " + extension + " unloaded.");
				lock.releaseLock();
				lock.closeLock();
				lh.lock = null;
			}
		}
	}

	public void notifyConfigurationWatcher()
	{
		// Asks the configuration watcher to check for a change, passing the configured profile
		// read delay.
		fConfigurationWatcher.checkForChange(fProfileReadDelay);
	}

	/**
	 * At runtime the caller blocks until the exclusive lock is acquired. At boot it polls: e.g. a
	 * 15000 ms timeout gives 150 tries 100 ms apart, and a timeout below 100 gives no tries and
	 * returns false at once.
	 */
	private boolean lockDeploymentDir(boolean bootLoad)
	{
		if (!bootLoad)
		{
			fFeedback.debug(kModule , "Getting exclusive deploy lock");
			getDeploymenLock().acquireExclusiveLock();
			fFeedback.debug(kModule , "Acquired exclusive deploy lock");
			return true;
		}
		else
		{

			long start = System.currentTimeMillis();

			for (int i = 0; i < (fDeploymentLockTimeoutAtBoot / 100); i++)
			{
				fFeedback.debug(kModule , "Trying to get exclusive deploy lock after " + (System.currentTimeMillis() - start) + " ms");

				if (getDeploymenLock().tryExclusiveLock() != null)
				{
					fFeedback.debug(kModule , "Acquired exclusive deploy lock");
					return true;
				}

				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie) {}
			}

			long waited = System.currentTimeMillis() - start;
			fFeedback.warn(kModule, "Failed to get exclusive deploy lock after waiting " + waited +  " ms, this may result with some extensions not loaded.");
			return false;
		}
	}

	private boolean releaseDeploymentDir()
	{
		fFeedback.debug(kModule , "Releasing exclusive deploy lock");
		getDeploymenLock().releaseLock();
		fFeedback.debug(kModule , "Released exclusive deploy lock");

		return true;
	}


	public void checkFilesAndDeploy(boolean bootLoad)
	{
		/* check for sustainability metric service */
		SustainabilityService sustainabilityService = SustainabilityService.getSustainabilityServiceInstance();
		// When metrics are enabled, the deployment status is set to 1 for the pass and back to 0
		// after it completes.
		boolean doSustainabilityMetrics = sustainabilityService != null && sustainabilityService.isSustainabilityMetricsEnabled();

		if(doSustainabilityMetrics)
		{
			sustainabilityService.setOptionalExtensionsDeploymentStatus(1);
			fDeploymentStartTime  = System.currentTimeMillis();
		}

		// Returns before the try block, so a lock that was never acquired is not released.
		if (!lockDeploymentDir(bootLoad))
			return;

		try
		{
			if ((fDeployDir != null) && (fDeployDir.isDirectory()))
			{
				// Filename filter for *.tar.gz
				FilenameFilter filterOnlyExtensions = new java.io.FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.endsWith(".tar.gz");
					}
				};

				File[] files = fDeployDir.listFiles(filterOnlyExtensions);

				List<ExtensionDeploymentDescriptor> newExtensions = new ArrayList<ExtensionDeploymentDescriptor>(10);
				List<ExtensionDeploymentDescriptor> upgradedExtensions = new ArrayList<ExtensionDeploymentDescriptor>(10);
				List<ExtensionDeploymentDescriptor> deletedExtensions = new ArrayList<ExtensionDeploymentDescriptor>(10);

				/*
				first loop through source files and accumulate extension changes that require deployment
				*/
				for (int i = 0; i < files.length; i++)
				{
					String archive = files[i].getName();

					// A name that is exactly ".tar.gz" has its suffix at index 0 and is skipped.
					int suffixIndex = archive.indexOf(".tar.gz");
					if (suffixIndex < 1)
					{
						continue;
					}

					String targetDirName = archive.substring(0, suffixIndex);
					ExtendedFile targetDir = new ExtendedFile(fExtensionsDir + File.separator + targetDirName);

					ExtensionDeploymentDescriptor desc = new ExtensionDeploymentDescriptor();
					desc.fTarGzFile = new ExtendedFile(files[i]);
					desc.fTargetDirectory = targetDir;
					desc.fName = targetDirName;
					desc.fChecksum = JTarCompressionUtils.getMD5Checksum(desc.fTarGzFile);
					Date now = new Date();
					desc.fInstallTime = now.toString();


					fFeedback.debug(kModule , "DeploymentWatcher checking " + archive);

					// An archive without a checksum is ignored for this pass; an archive whose
					// target directory already exists is handled by the directory loop below.
					if (desc.fChecksum == null)
						continue;
					if (!targetDir.exists())
					{
						newExtensions.add(desc);
						fFeedback.info(kModule , "DeploymentWatcher found new extension " + archive);
						fFeedback.info(kModule , "DeploymentWatcher target directory is " + targetDir.getAbsolutePath());
					}
				}

				// Second pass: only subdirectories that contain a descriptor are compared with
				// their archive in the deploy directory.
				File[] dirs = fExtensionsDir.listFiles();
				for (int i = 0; i < dirs.length; i++)
				{
					if (dirs[i].isDirectory())
					{
						ExtendedFile deploymentFile = getDeploymentDescriptorFile(dirs[i].getName());
						if (deploymentFile.exists())
						{
							ExtensionDeploymentDescriptor desc = readDeploymentFile(deploymentFile);
							if (!desc.fTarGzFile.exists())
							{
								// A missing archive counts as a deletion, except in a non-boot
								// pass for a cold extension marked Pending. Example: a cold
								// extension marked Pending at runtime is skipped on later runtime
								// scans and deleted at the next boot.
								if ((bootLoad) || (desc.fManifest == null) || (desc.fManifest.isDynamic()) || (desc.fStatus != ExtensionDeploymentDescriptor.kStatusPending))
								{
									fFeedback.info(kModule , "DeploymentWatcher found deleted extension " + desc.fTarGzFile.getAbsolutePath());
									deletedExtensions.add(desc);
								}
							}
							else
							{
								String newChecksum = JTarCompressionUtils.getMD5Checksum(desc.fTarGzFile);

								// A differing checksum marks an upgrade; the new value is stored
								// on the descriptor, which may be the cached object, and is
								// written to disk during loading.
								if ((newChecksum != null) && (!newChecksum.equals(desc.fChecksum)))
								{
									fFeedback.info(kModule , "DeploymentWatcher found upgraded extension " + desc.fTarGzFile.getAbsolutePath());
									desc.fChecksum = newChecksum;
									upgradedExtensions.add(desc);
								}
								// At boot, a Pending extension whose archive is still present is
								// deployed again through the new-extension path.
								if ((bootLoad) && (desc.fStatus == ExtensionDeploymentDescriptor.kStatusPending))
								{
									newExtensions.add(desc);
								}
							}
						}
					}
				}

				deployExtensions(newExtensions, upgradedExtensions, deletedExtensions, bootLoad);
			}

			// Set on every completed pass, but used only when metrics are enabled.
			fDeploymentFinishTime = System.currentTimeMillis();
			if(doSustainabilityMetrics)
			{
				sustainabilityService.setOptionalExtensionsLastDeploymentCycleTime(fDeploymentFinishTime - fDeploymentStartTime);
				sustainabilityService.setOptionalExtensionsDeploymentStatus(0);
				sustainabilityService.setOptionalExtensionsDeploymentCount(fDeploymentCounter);
				sustainabilityService.setOptionalExtensionsSuccessfulDeploymentCount(fDeploymentCounter - fDeploymentFailureCounter);
				sustainabilityService.setOptionalExtensionsFailedDeploymentCount(fDeploymentFailureCounter);
				sustainabilityService.setOptionalExtensionsTotalMetricCount(calculateTotalExtensions());
				sustainabilityService.setOptionalExtensionsLoadedMetricCount(fManager.calculateExtensionPBDsDuringLoad().size());
				sustainabilityService.setOptionalExtensionsFailedMetricCount(fManager.getFailedExtensions().size());
			}
		}
		finally
		{
			releaseDeploymentDir();
		}
	}


	public long calculateTotalExtensions()
	{
		// Filename filter to filter directories
		FilenameFilter filterOnlyExtensions = new java.io.FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return ((!name.equalsIgnoreCase("Extensions.profile")) &&
					    (!name.equalsIgnoreCase(kDeployDirectoryName)) &&
					    (!name.equalsIgnoreCase(kBackupDirectoryName)));
			}
		};
		// Counts every entry in the extensions directory, files as well as directories, except the
		// profile, deploy and backup names, matched without regard to case.
		return fExtensionsDir.listFiles(filterOnlyExtensions).length;
	}



	public long getProfileCheckInterval()
	{
		return kProfileMinimumInterval;
	}

	private ExtendedFile getExtensionManifestFile(String extension)
            throws IOException
    {
        // Built from the administrator's directory each call rather than from fExtensionsDir.
        return new ExtendedFile(fAdministrator.getOptionalExtensionDirectory()
                .getCanonicalPath() +
                java.io.File.separator + extension +
                java.io.File.separator + kMetaDataDirectoryName +
                java.io.File.separator + kManifestFileName);
    }


    /**
     * Joins the lines without separators and parses the result with Gson. Returns null if the file
     * is missing (logged as a warning) or if reading or parsing fails (logged as an error).
     */
    public ExtensionManifest readExtensionManifest(String extension)
    {
        ExtensionManifest result = null;
		String path = null;

        try
        {
            ExtendedFile file = getExtensionManifestFile(extension);
			path = file.getAbsolutePath();
            FileInputStream in = new FileInputStream(file.getFile());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = reader.readLine();
            StringBuilder jsonBuffer = new StringBuilder(line != null ? line : "");
            while (line != null)
            {
                line = reader.readLine();
                if (line != null)
                {
                    jsonBuffer.append(line);
                }
            }
            reader.close();
            // JsonSyntaxException from parseManifest is a JsonParseException, so it is caught
            // below.
            result = parseManifest(jsonBuffer.toString());
        }
        catch (JsonParseException jsonex)
        {
            fFeedback.error("Cannot parse extension manifest " + path + " : "
                    + jsonex.getMessage());
            if (fFeedback.isDebugEnabled())
            {
                fFeedback.debug("Cannot parse file: ", jsonex);
            }
        }
        catch (FileNotFoundException fnfe)
        {
            fFeedback.warn("Cannot find extension manifest " + path + " : " + fnfe.getMessage());
            if (fFeedback.isDebugEnabled())
            {
                fFeedback.debug("Cannot find file: ", fnfe);
            }
        }
        catch (IOException ioe)
        {
            fFeedback.error("Cannot read extension manifest " + path + " : " + ioe.getMessage());
            if (fFeedback.isDebugEnabled())
            {
                fFeedback.debug("Cannot read file: ", ioe);
            }
        }

        return result;
    }


    //cache of manifests read per extension
    private ConcurrentMap<String, ExtensionManifest> fManifestCache =  new ConcurrentHashMap<String, ExtensionManifest>();


    /**
     * With forceRead the cache is not consulted, but a fresh non-null result still replaces the
     * cached one; null results are never cached, so the next call reads the file again.
     */
    public ExtensionManifest getExtensionManifest(String extension, boolean forceRead)
    {
		ExtensionManifest result = null;
		if (!forceRead)
        	result = fManifestCache.get(extension);
        if (result == null)
        {
           	result = readExtensionManifest(extension);
            if (result != null)
                fManifestCache.put(extension, result);
        }
        return result;
    }

    public static ExtensionManifest parseManifest(String str)
            throws JsonSyntaxException
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // HTML escaping is disabled, so characters such as < and = keep their literal form in JSON
        // output; writeManifest uses the same setting.
        Gson gson = gsonBuilder.disableHtmlEscaping().create();

        ExtensionManifest em = gson.fromJson(str, ExtensionManifest.class);

        return em;
    }

    public static String writeManifest(ExtensionManifest mf)
    {
        // Serializes with the same Gson settings as parseManifest, so the output can be read back
        // by it.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.disableHtmlEscaping().create();

		String s = gson.toJson(mf, ExtensionManifest.class);

        return s;
    }


}
