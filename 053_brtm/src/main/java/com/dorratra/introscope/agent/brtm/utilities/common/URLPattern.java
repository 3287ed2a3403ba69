/*
 * Splits a pattern string into a trimmed path and a parameter map. The map is parsed by TomcatUtil
 * with US-ASCII and is null when there is no query, which URLMatch treats as no parameter
 * constraint.
 */
package com.dorratra.introscope.agent.brtm.utilities.common;

import com.dorratra.introscope.agent.urlgroup.TomcatUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

class URLPattern {

	private String m_path;
	private HashMap m_hParams;

	public URLPattern(String fullPath) throws UnsupportedEncodingException 
	{
		HashMap paramMap=null;
		// Only a '?' after position 0 splits the string; "/app?x=1" gives path "/app" and params
		// from "x=1".
		int index=fullPath.indexOf('?');
		String params=index>0?fullPath.substring(index+1):"";
		index=index>0?index:fullPath.length();
		
		if (params != null && params.length() > 0) 
		{
			paramMap=new HashMap();
			TomcatUtil.parseParameters(paramMap, params,"US-ASCII");
		}
		
		String path=fullPath.substring(0, index).trim();
		m_path=path;
		m_hParams=paramMap;
	}
	
	public URLPattern(String path, HashMap params)
	{
		m_path = path;
		m_hParams = params;
	}
	
	public HashMap getParams() {
		return m_hParams;
	}

	public String getPath() {
		return m_path;
	}
}
