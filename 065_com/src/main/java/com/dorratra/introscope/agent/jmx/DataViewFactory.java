/*
 * Turns a JMX attribute's declared type name into one of four view kinds and builds the data view
 * that reports that attribute under the given full metric name. createView takes the kind from
 * getViewType, which checks long-like, int-like and CompositeData names in turn and treats every
 * other name as a string. A null result means no view is built: either the caller's flags or the
 * composite flag set in JMXDelegatingService ruled the attribute out.
 */
package com.dorratra.introscope.agent.jmx;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public final class DataViewFactory
{
	static final int kIntViewType = 1;
	static final int kLongViewType = 2;
	static final int kStringViewType = 3;
	static final int kConpositeDataViewType = 4;

	public static AJMXDataView createView(IAgent agent,
			ObjectName moName,
			String jmxAttributeType,
			String jmxAttributeName,
			MBeanServer theServer,
			String fullIntroscopeMetricName,
			boolean isStringMetricsDisabled,
			boolean includeRateCounterMetrics)
			throws BadlyFormedNameException, ConflictingTypesException,
					AccumulatorAlreadyExistsException
	{
		int viewType = getViewType(jmxAttributeType);
		// Rate-counter mode overrides the switch below: int or long kinds get a
		// RateCounterJMXDataView and every other kind gets null, even where string or composite
		// views would be enabled.
		if (includeRateCounterMetrics)
		{
			if (viewType != kIntViewType && viewType != kLongViewType) return null;
			return new RateCounterJMXDataView
					(agent, moName,
							theServer, jmxAttributeName, fullIntroscopeMetricName);
		}

		switch (viewType)
		{
			case kIntViewType:
				return new IntJMXDataView(agent,
						moName,
						theServer,
						jmxAttributeName,
						fullIntroscopeMetricName);
			case kLongViewType:
				return new LongJMXDataView(agent,
						moName,
						theServer,
						jmxAttributeName,
						fullIntroscopeMetricName);		

			case kStringViewType:
			{
				if(!isStringMetricsDisabled)
					return new StringJMXDataView(agent,
									moName,
									theServer,
									jmxAttributeName,
									fullIntroscopeMetricName);
				else
					return null;
			}

			case kConpositeDataViewType:
				// JMXDelegatingService sets this static from configuration before the delegate
				// loads; while it is false, CompositeData attributes get no view.
				if (JMXDelegatingService.sIsJMXCompositeDataEnabled)
				{
					return new CompositeDataJMXDataView(agent,
					                                    moName,
					                                    theServer,
					                                    jmxAttributeName,
					                                    fullIntroscopeMetricName);
				}

				return null;

			default:
				return null;
		}
	}

	public static int getViewType(String inputType)
	{
		// inputType must not be null. Slashes become dots, so java/lang/Double is compared as
		// java.lang.Double and lands in the long kind.
		final String type = inputType.replace('/', '.');

		if (isLongType(type)) return kLongViewType;

		if (isIntType(type)) return kIntViewType;

		if (isCompositeType(type)) return kConpositeDataViewType;

		return kStringViewType;
	}

	private static boolean isLongType(String type)
	{
		if (!type.equals(long.class.getName()) &&
				!type.equals(Long.class.getName()) &&
				!type.equals(double.class.getName()) &&
				!type.equals(Double.class.getName()) &&
				!type.equals(float.class.getName()) &&
				!type.equals(Float.class.getName()) &&
				!type.equals(Number.class.getName())) return false;
		return true;
	}

	private static boolean isIntType(String type)
	{
		// char and boolean are absent from this list, so they fall through to the string kind.
		if (!type.equals(short.class.getName()) &&
				!type.equals(Short.class.getName()) &&
				!type.equals(int.class.getName()) &&
				!type.equals(Integer.class.getName()) &&
				!type.equals(byte.class.getName()) &&
				!type.equals(Byte.class.getName())) return false;
		return true;
	}

	private static boolean isCompositeType(String type)
	{
		// Only the exact interface name matches; javax.management.openmbean.CompositeDataSupport
		// would become the string kind.
		if (type.equals(CompositeData.class.getName())) return true;
		return false;
	}
}
