/*
 * Entry point that passes its command-line arguments unchanged to AutoProbeConnectorCreator.main.
 */
package com.dorratra.introscope.api;

import com.dorratra.introscope.autoprobe.connector.AutoProbeConnectorCreator;

public class CreateAutoProbeConnector {
	public static void main(String[] args) {
		AutoProbeConnectorCreator.main(args);
	}
}
