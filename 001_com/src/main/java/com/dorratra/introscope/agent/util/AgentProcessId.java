package com.dorratra.introscope.agent.util;

import java.lang.management.ManagementFactory;

public class AgentProcessId {
	private static String pid = "unknown";
	
	static {
		// On common JVMs the runtime name looks like "12345@host", giving "12345". Without an '@'
		// after the first character, pid stays "unknown".
		String epAgentProcessID = ManagementFactory.getRuntimeMXBean().getName();
		if (epAgentProcessID != null) {
			int atSymbol = epAgentProcessID.indexOf("@");
			if (atSymbol > 0) {
				pid = epAgentProcessID.substring(0, atSymbol);
			}
		}
	}
	
	/**
	 * Returns the pid of the current VM/process.
	 * 
	 * @return pid of the current VM/process.
	 */
	public static String get() {
		return pid;
	}
}
