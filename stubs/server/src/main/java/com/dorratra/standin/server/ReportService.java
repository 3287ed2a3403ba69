/*
 * The server's stand-in: the report service of the server (not in this repo), which fills a report template's
 * elements with the metric data it holds. It is no part of the product.
 */
package com.dorratra.standin.server;

import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.reporting.common.IReportService;
import com.dorratra.reporting.common.ReportingException;
import com.dorratra.reporting.common.SmartReportsTemplate;
import com.dorratra.reporting.common.attrs.TimeAttribute;
import com.dorratra.reporting.common.elements.AElement;
import com.dorratra.reporting.common.elements.MetricDataElement;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintImage;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Fills a logged-in console's template: a page per element that shows a metric grouping (graph), with a time chart
 * of the grouping's metrics, one series per agent's metric, a point per timeslice the store holds in the element's
 * time range (its start and end, else the duration before now). The template's agent override, if any, takes the
 * place of the grouping's agents.
 */
final class ReportService implements IReportService {

	private static final int kPageWidth = 595;
	private static final int kPageHeight = 842;
	private static final int kMargin = 40;
	private static final long[] kUnitMillis = { TimeUnit.MINUTES.toMillis(1), TimeUnit.HOURS.toMillis(1),
			TimeUnit.DAYS.toMillis(1), TimeUnit.DAYS.toMillis(7) };

	private final SessionManagerService fSessions;
	private final AgentDataStore fStore;
	private final ConstructStateService fGroupings;
	private final PrintStream fOut;

	ReportService(SessionManagerService sessions, AgentDataStore store, ConstructStateService groupings, PrintStream out) {
		fSessions = sessions;
		fStore = store;
		fGroupings = groupings;
		fOut = out;
	}

	public JasperPrint fillSmartReport(SessionToken sessionToken, SmartReportsTemplate template) throws ReportingException {
		try {
			fSessions.getSession(sessionToken);
		} catch (IllegalSessionException e) {
			throw new ReportingException("Not logged in", e);
		}
		fOut.println("Report requested: " + template.getName());
		JasperPrint print = new JasperPrint();
		print.setName(template.getName());
		print.setPageWidth(kPageWidth);
		print.setPageHeight(kPageHeight);
		print.setOrientation(OrientationEnum.PORTRAIT);
		for (AElement element : template.getElements()) {
			if (element instanceof MetricDataElement && ((MetricDataElement) element).getMetricGroupingID() != null) {
				OldMetricSpecifier metrics = getMetricSpecifier((MetricDataElement) element);
				if (template.getReportElement().getAgentSpecOverride() != null) {
					metrics = metrics.massageAllProcessSpecifiers(template.getReportElement().getAgentSpecOverride());
				}
				print.addPage(page(print, chart(element, metrics)));
			}
		}
		return print;
	}

	private OldMetricSpecifier getMetricSpecifier(MetricDataElement element) throws ReportingException {
		for (IConstruct grouping : fGroupings.getConstructs()) {
			if (grouping.getConstructID().equals(element.getMetricGroupingID())) {
				return ((ESEMetricGroupingDescriptor) grouping.getESEDescriptor()).getMetricSpecifier();
			}
		}
		throw new ReportingException("No metric grouping " + element.getMetricGroupingID() + " for the element " + element.getTitle());
	}

	/**
	 * @return the chart of the metrics' values in the element's time range
	 */
	private JFreeChart chart(AElement element, OldMetricSpecifier metrics) throws ReportingException {
		Date end = ((TimeAttribute) element.getEffectiveAttribute(AElement.kEndTime)).getDateValue();
		Date start = ((TimeAttribute) element.getEffectiveAttribute(AElement.kStartTime)).getDateValue();
		long to = end == null ? System.currentTimeMillis() : end.getTime();
		long from = start != null ? start.getTime() : to - Long.parseLong(element.getString(AElement.kDuration).trim())
				* kUnitMillis[Arrays.asList(AElement.kUnits).indexOf(element.getEffectiveAttribute(AElement.kUnit).getNativeValue())];
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		for (Map.Entry<String, List<AgentMetricData>> agent : fStore.getMetricData(Pattern.compile(".*"), Pattern.compile(".*")).entrySet()) {
			AgentName agentName;
			try {
				agentName = AgentName.getAgentName("SuperDomain|" + agent.getKey());
			} catch (BadlyFormedNameException e) {
				throw new ReportingException("Bad agent name " + agent.getKey(), e);
			}
			for (AgentMetricData binding : agent.getValue()) {
				Metric metric = Metric.getMetric(agentName, binding.getAgentMetric());
				long timestamp = binding.getDataValue().getStartTimestampInMillis();
				if (timestamp >= from && timestamp <= to && metrics.matchesMetric(metric)) {
					String key = agent.getKey() + "|" + binding.getAgentMetric().getAttributeURL();
					TimeSeries series = dataset.getSeries(key);
					if (series == null) {
						series = new TimeSeries(key);
						dataset.addSeries(series);
					}
					series.addOrUpdate(new FixedMillisecond(timestamp), binding.getDataValue().getValueAsDouble(0));
				}
			}
		}
		fOut.println("Report element " + element.getTitle() + ": " + dataset.getSeriesCount() + " metric(s)");
		return ChartFactory.createTimeSeriesChart(element.getTitle(), "Time", "Value", dataset,
				!"false".equals(element.getString("showLegend")), false, false);
	}

	private static JRBasePrintPage page(JasperPrint print, JFreeChart chart) throws ReportingException {
		JRBasePrintImage image = new JRBasePrintImage(print.getDefaultStyleProvider());
		image.setX(kMargin);
		image.setY(kMargin);
		image.setWidth(kPageWidth - 2 * kMargin);
		image.setHeight((kPageWidth - 2 * kMargin) * 3 / 4);
		image.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
		try {
			image.setRenderable(JRImageRenderer.getInstance(ChartUtilities.encodeAsPNG(chart.createBufferedImage(
					2 * image.getWidth(), 2 * image.getHeight()))));
		} catch (IOException e) {
			throw new ReportingException("The chart could not be drawn", e);
		}
		JRBasePrintPage page = new JRBasePrintPage();
		page.addElement(image);
		return page;
	}
}
