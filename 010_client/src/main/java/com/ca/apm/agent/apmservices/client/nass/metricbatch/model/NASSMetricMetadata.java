package com.ca.apm.agent.apmservices.client.nass.metricbatch.model;

import com.ca.apm.agent.apmservices.client.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Model Class
 * 
 */
public class NASSMetricMetadata {

	/**
	 * metadataMap
	 */
	private Map<String, Object> metadataMap;

	/**
	 * Constructor
	 */
	public NASSMetricMetadata() {
		super();
		// A HashMap, so iteration order is unspecified and null values are allowed.
		metadataMap = new HashMap<String, Object>();
	}

	/**
	 * Put entry
	 * @param attrName
	 * @param value
	 * @return Object
	 */
	public Object put(String attrName, Object value) {
		// Returns the previous value or null. A duplicate name overwrites the old entry.
		return metadataMap.put(attrName, value);
	}

	/**
	 * Put bulk entry
	 * @param arr
	 */
	public void put(Map<String, Object> arr) {
		metadataMap.putAll(arr);
	}

	/**
	 * get entry
	 * @param attrName
	 * @return Object
	 */
	public Object get(String attrName) {
		return metadataMap.get(attrName);
	}

	/**
	 * check metadataMap contains attrName
	 * @param attrName
	 * @return boolean
	 */
	public boolean contains(String attrName) {
		return metadataMap.containsKey(attrName);
	}

	/**
	 * get metadataMap key set
	 * @return Set
	 */
	public Set<String> getAttributeNames() {
		// A live view of the keys, so removing from it removes entries from the map.
		return metadataMap.keySet();
	}
	
	@Override
    public String toString() {
        boolean firstEntry = true;
        StringBuilder sb = new StringBuilder("Metric Metadata [");
        for (Map.Entry<String, Object> entry : metadataMap.entrySet()) {
            // Keys that StringUtil treats as empty are left out of the text.
            if (StringUtil.isEmpty(entry.getKey())) {
                continue;
            }

            // A comma goes only between entries, e.g. "Metric Metadata [a=1,b=<null>]".
            if (!firstEntry) {
                sb.append(",");
            } else {
                firstEntry = false;
            }
            sb.append(entry.getKey() + "=");
            sb.append(entry.getValue() == null ? "<null>" : entry.getValue().toString());
        }
        sb.append("]");
        return sb.toString();
    }

}
