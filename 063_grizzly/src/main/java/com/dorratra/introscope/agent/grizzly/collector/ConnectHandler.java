/*
 * Static helpers that tear down the connections of one remote probe, looking them up in the
 * ConnectionHolder singleton; the class cannot be instantiated.
 */
package com.dorratra.introscope.agent.grizzly.collector;

import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyCommandConnection;
import com.dorratra.introscope.agent.grizzly.connections.GrizzlyDataConnection;

public class ConnectHandler {

	private ConnectHandler() {

	}

	/**
	 * Removes the bridge named by the command connection's route from the agent's server
	 * connection manager, and does nothing when there is no manager. ConnectionHolder's agent must
	 * already be set before this is called.
	 */
	public static void removeAgentConnection(GrizzlyCommandConnection commandConnection) {
		IServerConnectionManager isengardConn = ConnectionHolder.getInstance().getAgent().IAgent_getIsengardServerConnection();
		if(isengardConn != null) {
			isengardConn.removeNamedAgentBridge(commandConnection.getRoute());
		}
	}

	/**
	 * Returns true only when a command connection was found and closed. A data connection found on
	 * its own is closed, but the method still returns false. The map entries in ConnectionHolder
	 * are left in place.
	 */
	public static boolean disconnect(String instanceId) {
		if (instanceId == null || instanceId.isEmpty()) {
			return false;
		}
		GrizzlyCommandConnection commandConnection = ConnectionHolder.getInstance().getCommandConnection(instanceId);
		GrizzlyDataConnection dataConnection = ConnectionHolder.getInstance().getDataConnection(instanceId);

		boolean isDisconnected = false;
		if (commandConnection != null) {
			ConnectionHolder.getInstance()
					.logInfo("%%%% ConnectHandler:disconnect - Found Connection and terminating it for Instance = "
							+ instanceId);
			commandConnection.close();
			isDisconnected = true;
		}
		if (dataConnection != null) {
			dataConnection.close();
		}
		return isDisconnected;
	}

}
