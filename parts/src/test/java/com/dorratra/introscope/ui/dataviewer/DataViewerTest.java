/*
 * Builds a live widget viewer and a graph legend label over proxy services that answer each call
 * by its return type. It checks that a dataset change yields one widget. It also checks that
 * setting the same preferred size twice leaves the label's fifth child at the same width.
 */
package com.dorratra.introscope.ui.dataviewer;

import static org.junit.Assert.assertEquals;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.ui.IGraphLegendServices;
import com.dorratra.introscope.util.subscription.ISubscriptionSetMonitor;
import com.dorratra.util.Range;
import com.dorratra.util.Scale;
import com.dorratra.util.event.DefaultStableEventMarkerTracker;
import com.dorratra.util.event.EventPump;
import com.klg.jclass.chart.JCSymbolStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.Test;

/**
 * Live viewers and legend labels built over services that hold one subscription.
 */
public class DataViewerTest {

	/** Answers each call by its return type; the data model holds one subscription. */
	private static Object services(Class<?> type) {
		// Every interface handed out below gets a proxy with this same handler.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			Class<?> r = method.getReturnType();
			// Checked by name before any return type, so each such method reports one
			// subscription.
			if (method.getName().endsWith("getSubscriptionCount")) return 1;
			if (r == String.class) return "Frontends|Shop:Responses Per Interval";
			if (r == Metric.class) return new Metric("Host|Process|Agent|Frontends|Shop:Responses Per Interval", 1);
			if (r == EventPump.class) return new EventPump("test", null, new DefaultStableEventMarkerTracker());
			if (r == ImageBroker.class) return new ImageBroker(null);
			if (r == JCSymbolStyle.class) return new JCSymbolStyle();
			if (r == Range.class) return new Range(0, 1);
			if (r == Locale.class) return Locale.US;
			if (r == Font.class) return new Font("Dialog", Font.PLAIN, 12);
			if (r == Color.class) return Color.BLACK;
			if (r == boolean.class) return Boolean.TRUE;
			if (r == int.class) return 0;
			if (r == long.class) return 0L;
			if (r == double.class) return 0d;
			// An interface return gets another proxy, so chains of service getters do not end in
			// null; any other class gets null.
			return r.isInterface() ? services(r) : null;
		});
	}

	@Test
	public void aWidgetViewerBuiltWithASubscriptionTakesADatasetChange() throws Exception {
		ISubscriptionSetMonitor monitor = (ISubscriptionSetMonitor) services(ISubscriptionSetMonitor.class);
		ALiveWilyWidgetMetricViewer viewer = new ALiveWilyWidgetMetricViewer(new LiveBarChartViewerFigure(),
				(IDataViewerServices) services(IDataViewerServices.class), monitor) {
			@Override
			protected AViewingWidget buildWidget(int index) {
				return new AViewingWidget() {
					@Override protected void setCurrentValue(double value) {}
					@Override protected void expandRange(double value) {}
					@Override protected void collapseRange(Range range) {}
					@Override protected void setScale(Scale scale) {}
					@Override public Color getColor() { return Color.BLACK; }
				};
			}
		};
		// Index 0 is the single subscription the monitor proxy reports.
		viewer.doDatasetChanged(0);
		assertEquals(1, viewer.getWidgets().size());
	}

	@Test
	public void aLegendLabelKeepsItsTextWidthWhenGivenTheSameSizeTwice() {
		GraphTimeSeriesLabel label = new GraphTimeSeriesLabel(
				(IGraphLegendServices) services(IGraphLegendServices.class), 0, "", Locale.US);
		label.setPreferredSize(new Dimension(300, 20));
		// Child 4 is the component whose preferred width the second call must leave unchanged, so
		// the test depends on the label's child order.
		int first = label.getComponent(4).getPreferredSize().width;
		label.setPreferredSize(new Dimension(300, 20));
		assertEquals(first, label.getComponent(4).getPreferredSize().width);
	}
}
