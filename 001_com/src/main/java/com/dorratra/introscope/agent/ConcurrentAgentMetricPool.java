/*
 * Holds all agent metrics in one concurrent map taken from the agent's map factory, keyed by
 * metric name and type, and can cap how many are created. Lookups may create a metric on a miss,
 * but only after checkMetricClamp allows it; removals lower the count and can lift the clamp. A
 * guaranteed counter from the agent tracks created metrics alongside the map, and setMetricClamp
 * resyncs it to the map size. The clamp status is static, so all pool instances share it.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.util.adt.IConcurrentMap;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IObjectAction;
import com.dorratra.util.adt.IObjectFilter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ConcurrentAgentMetricPool implements AgentMetric.IAgentMetricPool {

			private final IConcurrentMap fMetricMap;
			/**
			 * -1 by default; zero or below leaves creation unlimited, because checkMetricClamp
			 * only acts when this is positive.
			 */
			private int fMetricClamp = -1;
			private final IGuaranteedCounter fMetricCounter;
			private IModuleFeedbackChannel fFeedbackChannel;
			public static final AgentMetric[] kZeroLengthAgentMetricArray = new AgentMetric[0];
			/**
			 * 0 until the clamp is first hit, 1 while creation is blocked, 2 after a blocked pool
			 * falls below the clamp again; warnings are logged only when the status changes to 1.
			 */
			private static volatile byte fMetricClampStatus = 0;
			private volatile IAgent fAgent;

			public ConcurrentAgentMetricPool(IAgent agent) {
				fAgent = agent;
				fFeedbackChannel = agent.IAgent_getModuleFeedback();
				fMetricMap = (IConcurrentMap)agent.IAgent_getConcurrentMapFactory().getConcurrentMap("AgentMetricPool");
				fMetricCounter = agent.IAgent_getGuaranteedCounter();
			}

			public void setMetricClamp(int clampVal) {
				// Resyncs the counter to the real map size before the new limit applies, so the
				// clamp compares against the actual contents.
				fMetricCounter.getAndSet(fMetricMap.size());
				fMetricClamp = clampVal;
			}

			public int getMetricClamp() {
				return fMetricClamp;
			}

			public boolean isClamped() {
				return fMetricClampStatus == 1;
			}

			/**
			 * Returns false when no new metric may be created. Example: clamp 100 and counter 100
			 * gives false, plus two warnings and a clamp event on the first such call; if
			 * setMetricClamp then raises the limit to 200, the next call sees 100 < 200 with
			 * status 1, publishes the release event and sets status 2.
			 */
			private boolean checkMetricClamp() {
				if(fMetricClamp > 0) { 
					// check the agent metric clamp
					int metricCount = fMetricCounter.peek();
					if(metricCount >= fMetricClamp) {
						if(fMetricClampStatus != 1) {
							fFeedbackChannel.warn("Absolute metric clamp of "+fMetricClamp+" reached, no more metrics can be created.  Instrumentation on this application should be reduced.");
							fFeedbackChannel.warn("Note: if no more metrics can be created when the agent starts up, there may be exceptions in the startup process. Increasing the clamp value may solve these exceptions.");
							
							AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, metricCount, true);
							fMetricClampStatus = 1;
						}
						return false;
					} else {
						if(fMetricClampStatus == 1) {
							AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, metricCount, false);
							fMetricClampStatus = 2;
						}
					}
				}
				return true;
			}

			public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType, boolean doUntypedLookup, boolean insertOnFailure, int persistentId) throws BadlyFormedNameException, ConflictingTypesException {
				boolean doTypeCheck = doUntypedLookup;
				// For an untyped lookup the key uses the untyped value 0xf and a found metric's
				// type is checked against metricType afterwards; otherwise the key carries
				// metricType and a hit is not checked.
				int type = (doUntypedLookup) ? 0xf : metricType;
				
				AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, type);
				AgentMetric result = null;
				result = (AgentMetric) fMetricMap.get(key);
				if(result == null && insertOnFailure) {
					// The clamp is consulted only on a miss with insertOnFailure; when it refuses,
					// the shared kNullAgentMetric is returned instead of null and nothing is
					// stored.
					if(!checkMetricClamp()) {
						return AgentMetric.kNullAgentMetric;
					}

					// not found, create a new metric with the requested type
					AgentMetric.AgentMetricKey newKey = new AgentMetric.AgentMetricKey(metricName, metricType);
					AgentMetric value = new AgentMetric(metricName, metricType, persistentId);
					
					//don't do a type check.  We already know it's a type that we want
					doTypeCheck = false;
					// The new metric is stored under its requested type. If another thread stored
					// the same key first, putIfAbsent returns that metric, which is returned
					// instead, and the counter is not advanced, so the count rises once per stored
					// metric.
					result = (AgentMetric) fMetricMap.putIfAbsent(newKey, value);
					if(result == null)
					{
						// this call inserted the value
						result = value;
						fMetricCounter.next();
					}
				}

				// sanity test that type and metric found/created a valid metric
				if(result != null && doTypeCheck) {
					int existingType = result.getAttributeType();
					// When TypeInquisitor reports the types as different, for example found 2 and
					// requested 3, the ConflictingTypesException text ends with (existingType=2
					// requestedType=3) and carries a localizable Metric_Type_Mismatch message.
					if(!TypeInquisitor.isSameType(existingType, metricType)) {
						// problem
						String metricNameWithConflictingTypes = metricName + " (existingType=" + existingType + " requestedType="
								+ metricType + ")";
						ILocalizableMessage message = new FormattedLocalizableMessage("Metric_Type_Mismatch",
								metricNameWithConflictingTypes);
						throw new ConflictingTypesException("Mismatched metric types for " + metricNameWithConflictingTypes, message);
					}
				}

				return result;
			}	

			/* (non-Javadoc)
			 * @see com.dorratra.introscope.spec.metric.AgentMetric.IAgentMetricPool#lookupExistingMetric(java.lang.String, boolean)
			 */
			public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail) 
			throws MetricNotFoundException, BadlyFormedNameException {
				
				// create untyped key for lookup in fMetricMap
				AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, 0xf);
				// Uses the same untyped key as an untyped lookupMetricWithTypeCheck, but does no
				// type check; on a miss it returns null unless throwOnFail is set.
				AgentMetric result = (AgentMetric) fMetricMap.get(key);
				if(result == null && throwOnFail) {
					throw new MetricNotFoundException("Failed to find metric: "+ metricName);
				}
				return result;
			}


			/* (non-Javadoc)
			 * @see com.dorratra.introscope.spec.metric.AgentMetric.IAgentMetricPool#getAllAgentMetrics()
			 */
			public AgentMetric[] getAllAgentMetrics() {
				return (AgentMetric[])fMetricMap.values().toArray(kZeroLengthAgentMetricArray);
			}


			/* (non-Javadoc)
			 * @see com.dorratra.introscope.spec.metric.AgentMetric.IAgentMetricPool#getAgentMetrics(com.dorratra.util.adt.IObjectFilter)
			 */
			public AgentMetric[] getAgentMetrics(IObjectFilter filter) {
				// Presized to the map size; null values are skipped before the filter sees them.
				ArrayList results = new ArrayList(fMetricMap.size());
				Iterator i = fMetricMap.entrySet().iterator();
				while(i.hasNext()) {
					Map.Entry entry = (Map.Entry)i.next();
					AgentMetric value = (AgentMetric) entry.getValue();
					if (value==null){
						continue;
					}
					if(filter.matches(value)) {
						results.add(value);
					}
				}
				return (AgentMetric[])results.toArray(kZeroLengthAgentMetricArray);
			}


			/* (non-Javadoc)
			 * @see com.dorratra.introscope.spec.metric.AgentMetric.IAgentMetricPool#executeOnAllAgentMetrics(com.dorratra.util.adt.IObjectAction)
			 */
			public void executeOnAllAgentMetrics(IObjectAction action) {

				Iterator i = fMetricMap.entrySet().iterator();

				while(i.hasNext()) {
					Map.Entry entry = (Map.Entry)i.next();
					AgentMetric value = (AgentMetric) entry.getValue();
					action.execute(value);
				}

			}
			public int getNumberAgentMetrics(){
				return fMetricMap.size();
			}
			public void setNotUseThreadLocal() {
			}

			/**
			 * Decrements the counter and lifts the clamp only when a metric was actually removed;
			 * the release event reports the map size after the removal.
			 */
			private AgentMetric removeAgentMetric(AgentMetric.AgentMetricKey key) {
				AgentMetric metric = (AgentMetric) fMetricMap.remove(key);
				if(metric != null)
				{	
					fMetricCounter.prev();
					if(fMetricClampStatus == 1) {
						AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, getNumberAgentMetrics(), false);
						fMetricClampStatus = 2;
					}
				}
				return metric;
			}

			public AgentMetric removeAgentMetric(String metricName, int metricType) {
				AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, metricType);
				return removeAgentMetric(key);
			}

			public AgentMetric removeAgentMetric(AgentMetric metric) {
				// Builds the key from the metric's URL and type, so only the entry under exactly
				// that URL and type is removed.
				AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metric.getAttributeURL(), metric.getAttributeType());
				return removeAgentMetric(key);
			}

		}
