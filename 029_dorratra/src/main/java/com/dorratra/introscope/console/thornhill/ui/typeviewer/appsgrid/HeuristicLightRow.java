/*
 * Groups the status lights for one application row: three fixed lights built in the constructor,
 * plus a map of backend lights that are added and removed by name afterwards. The fixed lights
 * share the query range and the grid viewer's helper, and turnOnLights starts queries only on
 * those three. The backend map is read and written only under this object's lock. compareTo ranks
 * rows by the highest state across every light, so a row's position can change as light states
 * change.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.HashMap;
import java.util.Map;

public class HeuristicLightRow implements Comparable {
	private static final long serialVersionUID = 5068169917898969935L;

	private final HeuristicLight fUserLight;
	private final HeuristicLight fJvmLight;
	private final HeuristicLight fBackendSummaryLight;

	private final MetricPrefix fApplicationPath;

	/**
	 * Backend lights keyed by the converted name built in addBackend; every access goes through a
	 * synchronized method.
	 */
	private Map fBackendLights;
	private ApplicationGridTypeViewer fApplicationGridTypeViewer;

	private HistoricalQueryRange fHistoricalQueryRange;

	public HeuristicLightRow(ApplicationGridTypeViewer applicationGridTypeViewer, MetricPrefix applicationPath,
							 HistoricalQueryRange historicalQueryRange) 
	throws BadlyFormedNameException, ConnectionException {
		fApplicationPath = applicationPath;
		fApplicationGridTypeViewer = applicationGridTypeViewer;
		fHistoricalQueryRange = historicalQueryRange;

		fBackendLights = new HashMap();

		// Initialize lights: user (0), JVM (2) and backend summary (1)
		fUserLight = new HeuristicLight(historicalQueryRange, fApplicationPath, 0,
				applicationGridTypeViewer.getHelper());

		AgentName agent = applicationPath.getAgentName();
		// The JVM light queries at agent level, using the application path's agent combined with
		// the agent metric prefix parsed from an empty string rather than the application path
		// itself.
		MetricPrefix prefix = MetricPrefix.getMetricPrefix(agent, AgentMetricPrefix.getAgentMetricPrefix(""));
		fJvmLight = new HeuristicLight(historicalQueryRange, prefix, 2,
				applicationGridTypeViewer.getHelper());

		fBackendSummaryLight = new HeuristicLight(historicalQueryRange, fApplicationPath,
				1, applicationGridTypeViewer.getHelper());
	}

	public void turnOnLights() {
		fUserLight.startQuery();
		fJvmLight.startQuery();
		fBackendSummaryLight.startQuery();
	}

	synchronized HeuristicLight addBackend(MetricPrefix backendPrefix) {
		// The key is the last segment of the backend's agent metric prefix with each underscore
		// turned into a vertical bar, so a segment db_main is stored as db|main; removeBackend
		// must be given this converted form.
		String backendName = backendPrefix.getAgentMetricPrefix().getLastSegment();
		backendName = backendName.replace("_", "|");

		HeuristicLight backendLight = (HeuristicLight) fBackendLights.get(backendName);
		// A key that is already present keeps its existing light, so the new prefix is ignored and
		// no second light is built.
		if (null == backendLight) {
			TypeViewerHelper helper = fApplicationGridTypeViewer.getHelper();
			backendLight = new HeuristicLight(fHistoricalQueryRange, fApplicationPath, backendPrefix, helper);
			fBackendLights.put(backendName, backendLight);
		}

		return backendLight;
	}

	synchronized HeuristicLight removeBackend(String backend) {
		return (HeuristicLight) fBackendLights.remove(backend);
	}

	public synchronized Object[] getBackendHeuristicLights() {
		// Returns a new array taken under the lock, so callers can iterate it while other threads
		// add or remove backends.
		return fBackendLights.values().toArray();
	}

	public synchronized Object[] getBackendStrings() {
		return fBackendLights.keySet().toArray();
	}

	public HeuristicLight getJvmLight() {
		return fJvmLight;
	}

	public HeuristicLight getUserLight() {
		return fUserLight;
	}

	public HeuristicLight getBackendSummaryLight() {
		return fBackendSummaryLight;
	}

	public MetricPrefix getApplicationPath() {
		return fApplicationPath;
	}

	public String getApplicationName() {
		return fApplicationPath.getAgentMetricPrefix().getLastSegment();
	}

	/**
	 * Orders rows by highest light state first, then by application name.
	 */
	public int compareTo(Object o) {
		HeuristicLightRow otherRow = (HeuristicLightRow) o;

		int otherColor = otherRow.getMaxColor();
		int thisColor = this.getMaxColor();

		// Higher state sorts first: if this row's maximum is 2 and the other's is 1, the result is
		// -1, which places this row earlier.
		if (otherColor != thisColor) {
			return (thisColor > otherColor) ? -1 : 1;
		}

		String otherName = otherRow.getApplicationName();
		String thisName = this.getApplicationName();

		// Equal maxima fall back to case-sensitive String ordering of the applications' last path
		// segments.
		return thisName.compareTo(otherName);
	}

	private int getMaxColor() {
		// Starts at -1 and takes the maximum over the three fixed lights, then over each backend
		// light in a locked snapshot.
		int color = -1;
		color = Math.max(fJvmLight.getState(), color);
		color = Math.max(fUserLight.getState(), color);
		color = Math.max(fBackendSummaryLight.getState(), color);

		Object[] arr = this.getBackendHeuristicLights();
		for (int i = 0; i < arr.length; i++) {
			color = Math.max(((HeuristicLight) arr[i]).getState(), color);
		}

		return color;
	}

	public String toString() {
		return fApplicationPath.toString();
	}
}
