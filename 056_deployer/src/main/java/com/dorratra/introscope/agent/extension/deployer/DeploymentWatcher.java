package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Watches the deployment directory for extension archives (.tar.gz). New,
 * upgraded and deleted extensions are passed to the Deployment Manager. A
 * second watcher notices changes of the extension profile.
 * 
 * @see DeploymentManager#deployExtensions(java.util.List, java.util.List,
 *      java.util.List, boolean)
 */
public class DeploymentWatcher implements Runnable {
  private final DeploymentManager fManager;
  private final Module kModule;
  private final IModuleFeedbackChannel fFeedback;
  private final ExtendedFile fExtensionsDir; // e.g. /ext
  private final ExtendedFile fDeploymentDir; // e.g. /ext/deploy
  private WatchService fWatcher;
  private Path fExtensionProfile;
  private WatchService fProfileWatcher;
  /**
   * Earliest time (ms) at which the next profile change may notify again. It starts at 0, so the
   * first change notifies at once.
   */
  private long fProfileWatcherStamp = 0l;
  static public final long kProfileMinimumInterval = 500; // ms

  private long fDeploymentStartTime = 0l;
  private long fDeploymentFinishTime = 0l;
  /**
   * Shared by all instances. This class only reads them, to report totals and the success count to
   * the sustainability service.
   */
  public static long fDeploymentCounter = 0l;
  public static long fDeploymentFailureCounter = 0l;
  public static boolean fDeploymentFailed = false;

  /**
   * Constructs the watcher
   * 
   * @param manager
   *          the manager which will be notified of extension archive changes
   */
  public DeploymentWatcher(DeploymentManager manager) {
    fManager = manager;
    kModule = manager.getModule();
    fFeedback = manager.getFeedback();
    fExtensionsDir = fManager.getExtensionDirectory();
    fDeploymentDir = fManager.getDeployDirectory();
    // Only the file name of this path is used. It is compared with watch events from the
    // extensions directory.
    fExtensionProfile = FileSystems.getDefault().getPath(
        fManager.getExtensionProfileResource().IResource_getLocation());

  }

  /**
   * Starts the watcher threads
   */
  public void start() {
    try {
      fWatcher = FileSystems.getDefault().newWatchService();
      Path deployDir = FileSystems.getDefault().getPath(
          fDeploymentDir.getAbsolutePath());
      // Registration covers only the direct entries of the deploy directory. Changes inside
      // subdirectories produce no events.
      deployDir.register(fWatcher, StandardWatchEventKinds.ENTRY_CREATE,
          StandardWatchEventKinds.ENTRY_MODIFY,
          StandardWatchEventKinds.ENTRY_DELETE);

      fProfileWatcher = FileSystems.getDefault().newWatchService();
      Path extensionProfileDir = FileSystems.getDefault().getPath(
          fExtensionsDir.getAbsolutePath());
      // A WatchService watches directories, not single files. So the profile's parent directory is
      // registered and events are filtered by file name in profileWatcherRun.
      extensionProfileDir.register(fProfileWatcher,
          StandardWatchEventKinds.ENTRY_MODIFY);

    } catch (IOException e) {
      fFeedback.error(kModule, "Failed to create filesystem watcher service: "
          + e.getMessage());
      fFeedback.debug(kModule, "Watcher creation failed", e);
      return;
    }

    Thread t = new Thread(this, "Deployment Watcher");
    // Daemon threads, so the watchers never keep the JVM alive on shutdown.
    t.setDaemon(true);
    t.start();

    Thread t2 = new Thread(new Runnable() {
      public void run() {
        profileWatcherRun();
      }

    }, "Extension Profile Watcher");
    t2.setDaemon(true);
    t2.start();

  }

