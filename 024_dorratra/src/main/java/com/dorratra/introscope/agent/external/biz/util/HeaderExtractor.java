/*
 * Parses header and cookie text into key/value maps. Each "key=value" piece is split at its first
 * "=", and pieces with no "=" or a leading "=" are dropped. A header may carry one "$" segment,
 * which is stored whole under "bt-name" and also parsed as one more field. The map-based cookie
 * method keeps two fields and stores the url in a business-transaction thread-local.
 */
package com.dorratra.introscope.agent.external.biz.util;

import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HeaderExtractor {
	public static Map<String, String>  extractHeaderFields( String header) {
		Map<String, String> valueMap = new HashMap<String, String>();
		String identifyingHeader = null;
		if (header != null) {
			int index = header.indexOf(KExternalBizConstants.kSegmentSeparator);
			// A "$" at position 0 is not treated as a separator. E.g. "a=x;d=ph$bt=Cart" stores
			// "bt=Cart" under "bt-name" and is rewritten to "a=x;d=ph;bt=Cart".
			if (index > 0){
				identifyingHeader= header.substring(index+1);
				valueMap.put(KExternalBizConstants.kMetricHeaderKey, identifyingHeader);
				header = new StringBuilder(header.substring(0, index)).append(";").append(identifyingHeader).toString();
			}
			StringTokenizer stringTokenizer = new StringTokenizer(header, ";");
			while (stringTokenizer.hasMoreElements()) {
				String parameters = (String)stringTokenizer.nextElement();
				int positionEqual = parameters.indexOf("=");
				if (positionEqual > 0) {
					// A repeated key keeps its last value, and the value may itself contain "=".
					valueMap.put(parameters.substring(0, positionEqual), parameters.substring(positionEqual + 1));
				}
			}
		
			return valueMap;
		}
		// A null header yields an empty map.
		return valueMap;
	}
	
	public static Map<String, String> extractCookieFields(String cookieValue) {
		// Unlike the header method, a null input yields null.
		if (cookieValue == null) return null;
			StringTokenizer stringTokenizer = new StringTokenizer(cookieValue, "&");
			Map<String, String> valueMap = new HashMap<String, String>();
			while (stringTokenizer.hasMoreElements()) {
				String parameters = (String)stringTokenizer.nextElement();
				int positionEqual = parameters.indexOf("=");
				if (positionEqual > 0) {
					valueMap.put(parameters.substring(0, positionEqual), parameters.substring(positionEqual + 1));
				}
			}
		return valueMap;
	}
	
	
	public static Map<String, String> extractCookieFields(Map<String, String> cookieMap) {
		Map<String, String> result = new HashMap<String, String>(2);
		String fieldValue = cookieMap.get("x-apm-brtm-bt-p");
		// The "-p" field is kept only when present and not "-1" after trimming.
		if ((fieldValue == null) || (!fieldValue.trim().equals("-1"))) {
			if (fieldValue != null) {
				result.put("x-apm-brtm-bt-p", fieldValue);
			}
		}
		fieldValue = cookieMap.get("x-apm-brtm-bt-pv");
		// The "-pv" field is stored even when absent, with a null value.
		if ((fieldValue == null) || (!fieldValue.trim().equals("-1"))) {
			result.put("x-apm-brtm-bt-pv", fieldValue);
		}
		fieldValue = cookieMap.get("url");
		if (fieldValue != null) {
			BTThreadLocalAdministrator.getInstance().insert("url", fieldValue.trim());
		} else {
			// An absent url is stored as a single backslash.
			BTThreadLocalAdministrator.getInstance().insert("url", "\\");
		}
		
		return result;
	}
}
