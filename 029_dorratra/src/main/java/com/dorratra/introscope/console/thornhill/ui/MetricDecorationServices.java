package com.dorratra.introscope.console.thornhill.ui;

import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCFillStyle;
import com.klg.jclass.chart.JCLineStyle;
import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.ui.IMetricDecorationServices;
import com.dorratra.introscope.ui.jcchart.IJCChartStyleFactory;

import java.util.Hashtable;
import java.util.Map;

/**
 * Hands out chart styles for metrics and for other identifiers. Each key keeps the same cached
 * style for the life of this object, and callers always get a fresh copy of it.
 */
public class MetricDecorationServices implements IMetricDecorationServices {

	// style caches
	private final Map<Metric, JCChartStyle> fMetricStyleCache = new Hashtable<Metric, JCChartStyle>();
	/**
	 * Hashtable throws on a null key, so a null metric or identifier fails at the cache lookup.
	 * Non-metric keys are matched by their own equals and hashCode.
	 */
	private final Map<Object, JCChartStyle> fNonMetricStyleCache = new Hashtable<Object, JCChartStyle>();

	private final IJCChartStyleFactory fChartStyleFactory;
	private final AllManagersHandle fAllManagersHandle;

	public MetricDecorationServices(final AllManagersHandle allManagersHandle,
			final IJCChartStyleFactory chartStyleFactory) {
		fChartStyleFactory = chartStyleFactory;
		fAllManagersHandle = allManagersHandle;
	}

	private JCChartStyle getStyleFromCache(final Metric fullMetric) {
		return fMetricStyleCache.get(fullMetric);
	}

	private JCChartStyle getStyleFromNonMetricCache(final Object identifier) {
		return fNonMetricStyleCache.get(identifier);
	}

	private IJCChartStyleFactory getChartStyleFactory() {
		return fChartStyleFactory;
	}

	/**
	 * Callers read the cache without a lock and only come here on a miss. The second lookup under
	 * the lock means two threads racing on the same metric end up with one cached style.
	 */
	private synchronized JCChartStyle makeNewStyleAndAddToCache(final Metric fullMetric) {
		JCChartStyle style = getStyleFromCache(fullMetric);
		if (style == null) {
			// The factory is seeded with the hash of the metric URL, not of the Metric object.
			style = getChartStyleFactory().IJCChartStyleFactory_getNewUniqueStyle(
					fullMetric.getMetricUrl().hashCode());
			fMetricStyleCache.put(fullMetric, style);
		}
		return style;
	}

	private synchronized JCChartStyle makeNewStyleAndAddToNonMetricCache(final Object identifier) {
		JCChartStyle style = getStyleFromNonMetricCache(identifier);
		if (style == null) {
			// The factory is seeded with the identifier's own hash code, so a null identifier
			// throws here.
			style = getChartStyleFactory().IJCChartStyleFactory_getNewUniqueStyle(identifier.hashCode());
			fNonMetricStyleCache.put(identifier, style);
		}
		return style;
	}

	/**
	 * Provide a Jclass chart style for the specified metric. The same metric
	 * always gets the same style. The style is created from the hash code of
	 * the metric URL.
	 * 
	 * @param fullMetric
	 *            the metric to get style for.
	 * @return a copy of the cached style.
	 */
	public JCChartStyle IMetricDecorationServices_getJCChartStyle(final Metric fullMetric)
			throws ConstructNotFoundException, MetricNotFoundException {

		// first, see if we've already seen this metric. If so, reuse the style.
		JCChartStyle style = getStyleFromCache(fullMetric);
		if (style == null) {
			style = makeNewStyleAndAddToCache(fullMetric);
		}

		// give them a copy. Don't want them modifying our copy.
		return deepCopyJCChartStyle(style);
	}

	public JCChartStyle IMetricDecorationServices_getJCChartStyleForNonMetric(final Object identifier) {

		// first, see if we've already seen this identifier. IF so, reuse the style.
		JCChartStyle style = getStyleFromNonMetricCache(identifier);
		if (style == null) {
			style = makeNewStyleAndAddToNonMetricCache(identifier);

		}

		// give them a copy. Don't want them modifying our copy.
		return deepCopyJCChartStyle(style);

	}

	/**
	 * Builds new line, fill and symbol style objects. Only the properties passed to the
	 * constructors below carry over to the copy.
	 */
	private JCChartStyle deepCopyJCChartStyle(final JCChartStyle copyThis) {
		final JCLineStyle line = deepCopyJCLineStyle(copyThis.getLineStyle());
		final JCFillStyle fill = deepCopyJCFillStyle(copyThis.getFillStyle());
		final JCSymbolStyle symbol = deepCopyJCSymbolStyle(copyThis.getSymbolStyle());
		return new JCChartStyle(line, fill, symbol);
	}

	private JCLineStyle deepCopyJCLineStyle(final JCLineStyle copyThis) {
		return new JCLineStyle(copyThis.getWidth(), copyThis.getColor(), copyThis.getPattern(), copyThis.getCap(),
				copyThis.getJoin());
	}

	private JCFillStyle deepCopyJCFillStyle(final JCFillStyle copyThis) {
		return new JCFillStyle(copyThis.getColor(), copyThis.getPattern());
	}

	private JCSymbolStyle deepCopyJCSymbolStyle(final JCSymbolStyle copyThis) {
		return new JCSymbolStyle(copyThis.getShape(), copyThis.getColor(), copyThis.getSize());
	}

	public boolean IMetricDecorationServices_isLiveDataCurrentlyAvailable(final Metric fullMetric)
			throws ConstructNotFoundException, MetricNotFoundException {
		// Looks up the agent by name first, then the metric by its path within that agent.
		final ThornhillAgent agent = fAllManagersHandle.getAgentManager().findAgent(fullMetric.getAgentName());
		final ThornhillMetric metric = agent.findThornhillMetricFromPartalMetric(fullMetric.getAgentMetric());

		return metric.liveDataAvailable();
	}

	public boolean IMetricDecorationServices_shouldShowDomain() {
		return fAllManagersHandle.getNexusManager().shouldShowDomains();
	}
}
