package com.dorratra.introscope.api;

import com.dorratra.introscope.agent.sqlagent.SQLAgentVersionPrinter;

/**
 * Main to print version for SQL agent.
 */
public class IntroscopeSQLAgentVersion {

	public static void main(String[] args) {

		// Passes the arguments through unchanged, so this class only adds an entry point under the
		// api package.
		SQLAgentVersionPrinter.main(args);
	}
}
