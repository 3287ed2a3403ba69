package com.ca.apm.introscope.launch;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the Agent or the Agent launcher from its jar apart from the application's class path.
 * It can be closed without a checked exception, which releases the jar, e.g. after an update
 * was validated.
 */
public class AgentClassLoader extends URLClassLoader {

	/**
	 * @param urls the jars to load from.
	 * @param parent the loader asked first.
	 */
	public AgentClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Closes the jars opened by this loader. A failure to close is ignored.
	 */
	@Override
	public void close() {
		try {
			super.close();
		} catch (IOException e) {
			System.out.println("Problems during closing the agent class loader: " + e.getMessage());
		}
	}
}
