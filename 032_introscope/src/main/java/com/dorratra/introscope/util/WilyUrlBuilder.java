package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.Metric;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

/**
 * URL builder for 'wily' urls used throughout the UI.
 * 
 */
public class WilyUrlBuilder
{
    public static String getInvestigatorMetricUrl(Metric metric) throws UnsupportedEncodingException
    {
        // Integer.toString keeps MessageFormat from adding locale grouping, such as 1,234, which
        // parseInt would reject.
        return MessageFormat.format("investigator://agent={0}&metric={1}&typeCookie={2}", URLEncoder.encode(metric.getAgentName().getProcessURL(),
            "UTF-8"), URLEncoder.encode(metric.getAgentMetric().getAttributeURL(), "UTF-8"), Integer.toString(metric.getAgentMetric().getAttributeType()));
    }
}
