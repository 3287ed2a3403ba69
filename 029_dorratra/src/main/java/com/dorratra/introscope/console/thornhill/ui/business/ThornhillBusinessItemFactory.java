/*
 * Stateless static methods that turn raw metric data into business model objects.
 * createThornhillBusinessItem chooses a wrapper class for a metric path from three things: whether
 * the owning agent is the business application metric agent, the first prefix segment, and the
 * segment count. Any path that matches no rule becomes a plain ThornhillBusinessMetricPath. The
 * two metric creators wrap a MetricIntrinsics in a ThornhillMetricInternal bound to the agent and
 * parent path. The customer experience variant first rebuilds the metric under the parent path.
 */
package com.dorratra.introscope.console.thornhill.ui.business;

import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricInternal;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplication;
import com.dorratra.introscope.console.thornhill.manager.application.ThornhillApplicationMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessMetricPath;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessProcess;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransaction;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillBusinessTransactionComponent;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.server.descriptor.MetricIntrinsics;

/**
 * Creates the business items (applications, processes, transactions,
 * components and plain business metric paths) for metric paths of the
 * business application metric agent, based on their agent metric prefix.
 */
public class ThornhillBusinessItemFactory {

	/**
	 * Worked cases: "By Frontend|Shop" has 2 segments and gives a ThornhillApplication named Shop.
	 * "By Frontend|Shop|Health" gives a HEALTH application path. "By Frontend" alone has 1 segment
	 * and falls through to the plain path at the end. Any path starting "Business Service" becomes
	 * a customer experience path whatever its length. Other paths map 2, 3 and 4 segments to a
	 * process, a transaction and a component. A 5-segment path, or any path from another agent,
	 * becomes a plain path.
	 */
	public static ThornhillMetricPath createThornhillBusinessItem(ThornhillMetricPathInternal thornhillPath) {
		ThornhillAgent agent = thornhillPath.getOwningThornhillAgent();
		if (agent.isBusinessApplicationMetricAgent()) {

			int numSegments = thornhillPath.getMetricPath()
					.getAgentMetricPrefix().getSegmentCount();
			// applications. For the frontends
			if (thornhillPath.getAgentMetricPrefix().getSegment(0).equals(
					"By Frontend")) {
				// Only the segment at index 1 is used as the application name here.
				if (numSegments == 2) {
					String appName = thornhillPath.getAgentMetricPrefix()
							.getSegment(1);
					return new ThornhillApplication(thornhillPath, appName); 
				} else if (numSegments > 2) {
					// The segment at index 2 chooses the application path type, whatever follows
					// it.
					String secondSegment = thornhillPath.getMetricPath()
							.getAgentMetricPrefix().getSegment(2);
					
					// REGULAR stays the type unless the segment is exactly "Health" or "Backend
					// Calls". For example, "By Frontend|Shop|Backend Calls|X" gives BACKENDS,
					// while "By Frontend|Shop|Errors" stays REGULAR.
					ThornhillApplicationMetricPath.MetricPathType aType = ThornhillApplicationMetricPath.MetricPathType.REGULAR;

					if (secondSegment
							.equals("Health")) {
						aType = ThornhillApplicationMetricPath.MetricPathType.HEALTH;
					} else if (secondSegment
							.equals("Backend Calls")) {
						aType = ThornhillApplicationMetricPath.MetricPathType.BACKENDS;
					}

					return new ThornhillApplicationMetricPath(thornhillPath,
							aType);
				}

			}
			// customer experience metric paths
			else if (thornhillPath.getAgentMetricPrefix().getSegment(0)
					.equals("Business Service")) {
				return new ThornhillCustomerExperienceMetricPath(thornhillPath);
			}

			else if (numSegments == 2) {
				return new ThornhillBusinessProcess(thornhillPath);
			}

			else if (numSegments == 3) {
				return new ThornhillBusinessTransaction(thornhillPath);
			}

			else if (numSegments == 4) {
				return new ThornhillBusinessTransactionComponent(thornhillPath);
			}
		}

		// The fallback for non-business agents and for business paths that no rule above matched.
		return new ThornhillBusinessMetricPath(thornhillPath);
	}

	/**
	 * Passes the intrinsics through unchanged. Only the agent and parent path are attached.
	 */
	public static ThornhillBusinessMetric createThornhillBusinessMetric(
			MetricIntrinsics metric, ThornhillMetricPath parentPath,
			ThornhillAgent agent) {
		/*
		 * To populate the object, create an internal ThornhillMetric and
		 * pass it to the ThornhillBusinessMetric
		 */

		ThornhillMetricInternal internal = new ThornhillMetricInternal(agent,
				parentPath, metric);

		return new ThornhillBusinessMetric(internal);
	}

	public static ThornhillCustomerExperienceMetric createThornhillCustomerExperienceMetric(
			MetricIntrinsics metric, ThornhillMetricPath parentPath,
			ThornhillAgent agent) {
		/*
		 * To populate the object, create an internal ThornhillMetric under the
		 * parent path and pass it to the ThornhillCustomerExperienceMetric
		 */
		
		AgentMetricPrefix agentPrefix = parentPath.getAgentMetricPrefix();
		
		AgentMetric ceMetric = null;
		// Rebuilds the metric under the parent path. If getPathURL returns P and the source metric
		// is named N, the lookup key is P + ":" + N, so the metric's own original path is dropped.
		ceMetric = AgentMetric.getAgentMetric(agentPrefix.getPathURL()+":"+ metric.getMetric().getName()); 
		 
		// The agent name comes from the parent path. The reporting state and shutoff flag are
		// copied from the source intrinsics.
		MetricIntrinsics ceIntrinsics = 
			new MetricIntrinsics(parentPath.getAgentName(), ceMetric, metric.getReportingState(), 
				metric.isShutoff());
		
		ThornhillMetricInternal metricPathInternal = new ThornhillMetricInternal(agent,
				parentPath, ceIntrinsics);

		ThornhillCustomerExperienceMetric reCEMetric = new ThornhillCustomerExperienceMetric(
				metricPathInternal);

		// Keeps the original metric on the result, because the wrapped intrinsics now point to the
		// rebuilt metric instead.
		reCEMetric.setSourceTESSMetric(metric.getMetric());
		
		return reCEMetric;
	}

}
