/*
 * Wraps the agent delegate built by the parent shim in a RemoteAgent that also receives this
 * shim's argument string.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.AgentShim;

public class RemoteAgentShim extends AgentShim {

	private String fArgs;

	public RemoteAgentShim(String mainClassName, String args) throws InterruptedException {
		super(mainClassName);
		fArgs = args;
	}

	protected void doCreateDelegate(String mainClassName) throws Throwable {
		super.doCreateDelegate(mainClassName);
		// The parent must build fDelegate first, because the RemoteAgent wraps that delegate and
		// replaces it.
		fDelegate = new RemoteAgent(fDelegate, fArgs);
	}
}
