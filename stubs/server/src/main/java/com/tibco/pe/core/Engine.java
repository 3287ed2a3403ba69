/*
 * Stand-in for the TIBCO BusinessWorks process engine (com.tibco.pe.core.Engine; not served): the members the agent's
 * BusinessWorks extension calls. The engine keeps its deployment's properties (tibco.domain, tibco.deployment, name)
 * in the static field props, read through getString.
 */
package com.tibco.pe.core;

import java.util.Properties;

public class Engine {

	/** The running engine's properties; null until an engine has started. */
	public static EngineProperties props;

	/**
	 * The engine's properties, as the engine reads them from its deployment.
	 */
	public static class EngineProperties extends Properties {

		private static final long serialVersionUID = 1L;

		public String getString(String key) {
			return getProperty(key);
		}
	}

	/**
	 * Starts an engine with the given properties.
	 */
	public static void start(Properties deployment) {
		EngineProperties properties = new EngineProperties();
		properties.putAll(deployment);
		props = properties;
	}
}
