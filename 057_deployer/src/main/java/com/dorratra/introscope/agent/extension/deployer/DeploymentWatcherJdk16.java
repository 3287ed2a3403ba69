package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.File;

/**
 * The deployment watcher for JVMs without java.nio.file: it polls the deploy directory and the
 * extension profile instead of being told of their changes. Both are looked at every profile check
 * interval of the manager; the archives are deployed when their listing has settled after a change,
 * and at least every 30 seconds.
 */
public class DeploymentWatcherJdk16 implements Runnable, IDeploymentWatcher {

	private static final long kDeployCheckInterval = 30 * 1000;

	private DeploymentManager fManager;

	private Module kModule;

	private IModuleFeedbackChannel fFeedback;

	private File fProfile;

	public void start(DeploymentManager manager) {
		fManager = manager;
		kModule = fManager.getModule();
		fFeedback = fManager.getFeedback();
		fProfile = new File(fManager.getExtensionProfileResource().IResource_getLocation());

		Thread t = new Thread(this, "Deployment Watcher");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The names and modification times of the archives in the deploy directory, as one string.
	 */
	private String listArchives() {
		StringBuilder listing = new StringBuilder();
		File[] files = fManager.getDeployDirectory().listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".tar.gz")) {
					listing.append(files[i].getName()).append('/').append(files[i].lastModified()).append('/')
							.append(files[i].length()).append(';');
				}
			}
		}
		return listing.toString();
	}

	public void run() {
		try {
			long profileStamp = fProfile.lastModified();
			String archives = listArchives();
			long lastCheck = System.currentTimeMillis();
			boolean pending = false;
			while (true) {
				try {
					Thread.sleep(fManager.getProfileCheckInterval());
				} catch (InterruptedException e) {
				}

				long stamp = fProfile.lastModified();
				if (stamp != profileStamp) {
					profileStamp = stamp;
					fFeedback.info(kModule, "Notifying ConfigurationWatcher.");
					synchronized (fManager.getProfileLock()) {
						try {
							fManager.getProfileLock().acquireSharedLock();
							fManager.notifyConfigurationWatcher();
						} finally {
							fManager.getProfileLock().releaseLock();
						}
					}
				}

				// An archive still being copied changes its length or time between two looks, so a
				// changed listing is deployed only once a later look finds it unchanged.
				String now = listArchives();
				if (!now.equals(archives)) {
					archives = now;
					pending = true;
				} else if (pending || System.currentTimeMillis() - lastCheck >= kDeployCheckInterval) {
					pending = false;
					fManager.checkFilesAndDeploy(false);
					lastCheck = System.currentTimeMillis();
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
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
