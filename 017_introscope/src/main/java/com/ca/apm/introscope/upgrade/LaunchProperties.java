package com.ca.apm.introscope.upgrade;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The properties of the Launcher, read from and written back to launch.properties.
 */
public class LaunchProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes these properties to the stream and closes it.
	 * 
	 * @param ostream the stream to write to, usually the launch.properties file.
	 * @throws IOException if the properties could not be written.
	 */
	public void store(OutputStream ostream) throws IOException {
		try {
			store(ostream, "Launcher properties");
		} finally {
			ostream.close();
		}
	}
}
