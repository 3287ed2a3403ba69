/*
 * Groups the per-agent deployments of one named application in a map keyed by agent, so each agent
 * holds at most one entry. Entries can be added, removed by agent or found by the agent's full
 * name. The name and the whole map travel through writeExternal and the stream constructor, which
 * reads them back in the same order.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;

public class Application implements IConstructorExternalizable {

	private String fApplicationName;

	/**
	 * Keys are AgentName values taken from each entry's getAgent, and values are AgentApplication.
	 */
	private HashMap fAgentApplications = new HashMap(); // <AgentName, AgentApplication>

	public static final String kAppsCategory = "Frontends|Apps";

	/**
	 * Reads the name first and then the map, the order writeExternal uses; a missing class is
	 * rethrown as an IOException carrying only the cause's text.
	 */
	public Application(ObjectInput in) throws IOException {
		fApplicationName = in.readUTF();
		try {
			fAgentApplications = (HashMap) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		}
	}

	public Application(String appName) {
		fApplicationName = appName;
	}

	public String getApplicationName() {
		return fApplicationName;
	}

	/**
	 * A second entry for the same agent replaces the first, because put overwrites the existing
	 * key.
	 */
	public void addAgentApplication(AgentApplication agentApp) {
		fAgentApplications.put(agentApp.getAgent(), agentApp);
	}

	/**
	 * Returns the removed entry, or null when that agent had none.
	 */
	public AgentApplication removeAgentApplication(AgentName process) {
		return (AgentApplication) fAgentApplications.remove(process);
	}

	public AgentApplication getAgentApplication(String agentName) {
		// The map is keyed by the agent, so the name is matched against each agent's full name.
		Iterator it = fAgentApplications.values().iterator();
		// A linear scan that returns the first entry whose agent text matches, or null when
		// nothing matches or the map is empty.
		while (it.hasNext()) {
			AgentApplication agentApp = (AgentApplication) it.next();
			if (agentApp.getAgent().toString().equals(agentName)) {
				return agentApp;
			}
		}
		return null;
	}

	/**
	 * Returns a new array on each call, in the map's iteration order, which HashMap does not
	 * define.
	 */
	public AgentApplication[] getAgentApplications() {
		return (AgentApplication[]) fAgentApplications.values().toArray(
				new AgentApplication[0]);
	}

	public boolean equals(Object obj) {
		if (obj instanceof Application) {
			Application other = (Application) obj;

			// Equality depends on the name alone, so the agent entries are ignored.
			return fApplicationName.equals(other.fApplicationName);
		}

		return super.equals(obj);
	}

	public String toString() {
		return fApplicationName;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(fApplicationName);
		out.writeObject(fAgentApplications);
	}
}
