package com.ca.agent.extensions.dbmon.helper;

import com.ca.agent.extensions.dbmon.DBMonMetricsContext;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Reads and rewrites the extension's files (bundle.properties, the schema JSON files), and cuts
 * file names out of metric name parts that hold a file path (a data file of a tablespace, say).
 */
public class FileHelper {

	public String readFileAsString(String fileName) throws IOException {
		return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
	}

	public Properties getPropertiesFromFile(String fileName) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(fileName);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	public void reWriteFile(IModuleFeedbackChannel logger, String fileName, String content) throws IOException {
		Files.write(new File(fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
		logger.debug(DBMonMetricsContext.DBMON_MODULE, "Rewrote file " + fileName);
	}

	/**
	 * Whether the value is a file path: it holds a directory separator ('/' or '\').
	 */
	public boolean ifMetricContainsPath(String value) {
		return value != null && (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0);
	}

	/**
	 * The part of a path after its last directory separator.
	 */
	public String extractFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