  /**
   * A loop that is waiting for changes in the extension profile. When the
   * profile is modified, this method asks the configuration watcher to reload
   * the profile configuration parameters, at most once per
   * kProfileMinimumInterval.
   */
  public void profileWatcherRun() {
    // Runs for the life of the process. An interrupt while waiting is swallowed and the loop waits
    // again.
    while (true) {
      try {
        WatchKey key = fProfileWatcher.take();
        boolean fileChanged = false;
        for (WatchEvent<?> event : key.pollEvents()) {
          WatchEvent.Kind<?> kind = event.kind();
          @SuppressWarnings("unchecked")
          WatchEvent<Path> ev = (WatchEvent<Path>) event;
          Path fileName = ev.context();
          fFeedback.debug(kModule, "ProfileWatcer noticed " + kind.name()
              + ": " + fileName.getFileName());
          // The event context is relative to the watched directory, so only file names can be
          // compared.
          if (fileName.getFileName().equals(fExtensionProfile.getFileName())) {
            fileChanged = true;
          }
        }
        // Without reset the key is never queued again and no further profile events arrive.
        key.reset();
        if (fileChanged) {
          long now = System.currentTimeMillis();
          // Throttle example: a change at t=1000 notifies and sets the stamp to 1500. Changes up
          // to t=1500 are dropped, not deferred.
          if (fProfileWatcherStamp < now) {
            fFeedback.info(kModule, "Notifying ConfgirationWatcher.");
            fManager.notifyConfigurationWatcher();
            fProfileWatcherStamp = now + kProfileMinimumInterval;
          }
        }
      } catch (InterruptedException e) {

      }
    }

  }

  /**
   * Acquire an exclusive (write) lock to the deployment directory.
   * 
   * @param bootLoad
   *          true if this extension load is happening at agent startup
   * @return true if the lock was acquired
   */
  private boolean lockDeploymentDir(boolean bootLoad) {
    // During normal running, block until the exclusive lock is free.
    if (!bootLoad) {
      fFeedback.debug(kModule, "Getting exclusive deploy lock");
      fManager.getDeploymenLock().acquireExclusiveLock();
      fFeedback.debug(kModule, "Acquired exclusive deploy lock");
      return true;
    }

    // At boot, make 5 attempts 100 ms apart, about half a second in total. Then give up so startup
    // is not held.
    for (int i = 0; i < 5; i++) {
      fFeedback.debug(kModule, "Trying to get exclusive deploy lock");
      if (fManager.getDeploymenLock().tryExclusiveLock() != null) {
        fFeedback.debug(kModule, "Acquired exclusive deploy lock");
        return true;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }

    }
    fFeedback.debug(kModule, "Failed to get exclusive deploy lock");
    return false;

  }

  /**
   * Release the exclusive lock to the deployment directory. Called after the
   * deployment is done.
   * 
   * @return true if the lock was released
   * 
   */
  private boolean releaseDeploymentDir() {
    fFeedback.debug(kModule, "Releasing exclusive deploy lock");
    fManager.getDeploymenLock().releaseLock();
    fFeedback.debug(kModule, "Released exclusive deploy lock");
    return true;

  }

