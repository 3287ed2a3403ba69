/*
 * Watches the deployment directory and the extension directory on two daemon threads and turns
 * file-system events into calls on the DeploymentManager. start must run first: it fills the
 * shared fields, registers both watch services and only then starts the threads, and it starts
 * neither thread when registration fails. The deployment thread runs a deploy check after archive
 * changes settle and also after each quiet 30-second poll. The profile thread forwards changes of
 * the extension profile file to the configuration watcher, at most once per profile-check
 * interval.
 */
package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

public class DeploymentWatcher implements Runnable, IDeploymentWatcher {

	private DeploymentManager fManager;

	private Module kModule;
	private IModuleFeedbackChannel fFeedback;

	private ExtendedFile fExtensionsDir;

	private ExtendedFile fDeploymentDir;

	private WatchService fWatcher;

	private Path fExtensionProfile;

	private FileSystem fs;

	private WatchService fProfileWatcher;

	/**
	 * Earliest time in milliseconds at which the next profile notification may be sent; zero lets
	 * the first change through.
	 */
	private long fProfileWatcherStamp = 0;


	public void start(DeploymentManager manager) {
		try {
			fManager = manager;

			kModule = fManager.getModule();
			fFeedback = fManager.getFeedback();

			fExtensionsDir = fManager.getExtensionDirectory();
			fDeploymentDir = fManager.getDeployDirectory();
			fs = FileSystems.getDefault();

			fExtensionProfile = fs.getPath(fManager.getExtensionProfileResource().IResource_getLocation());

			fWatcher = fs.newWatchService();
			Path deployDir = fs.getPath(fDeploymentDir.getAbsolutePath());
			// Create, modify and delete are watched here, while the extension directory below is
			// watched for modify only.
			deployDir.register(fWatcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);

			fProfileWatcher = fs.newWatchService();
			Path extensionProfileDir = fs.getPath(fExtensionsDir.getAbsolutePath());
			extensionProfileDir.register(fProfileWatcher, StandardWatchEventKinds.ENTRY_MODIFY);

		} catch (IOException e) {
			fFeedback.error(kModule, "Failed to create filesystem watcher service: " + e.getMessage());
	        fFeedback.debug(kModule, "Watcher creation failed", e);
			return;
		}

		Thread t = new Thread(this, "Deployment Watcher");
		// Daemon threads do not keep the JVM running once all other threads have ended.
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

	@SuppressWarnings("unchecked")
	private void profileWatcherRun() {
		WatchKey key;
		if (fProfileWatcher == null) {
			return;
		}
		while (true) {
			// wait for key to be signaled
			try {
				// Blocks until an event arrives; an interrupt only restarts the wait, so this loop
				// never exits.
				key = fProfileWatcher.take();
			} catch (InterruptedException x) {
				continue;
			}

			boolean fileChanged = false;
			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind<?> kind = event.kind();
				WatchEvent<Path> ev = (WatchEvent<Path>) event;
				Path fileName = ev.context();

				fFeedback.debug(kModule, "ProfileWatcher noticed " + kind.name() + ": " + fileName.getFileName());

				// Only file names are compared, since watch events carry paths relative to the
				// watched directory.
				if (fileName.getFileName().equals(fExtensionProfile.getFileName())) {
					fileChanged = true;
				}
			}

			// reset key so further events are delivered
			key.reset();

			if (fileChanged) {
				long now = System.currentTimeMillis();
				// With an interval of 5000, a change at time 1000 notifies and sets the stamp to
				// 6000; a change at 3000 is then dropped, not deferred.
				if (fProfileWatcherStamp < now) {
					fProfileWatcherStamp = now + fManager.getProfileCheckInterval();
					// The shared file lock is held while notifying, so that a holder of the
					// exclusive profile lock cannot overlap. finally releases it even if the
					// notification throws.
					synchronized (fManager.getProfileLock()) {
						try {
							fManager.getProfileLock().acquireSharedLock();
							fFeedback.info(kModule, "Notifying ConfigurationWatcher.");
							fManager.notifyConfigurationWatcher();
						} finally {
							fManager.getProfileLock().releaseLock();
						}
					}
				}
			}
		}

	}

	@SuppressWarnings("unchecked")
	public void run() {
		try {
			// Initial 15-second delay before the first check; an interrupt only shortens it.
			Thread.sleep(15 * 1000);
		} catch (InterruptedException e1) {
		}
		
		try {
			while (true) {
				WatchKey key = null;
				try {
					while (true) {
						key = fWatcher.poll(30, TimeUnit.SECONDS);
						boolean fileChanged = false;
						// A quiet 30-second poll leaves the inner loop, so checkFilesAndDeploy
						// still runs periodically without any events.
						if(key == null){
							break;
						}
						for (WatchEvent<?> event : key.pollEvents()) {
							WatchEvent.Kind<?> kind = event.kind();
							WatchEvent<Path> ev = (WatchEvent<Path>) event;
							Path fileName = ev.context();
							
							if(fileName.toString().endsWith(".tar.gz")) {
								fileChanged = true;
								fFeedback.info(kModule, "Noticed " + kind.name() + ": " + fileName.getFileName());
							} else {
								fFeedback.debug(kModule, "Noticed " + kind.name() + ": " + fileName.getFileName());
							}
						}
						key.reset();
						// Events that touch no .tar.gz name keep the loop polling without
						// triggering a deploy.
						if(!fileChanged){
							continue;
						}

						// drain further events until the directory is quiet
						while (key != null) {
							key = fWatcher.poll(1, TimeUnit.SECONDS);
							if (key != null) {
								for (WatchEvent<?> event : key.pollEvents()) {
								}
								key.reset();
							}
						}
						break;
					}
				} catch (InterruptedException x) {
				}
				
				// Also reached after an interrupt during polling.
				fManager.checkFilesAndDeploy(false);
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			// Any other error ends this thread after logging, so no further deploy checks run from
			// it; ThreadDeath is rethrown so the thread can still be stopped.
			try {
				fFeedback.error(kModule, "Error occured in Extension Deployer, the feature is disabled: " + t.getMessage());
				if (fFeedback.isDebugEnabled(kModule)) {
					fFeedback.debug(kModule, "Extension Deployer Thread uncaught exception: ", t);
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t2) {
			}
		}

	}

}
