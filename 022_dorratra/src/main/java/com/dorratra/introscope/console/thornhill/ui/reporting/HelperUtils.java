package com.dorratra.introscope.console.thornhill.ui.reporting;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * This class provides various static utility methods, including methods to create chart
 * files from JFreeChart objects.
 */
public class HelperUtils {

	/**
	 * The US locale keeps month abbreviations in English whatever the default locale is.
	 * SimpleDateFormat is not thread-safe, so this shared instance must not be used concurrently.
	 */
	static SimpleDateFormat directoryDateFormat;

	static Locale sLocale = new Locale("en", "US");
	static {
		directoryDateFormat = new SimpleDateFormat("MMM-dd-yyyy_HH.mm.ss", sLocale);
	}

	/**
	 * @param chart
	 *            - The chart object to write out
	 * @param dir
	 *            - The directory to write it out to
	 * @param filename
	 *            - The filename to use when the image is written
	 */
	public static void writeChartAsJPEG(JFreeChart chart, File dir, String filename) {
		// The chart is always written at 640x480. Write failures are printed, not thrown.
		chart.setAntiAlias(true);

		try (FileOutputStream fileOutputStream = new FileOutputStream(new File(dir, filename))) {
			ChartUtilities.writeChartAsJPEG(fileOutputStream, chart, 640, 480);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param path
	 *            - the image path
	 * @return the actual file name without the directory structure
	 */
	public static String getFilenameFromPath(String path) {
		File f = new File(path);

		if (f != null)
			return f.getName();
		else
			return null;
	}

	/**
	 * @param sourceFile
	 *            - the filename to shorten.
	 * @return the name without the extension if one exists.
	 */
	static public String stripExtension(String sourceFile) {
		int len;

		// Requiring an index above 0 keeps names that start with a dot, like ".profile", whole. A
		// null name is returned unchanged.
		if ((sourceFile != null) && ((len = sourceFile.lastIndexOf('.')) > 0))
			return sourceFile.substring(0, len);
		else
			return sourceFile;
	}

	/**
	 * Replaces each character that is not a Java identifier part with '_', which keeps the length.
	 * For example, "my report-1.pdf" becomes "my_report_1_pdf". A '$' survives only as the first
	 * character. A null name throws.
	 */
	static public String sanitizeFilename(String fname) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < fname.length(); i++) {
			char c = fname.charAt(i);

			if (i == 0 && Character.isJavaIdentifierStart(c)) {
				result.append(c);
			} else if (c != '$' && Character.isJavaIdentifierPart(c)) {
				result.append(c);
			} else {
				result.append('_');
			}
		}

		return result.toString();
	}
}
