/*
 * OutputFormat defines four report output formats, each a Swing FileFilter that matches its file
 * extension and knows how to write a filled JasperPrint to a file in that format. A caller can put
 * the instances in a file chooser, then call export on the one the user picks.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.ui.SimpleFileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * The Formats the reporting engine knows about.  They encapsulate the method
 * for exporting the report to a particular format.
 */
abstract class OutputFormat extends FileFilter
{
	static final OutputFormat PDF = new OutputFormat(".pdf", "PDF"){
		void export(File output, JasperPrint jp) throws JRException {
			JasperExportManager.exportReportToPdfFile(jp, output.getPath());
		}
	};

	/**
	 * Saves the filled report object itself through JRSaver, so it can be loaded again without
	 * refilling.
	 */
	static final OutputFormat JRPRINT = new OutputFormat(".jrprint", "Jasper Print File"){
		void export(File output, JasperPrint jp) throws JRException {
			JRSaver.saveObject(jp, output.getPath());
		}
	};

	/**
	 * Uses the exporter API: the report and target path are set as parameters before exportReport
	 * writes the file.
	 */
	static final OutputFormat RTF = new OutputFormat(".rtf", "Microsoft Word Document"){
		void export(File output, JasperPrint jp) throws JRException {
			JRRtfExporter exporter = new JRRtfExporter();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, output.getPath());
			exporter.exportReport();
		}
	};

	static final OutputFormat HTML = new OutputFormat(".html", "HTML Document Tree"){
		void export(File output, JasperPrint jp) throws JRException {
			JasperExportManager.exportReportToHtmlFile(jp, output.getPath());
		}
	};

	/**
	 * The constructor is private and the class abstract, so these four anonymous subclasses are
	 * the only instances.
	 */
	private OutputFormat(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
		this.fileFilter = new SimpleFileFilter(extension, description);
	}

	abstract void export(File outputFile, JasperPrint jr)
			throws JRException;

	/**
	 * Matching is left to SimpleFileFilter, built from the same extension and description.
	 */
	public boolean accept(File pathname)
	{
		return fileFilter.accept(pathname);
	}

	/**
	 * Adds the pattern to the label, e.g. "PDF (*.pdf)".
	 */
	public String getDescription()
	{
		return description + " (*" + extension + ')';
	}

	final String extension;

	final String description;

	final FileFilter fileFilter;
}
