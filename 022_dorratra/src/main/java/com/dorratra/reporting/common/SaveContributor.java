package com.dorratra.reporting.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.view.JRSaveContributor;

/**
 * Saves a filled report to a file in one format (PDF, HTML; with the raw formats also the report
 * viewer's own print file and XML), as the report viewer's save dialog offers them.
 */
public class SaveContributor extends JRSaveContributor
{
	private static volatile boolean sPDFForceLineBreak = false;

	private final String fExtension;
	private final String fDescription;

	private SaveContributor(String extension, String description)
	{
		fExtension = extension;
		fDescription = description;
	}

	/**
	 * @param includeRawFormats whether the print file and XML formats are offered too
	 * @return one contributor per format, PDF first
	 */
	public static List<SaveContributor> getSupportedExporters(boolean includeRawFormats)
	{
		List<SaveContributor> list = new ArrayList<SaveContributor>();
		list.add(new SaveContributor(".pdf", "PDF (*.pdf)"));
		list.add(new SaveContributor(".html", "HTML (*.html)"));
		if (includeRawFormats)
		{
			list.add(new SaveContributor(".jrprint", "Report print file (*.jrprint)"));
			list.add(new SaveContributor(".xml", "Report XML (*.xml)"));
		}
		return list;
	}

	/**
	 * @param forceLineBreak whether PDF text breaks its lines where the report shows them
	 */
	public static void setPDFForceLineBreak(boolean forceLineBreak)
	{
		sPDFForceLineBreak = forceLineBreak;
	}

	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith(fExtension);
	}

	public String getDescription()
	{
		return fDescription;
	}

	/**
	 * Saves the report to the file (the format's extension added when the name has none).
	 */
	public void save(JasperPrint jasperPrint, File file) throws JRException
	{
		if (!file.getName().toLowerCase().endsWith(fExtension))
		{
			file = new File(file.getPath() + fExtension);
		}
		if (fExtension.equals(".pdf"))
		{
			JRPdfExporter exporter = new JRPdfExporter();
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(file));
			SimplePdfReportConfiguration configuration = new SimplePdfReportConfiguration();
			configuration.setForceLineBreakPolicy(Boolean.valueOf(sPDFForceLineBreak));
			exporter.setConfiguration(configuration);
			exporter.exportReport();
		}
		else if (fExtension.equals(".html"))
		{
			JasperExportManager.exportReportToHtmlFile(jasperPrint, file.getPath());
		}
		else if (fExtension.equals(".xml"))
		{
			JasperExportManager.exportReportToXmlFile(jasperPrint, file.getPath(), true);
		}
		else
		{
			JRSaver.saveObject(jasperPrint, file);
		}
	}
}
