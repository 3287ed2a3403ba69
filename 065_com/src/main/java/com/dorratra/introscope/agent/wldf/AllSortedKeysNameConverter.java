/*
 * Builds a metric name from an MBean object name: the WLDF prefix, then the domain, then one
 * key=value segment per key property in sorted key order.
 */
package com.dorratra.introscope.agent.wldf;

import com.dorratra.wilyassert.Assertion;

import java.util.Arrays;
import java.util.Hashtable;

import javax.management.ObjectName;

/**
 * Forms a metric name of the form:
 * 
 * WLDF|<<MBeanDomain>>|KeyValuePair1*|...|KeyValuePairN* with
 * the pairs sorted by key  
 * 
 *
 */
public final class AllSortedKeysNameConverter extends ANameConverter {
    
    
	public String IMBeanNameConverter_convert(ObjectName name) {
		Hashtable   h          = null;
		StringBuffer result     = new StringBuffer();
		
		result.append(kWLDFMetricNamePrefix);
		result.append(strip(name.getDomain()));
		h = name.getKeyPropertyList();
		Assertion.wilyAssert(h != null);
		
		// Sorting makes the result independent of the order of the property list; for domain "bea"
		// with Type=Pool and Name=jdbc the result is "WLDF|bea|Name=jdbc|Type=Pool".
		Object[] keys = h.keySet().toArray();
		Arrays.sort(keys);
		
		for (int i = 0; i < keys.length; i++) {
			result.append('|');
			result.append(strip(keys[i].toString()));
			result.append(kKeyValueSeparatorChar);
			result.append(strip(h.get(keys[i]).toString()));
		}		
		replaceTrailingWhitespace(result);
		
		return result.toString();
	}
	
	public boolean IMBeanNameConverter_canConvert(ObjectName name) {
		return true;
	}
	
	public boolean IMBeanNameConverter_canConvertAll() {
		return true;
	}
	
}