  /**
   * Checks the deployment directory for new, upgraded and deleted extension
   * archives and passes them to the manager for deployment. Reports the
   * deployment cycle to the sustainability service.
   * 
   * @param bootLoad
   *          true if this check is happening at agent startup; extensions in
   *          status 1 are then deployed again
   */
  public void checkFilesAndDeploy(boolean bootLoad) {

    // Tell sustainability service that optional extensions are being deployed
    SustainabilityService sustainabilityService = SustainabilityService
        .getSustainabilityServiceInstance();
    if (sustainabilityService != null) {
      sustainabilityService
          .setOptionalExtensionsDeploymentStatus(1);
    }
    fDeploymentStartTime = System.currentTimeMillis();

    // Return before the try block, so the finally never releases a lock that was not acquired.
    if (!lockDeploymentDir(bootLoad)) {
      return;
    }

    try {
      // If the deploy directory is missing, nothing is deployed, but timing and counters are still
      // reported.
      if (fDeploymentDir != null && fDeploymentDir.isDirectory()) {
        FilenameFilter filterOnlyExtensions = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name.endsWith(".tar.gz");
          }
        };
        File[] files = fDeploymentDir.listFiles(filterOnlyExtensions);
        List<DeploymentManager.ExtensionDeploymentDescriptor> newExtensions = new ArrayList<DeploymentManager.ExtensionDeploymentDescriptor>(
            10);
        List<DeploymentManager.ExtensionDeploymentDescriptor> upgradedExtensions = new ArrayList<DeploymentManager.ExtensionDeploymentDescriptor>(
            10);
        List<DeploymentManager.ExtensionDeploymentDescriptor> deletedExtensions = new ArrayList<DeploymentManager.ExtensionDeploymentDescriptor>(
            10);

        // check for new files
        for (int i = 0; i < files.length; i++) {
          String archive = files[i].getName();
          // Takes the text before the first ".tar.gz", e.g. "foo.tar.gz" gives "foo". Index 0 (a
          // bare ".tar.gz") is skipped because the name would be empty.
          int suffixIndex = archive.indexOf(".tar.gz");
          if (suffixIndex >= 1) {
            String targetDirName = archive.substring(0, suffixIndex);
            ExtendedFile targetDir = new ExtendedFile(fExtensionsDir + File.separator + targetDirName);
            DeploymentManager.ExtensionDeploymentDescriptor desc = new DeploymentManager.ExtensionDeploymentDescriptor();
            desc.fTarGzFile = new ExtendedFile(files[i]);
            desc.fTargetDirectory = targetDir;
            desc.fName = targetDirName;
            desc.fChecksum = CompressionUtils.getMD5Checksum(desc.fTarGzFile);
            Date now = new Date();
            desc.fInstallTime = now.toString();

            fFeedback.debug(kModule, "DeploymentWatcher checking " + archive);
            // New only when no target directory exists yet. An archive whose checksum cannot be
            // computed is not deployed as new.
            if (desc.fChecksum != null && !targetDir.exists()) {
              // this is a new extension
              newExtensions.add(desc);
              fFeedback.info(kModule, "DeploymentWatcher found new extension "
                  + archive);
              fFeedback.info(kModule,
                  "DeploymentWatcher target directory is "
                      + targetDir.getAbsolutePath());

            }
          }
        }

        // check for upgrades and deletions
        File[] dirs = fExtensionsDir.listFiles();
        for (int i = 0; i < dirs.length; i++) {
          if (dirs[i].isDirectory()) {
            // look for the deployment descriptor file of this directory

            ExtendedFile deploymentFile = fManager
                .getDeploymentDescriptorFile(dirs[i].getName());
            // Subdirectories without a deployment descriptor, such as the deploy directory, are
            // ignored.
            if (deploymentFile.exists()) {
              DeploymentManager.ExtensionDeploymentDescriptor desc = fManager
                  .readDeploymentFile(deploymentFile);
              // The archive recorded in the descriptor is gone from the deploy directory, so the
              // extension counts as deleted.
              if (!desc.fTarGzFile.exists()) {
                fFeedback.info(kModule,
                    "DeploymentWatcher found deleted extension "
                        + desc.fTarGzFile.getAbsolutePath());
                deletedExtensions.add(desc);
              } else {
                String newChecksum = CompressionUtils
                    .getMD5Checksum(desc.fTarGzFile);
                // A null checksum (unreadable archive) is not treated as an upgrade.
                if (newChecksum != null && !newChecksum.equals(desc.fChecksum)) {
                  // this is an upgraded extension
                  fFeedback.info(kModule,
                      "DeploymentWatcher found upgraded extension "
                          + desc.fTarGzFile.getAbsolutePath());
                  // The descriptor handed to the manager carries the new checksum.
                  desc.fChecksum = newChecksum;
                  upgradedExtensions.add(desc);
                }
                // At boot, extensions in status 1 are deployed again
                if (bootLoad
                    && desc.fStatus == 1) {
                  newExtensions.add(desc);
                }
              }
            }
          }
        }

        // deploy whatever we have
        fManager.deployExtensions(newExtensions, upgradedExtensions,
            deletedExtensions, bootLoad);
      }
      fDeploymentFinishTime = System.currentTimeMillis();

