package com.dorratra.util.feedback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * A log wrapper that is configured with a Properties object.
 * 
 */

public class PropertyFileBasedFeedback extends ApplicationFeedback {

	public PropertyFileBasedFeedback(String applicationName, String moduleName, Properties props) {
		super(applicationName, moduleName, false);
		setConfiguration(props);
	}
	
	/**
	 * Create a log wrapper that is configured from a Properties file.
	 * 
	 * @param applicationName
	 * @param fileName
	 * @throws IOException
	 */
	public PropertyFileBasedFeedback(String applicationName, String fileName) throws IOException {
		// No module name is passed.
		this(applicationName, null, fileName);
	}

	/**
	 * Create a log wrapper that is configured from a Properties file.
	 * 
	 * @param applicationName
	 * @param inputProps
	 * @throws IOException
	 */
	public PropertyFileBasedFeedback(String applicationName, URL inputProps) throws IOException {
		this(applicationName, null, inputProps);
	}

	/**
	 * Create a log wrapper that is configured from a Properties file.
	 * 
	 * @param applicationName
	 * @param inputProps
	 * @throws IOException
	 */
	public PropertyFileBasedFeedback(String applicationName, String moduleName, URL inputProps) throws IOException {
		super(applicationName, moduleName, false);

		// Opened before the try, so a failed open leaves nothing to close. The finally block
		// closes the stream even when load fails.
		InputStream input = inputProps.openStream();
		Properties props;
		try{
            props = new Properties();
            props.load(input);
		} finally {
			input.close();
		}
		// Configuration is applied only after the file is fully read and closed.
		setConfiguration(props);
	}
	
	/**
	 * Create a log wrapper that is configured from a Properties file.
	 * 
	 * @param applicationName
	 * @param fileName
	 * @throws IOException
	 */
	public PropertyFileBasedFeedback(String applicationName, String moduleName, String fileName) throws IOException {
		// The file name becomes a file: URL (a relative path resolves against the working
		// directory), so files and URLs share one loading path.
		this(applicationName, moduleName, new File(fileName).toURI().toURL());
	}
}
