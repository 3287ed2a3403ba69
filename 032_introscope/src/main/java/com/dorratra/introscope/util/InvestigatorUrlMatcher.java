package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;

/** 
 * Matches investigator urls such as investigator://agent={0}&metric={1}&typeCookie={2}
 * 
 *	
 */
public class InvestigatorUrlMatcher extends AUrlMatcher
{
    public InvestigatorUrlMatcher(String url)
    {
        // The groups are greedy, so a literal "&metric=" inside an agent name would move the split
        // point. WilyUrlBuilder URL-encodes both parts, turning & into %26.
        super("^(investigator://agent=)(.*)&metric=(.*)&typeCookie=(.*)", url);
    }

    /**
     * Decodes the agent, metric and type cookie of the url into a metric.
     *
     * @throws BadlyFormedNameException if the url does not match
     * @throws UnsupportedEncodingException
     */
    public Metric getMetric() throws BadlyFormedNameException, UnsupportedEncodingException
    {
        final Matcher matcher = getMatcher();

        if(getMatcher().matches())
        {
            String agent = matcher.group(2);
            String metric = matcher.group(3);
            String type = matcher.group(4);

            agent = URLDecoder.decode(agent, "UTF-8");
            metric = URLDecoder.decode(metric, "UTF-8");

            // The cookie is not URL-decoded because WilyUrlBuilder writes it with
            // Integer.toString. A non-numeric cookie such as "abc" throws NumberFormatException
            // rather than BadlyFormedNameException.
            final int typeCookie = Integer.parseInt(type);

            final AgentName agentName = AgentName.getAgentName(agent);
            final AgentMetric agentMetric = AgentMetric.getAgentMetric(metric, typeCookie);

            return Metric.getMetric(agentName, agentMetric);
        }
        else
            throw new BadlyFormedNameException();
    }

}
