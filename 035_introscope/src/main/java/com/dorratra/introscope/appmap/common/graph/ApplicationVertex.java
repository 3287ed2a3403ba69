/*
 * Blame point for one application owner, identified by the owner's name. The constructor turns
 * that name into three metric path patterns: aggregated frontend metrics, their Health branch, and
 * the application's own frontend metrics. The class never reports itself as a backend, whatever
 * paths it collects. Serialization appends the owner and the three patterns after the base state.
 */
package com.dorratra.introscope.appmap.common.graph;

import com.dorratra.apm.model.data.IApmOwner;
import com.dorratra.introscope.spec.server.appmap.IMetricPath;
import com.dorratra.introscope.spec.server.appmap.impl.AMetricPath;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class ApplicationVertex extends ABlamePointVertex {
	private IApmOwner fOwner;
	private IMetricPath fAggregatedMetricPath;
	private IMetricPath fAggregatedHealthMetricPath;
	private IMetricPath fMetricPath;

	public ApplicationVertex() {}

	/**
	 * The owner name is spliced into each pattern. For owner "Shop" they are "By
	 * Frontend\|Shop(.*)", "By Frontend\|Shop\|Health(.*)" and "Frontends\|Apps\|Shop(.*)". The
	 * escaped bars match a literal "|".
	 */
	public ApplicationVertex(IApmOwner owner) {
		fOwner = owner;

		// Metric path patterns for this application:
		// aggregated, aggregated health and frontend metrics
		StringBuilder metricBldr = new StringBuilder("By Frontend\\|");
		String label = owner.getName();
		metricBldr.append(label);
		metricBldr.append("(.*)");
		fAggregatedMetricPath = new AMetricPath(metricBldr.toString());

		metricBldr = new StringBuilder("By Frontend\\|");
		metricBldr.append(label);
		metricBldr.append("\\|");
		metricBldr.append("Health");
		metricBldr.append("(.*)");
		fAggregatedHealthMetricPath = new AMetricPath(metricBldr.toString());

		metricBldr = new StringBuilder("Frontends\\|Apps\\|");
		metricBldr.append(label);
		metricBldr.append("(.*)");
		fMetricPath = new AMetricPath(metricBldr.toString());
	}

	public IApmOwner getOwner() {
		return fOwner;
	}

	@Override
	public String getLabel() {
		return fOwner.getName();
	}

	@Override
	public boolean isBackend() {
		return false;
	}

	public IMetricPath getAggregatedMetricPath() {
		return fAggregatedMetricPath;
	}

	public IMetricPath getAggregatedHealthMetricPath() {
		return fAggregatedHealthMetricPath;
	}

	public IMetricPath getMetricPath() {
		return fMetricPath;
	}

	/**
	 * Returns the current time as text, not anything from the vertex.
	 */
	public String getToolTip() {
		Date date = new Date();
		return date.toString();
	}

	@Override
	public int hashCode() {
		int retValue = 17;

		long id = 0;
		if (fOwner != null) {
			id = fOwner.hashCode();
		}
		retValue = (retValue * 37) + ((int) (id ^ (id >>> 32)));

		return retValue;
	}

	@Override
	public boolean equals(Object obj) {
		boolean retValue = false;

		if (this == obj) {
			retValue = true;
		} else if (obj instanceof ApplicationVertex) {
			ApplicationVertex otherObj = (ApplicationVertex) obj;
			if ((fOwner != null) && (otherObj.fOwner != null)) {
				if (fOwner.getName().equals(otherObj.fOwner.getName())) {
					retValue = true;
				}
			}
		}

		return retValue;
	}

	@Override
	public String toString() {
		StringBuilder strBldr = new StringBuilder("Class:  ApplicationVertex");
		strBldr.append("\n\tLabel:         [").append(fOwner.getName()).append("]");

		return strBldr.toString();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		fOwner = (IApmOwner) in.readObject();
		fAggregatedMetricPath = (IMetricPath) in.readObject();
		fAggregatedHealthMetricPath = (IMetricPath) in.readObject();
		fMetricPath = (IMetricPath) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(fOwner);
		out.writeObject(fAggregatedMetricPath);
		out.writeObject(fAggregatedHealthMetricPath);
		out.writeObject(fMetricPath);
	}

}
