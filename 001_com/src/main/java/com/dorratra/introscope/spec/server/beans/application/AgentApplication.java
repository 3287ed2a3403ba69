/*
 * Records one web application as deployed on one agent: its name, root servlet context path,
 * web.xml text and an optional property map. Instances are written and read through
 * IConstructorExternalizable, and two instances are equal when they share the same agent and
 * application name.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class AgentApplication implements IConstructorExternalizable {

	private final AgentName fAgent;

	private final String fApplicationName;

	private final String fRootServletContextPath;

	private String fWebXml;

	private HashMap fProperties;

	/**
	 * Rebuilds an instance from a stream; the reads must stay in exactly the order that
	 * writeExternal writes.
	 */
	public AgentApplication(ObjectInput in) throws IOException,
			ClassNotFoundException {
		fAgent = (AgentName) in.readObject();
		fApplicationName = in.readUTF();
		fRootServletContextPath = in.readUTF();
		// writeUTF and readUTF need a non-null string, so an instance built with a null path or
		// web.xml cannot be written.
		fWebXml = in.readUTF();
		fProperties = (HashMap) in.readObject();
	}

	/**
	 * fProperties stays null here; writeObject and readObject carry that null through a round
	 * trip.
	 */
	public AgentApplication(AgentName agent, String applicationName, String path, String xml) {
		fAgent = agent;
		fApplicationName = applicationName;
		fRootServletContextPath = path;
		fWebXml = xml; 
	}
	
	/**
	 * Only the agent and the application name count, so the same application on the same agent
	 * matches even when its path, web.xml or properties differ.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AgentApplication) {
			AgentApplication other = (AgentApplication) obj;
			if (fAgent.equals(other.fAgent)
					&& fApplicationName.equals(other.fApplicationName)) {
				return true;
			}
			return false;
		}

		// Any object that is not an AgentApplication falls through to identity equality.
		return super.equals(obj);
	}
	
	public int hashCode() {
		// Hashes the agent's toString joined with the application name, so it depends on the same
		// two fields as equals.
		return (fAgent.toString() + fApplicationName).hashCode();
	}

	public String toString() {
		// Prints the agent's short name, for example "AgentX - Shop", while hashCode uses the
		// agent's toString.
		return fAgent.getAgentName() + " - " + fApplicationName;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fAgent);
		out.writeUTF(fApplicationName);
		out.writeUTF(fRootServletContextPath);
		out.writeUTF(fWebXml);
		out.writeObject(fProperties);
	}

	public AgentName getAgent() {
		return fAgent;
	}

	public String getApplicationName() {
		return fApplicationName;
	}

	public HashMap getProperties() {
		return fProperties;
	}
	
	public String getRootServletContextPath() {
		return fRootServletContextPath;
	}
	
	public String getWebXml() { 
		return fWebXml;
	}
}
