package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.StringUtils;

/**
 * Checks and makes metric paths (the resource part of a metric name, segments joined by '|').
 */
public final class MetricPathUtils
{
	private MetricPathUtils()
	{
	}

	/**
	 * Replaces the characters not allowed in a metric path by '_'. For example "a:b|c" becomes
	 * "a_b|c".
	 * @param path the path, may be null
	 * @return the valid path, or null for null
	 */
	public static String convertToValidMetricPath(String path)
	{
		if (path == null)
		{
			return null;
		}
		return StringUtils.replaceIllegalChars(path, KMetricNameConstants.kIllegalResourceChars, KMetricNameConstants.kResourceReplacementChar);
	}

	/**
	 * @param path the path to check
	 * @return true if the path can stand as the resource of a metric name
	 */
	public static boolean isValidMetricPath(String path)
	{
		if (path == null)
		{
			return false;
		}
		try
		{
			AgentMetricPrefix.verifyValidResource(path);
			return true;
		}
		catch (BadlyFormedNameException e)
		{
			return false;
		}
	}
}
