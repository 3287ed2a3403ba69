package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.regex.Pattern;

/**
 * The metrics that metric aging leaves alone: each entry is a metric name (path and attribute,
 * e.g. "EJB|Session:Average Response Time") where '*' stands for any characters.
 */
public class MetricExclusionFilter
{
	private final Pattern[] fPatterns;

	public MetricExclusionFilter(String[] entries)
	{
		fPatterns = new Pattern[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			String[] parts = entries[i].split("\\*", -1); //$NON-NLS-1$
			StringBuilder regex = new StringBuilder();
			for (int j = 0; j < parts.length; j++)
			{
				if (j > 0)
				{
					regex.append(".*"); //$NON-NLS-1$
				}
				regex.append(Pattern.quote(parts[j]));
			}
			fPatterns[i] = Pattern.compile(regex.toString());
		}
	}

	/**
	 * True if the metric matches one of the entries.
	 */
	public boolean isExcluded(AgentMetric metric)
	{
		String name = metric.getAttributeURL();
		for (int i = 0; i < fPatterns.length; i++)
		{
			if (fPatterns[i].matcher(name).matches())
			{
				return true;
			}
		}
		return false;
	}
}
