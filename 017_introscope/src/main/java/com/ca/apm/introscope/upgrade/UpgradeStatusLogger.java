package com.ca.apm.introscope.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Date;

/**
 * Records the course of an Agent upgrade in a status log next to the staged upgrade and, when the
 * upgrade ends, appends that log with its result to the Agent's upgrade status log.
 */
public class UpgradeStatusLogger {

	private static final String kLine = System.getProperty("line.separator");

	/**
	 * The status log of this upgrade.
	 */
	private final File fLogFile;

	/**
	 * Creates the logger and starts the status log of this upgrade.
	 * 
	 * @param logFile the status log of this upgrade.
	 * @throws IOException if the status log cannot be written.
	 */
	public UpgradeStatusLogger(String logFile) throws IOException {
		fLogFile = new File(logFile);
		log("Agent upgrade started at " + new Date());
	}

	/**
	 * Appends a message to the status log of this upgrade.
	 * 
	 * @param message the message.
	 * @throws IOException if the status log cannot be written.
	 */
	public void log(String message) throws IOException {
		append(fLogFile, message + kLine);
	}

	/**
	 * Records the result of the upgrade and appends the status log of this upgrade to the
	 * Agent's upgrade status log.
	 * 
	 * @param status <code>true</code> when the upgrade succeeded.
	 * @param upgradeStatusLog the Agent's upgrade status log.
	 * @throws IOException if either log cannot be read or written.
	 */
	public void save(boolean status, String upgradeStatusLog) throws IOException {
		log("Agent upgrade " + (status ? "succeeded" : "failed") + " at " + new Date());
		File target = new File(upgradeStatusLog);
		if (target.getParentFile() != null && !target.getParentFile().exists()
				&& !target.getParentFile().mkdirs()) {
			throw new IOException("Failed to make directory " + target.getParentFile());
		}
		String content = new String(Files.readAllBytes(fLogFile.toPath()), "UTF-8");
		append(target, content + kLine);
	}

	private static void append(File file, String text) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}
}
