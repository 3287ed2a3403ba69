package com.dorratra.introscope.agent.extension.deployer;

/**
 * Watches the deploy directory for extension archives and the extension profile for edits, and
 * tells the deployment manager. The manager makes it by its no-argument constructor.
 */
public interface IDeploymentWatcher {

	/**
	 * Starts watching on daemon threads of its own.
	 * 
	 * @param manager
	 *            the manager that deploys the archives found and reloads the profile
	 */
	public void start(DeploymentManager manager);
}
