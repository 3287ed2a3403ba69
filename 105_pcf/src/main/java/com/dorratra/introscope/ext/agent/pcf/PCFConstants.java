package com.dorratra.introscope.ext.agent.pcf;

/**
 * Constants of the Pivotal Cloud Foundry extension. The service declares its property names
 * itself; this type marks the classes that share the extension's constants.
 */
public interface PCFConstants {
}