      // Tell sustainability service that optional extensions have been deployed
      sustainabilityService = SustainabilityService
          .getSustainabilityServiceInstance();
      if (sustainabilityService != null) {
        sustainabilityService
            .setOptionalExtensionsLastDeploymentCycleTime(fDeploymentFinishTime
                - fDeploymentStartTime);
        sustainabilityService
            .setOptionalExtensionsDeploymentStatus(0);

        sustainabilityService
            .setOptionalExtensionsDeploymentCount(fDeploymentCounter);
        // Successes are derived: 10 deployments with 2 failures report 8.
        sustainabilityService
            .setOptionalExtensionsSuccessfulDeploymentCount(fDeploymentCounter
                - fDeploymentFailureCounter);
        sustainabilityService
            .setOptionalExtensionsFailedDeploymentCount(fDeploymentFailureCounter);
        sustainabilityService
            .setOptionalExtensionsTotalMetricCount(calculateTotalExtensions());
      }
    } finally {
      // Released even when deployment throws, so the next cycle can lock again.
      releaseDeploymentDir();
    }

  }

  /**
   * Waits for changes of extension archives in the deployment directory and
   * for the directory to stabilize i.e. files stay still. A poll timeout also
   * triggers a check.
   * 
   * Then tells the manager to deploy the changed extension archives.
   */
  public void run() {
    try {
      Thread.sleep(15000); // initial delay
    } catch (InterruptedException e) {
    }
    try {
      while (true) {
        try {
          while (true) {
            // wait for deployment changes
            WatchKey key = fWatcher.poll(30, TimeUnit.SECONDS);
            boolean fileChanged = false;
            if (key == null) {
              break;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
              WatchEvent.Kind<?> kind = event.kind();

              @SuppressWarnings("unchecked")
              WatchEvent<Path> ev = (WatchEvent<Path>) event;
              Path fileName = ev.context();
              if (fileName.toString().endsWith(".tar.gz")) {
                fileChanged = true;
                fFeedback.info(kModule, "Noticed " + kind.name() + ": "
                    + fileName.getFileName());
              } else {
                fFeedback.debug(kModule, "Noticed " + kind.name() + ": "
                    + fileName.getFileName());
              }
            }
            key.reset();

            // Events for non-archive files never trigger a check.
            if (!fileChanged) {
              continue;
            }
            // wait for deployment done
            while (key != null) {
              key = fWatcher.poll(1, TimeUnit.SECONDS);
              if (key != null) {
                for (@SuppressWarnings("unused")
                WatchEvent<?> event : key.pollEvents()) {
                }
                key.reset();
              }
            }
            break;
          }
        } catch (InterruptedException e) {
        }
        // Reached after a poll timeout, after the quiet period, or after an interrupt.
        checkFilesAndDeploy(false);
      }
    } catch (ThreadDeath td) {
      // ThreadDeath is rethrown so Thread.stop still ends the thread.
      throw td;
    } catch (Throwable t) {
      // Any other Throwable ends the loop. No further deployments happen until the agent restarts.
      try {
        fFeedback
            .error(
                kModule,
                "Error occured in Extension Deployer, the feature is disabled: " + t.getMessage());
        if (fFeedback.isDebugEnabled(kModule)) {
          fFeedback.debug(kModule, "Extension Deployer Thread uncaught exception: ", t); // dump exception
        }
      } catch (ThreadDeath td2) {
        // This means that we are really going down ...
        throw td2;
      } catch (Throwable ix) {
        // nothing can be done
      }
    }

  }

  public long calculateTotalExtensions()
  {
    // Counts every entry of the extensions directory, files and directories alike, except the
    // profile, deploy and backup. Names are matched case-insensitively.
    FilenameFilter filterOnlyExtensions = new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return !name.equalsIgnoreCase("Extensions.profile")
            && !name.equalsIgnoreCase("deploy")
            && !name.equalsIgnoreCase("backup");
      }
    };
    return fExtensionsDir.listFiles(filterOnlyExtensions).length;
  }

}
