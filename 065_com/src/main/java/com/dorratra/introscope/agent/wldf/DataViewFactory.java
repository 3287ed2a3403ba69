/*
 * Chooses and builds the data view for an MBean attribute from its declared type name. Integral
 * types narrower than long get an int view, long, floating and generic numbers get a long view,
 * and anything else or a missing type gets a string view. Exceptions from constructing the view,
 * such as an accumulator already existing for the metric name, propagate to the caller.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.AccumulatorAlreadyExistsException;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class DataViewFactory {
	static final int kIntViewType    = 1;
	static final int kLongViewType   = 2;
	static final int kStringViewType = 3;
	
	public static IWLDFDataView createView(IAgent agent, ObjectName mbeanName, String wldfAttributeType, String wldfAttributeName, MBeanServer server, String fullIntroscopeMetricName) throws BadlyFormedNameException, ConflictingTypesException, AccumulatorAlreadyExistsException {
		IWLDFDataView result = null;
		int           viewType = 0;
		// A null type is handled here because getViewType would fail on it.
		if (wldfAttributeType == null) {
			result = new StringWLDFDataView(agent, mbeanName, server, wldfAttributeName, fullIntroscopeMetricName);
		} else {
			viewType = getViewType(wldfAttributeType);
			switch (viewType) {
				case kIntViewType:
					result = new IntWLDFDataView(agent, mbeanName, server, wldfAttributeName, fullIntroscopeMetricName);
					break;
				case kLongViewType:
					result = new LongWLDFDataView(agent, mbeanName, server, wldfAttributeName, fullIntroscopeMetricName);
					break;
				// This branch covers kStringViewType, the only other result getViewType returns.
				default:
					result = new StringWLDFDataView(agent, mbeanName, server, wldfAttributeName, fullIntroscopeMetricName);
					break;
			}
		}
		return result;
	}
	
	public static int getViewType(String inputType) {		
		// Slash-separated names are normalised first, so "java/lang/Float" is matched as
		// "java.lang.Float" and gets the long view.
		String type = inputType.replace('/', '.');
		
		if (isLongType(type)) {
			return kLongViewType;
		} else {
			if (isIntType(type)) {
				return kIntViewType;
			}
		}
		return kStringViewType;
	}
	
	/**
	 * Accepts primitive and wrapper names for long, double and float, plus java.lang.Number. This
	 * set and the one in isIntType do not overlap, so the order of checks in getViewType does not
	 * change the outcome.
	 */
	private static boolean isLongType(String type) {
		boolean result = true;
		
		if (  (!type.equals(Long.TYPE.getName()))           &&
			  (!type.equals(Long.class.getName()))          &&
			  (!type.equals(Double.TYPE.getName()))         &&
			  (!type.equals(Double.class.getName()))        &&
			  (!type.equals(Float.TYPE.getName()))          &&
			  (!type.equals(Float.class.getName()))         &&
			  (!type.equals(Number.class.getName()))) {
			result = false;
		}		 
		
		return result;
	}
	
	private static boolean isIntType(String type) {
		boolean result = true;
		
		if (  (!type.equals(Short.TYPE.getName()))           &&
			  (!type.equals(Short.class.getName()))          &&
			  (!type.equals(Integer.TYPE.getName()))         &&
			  (!type.equals(Integer.class.getName()))        &&
			  (!type.equals(Byte.TYPE.getName()))            &&
			  (!type.equals(Byte.class.getName()))) {
			result = false;
		}		 
		
		return result;
	}
}
