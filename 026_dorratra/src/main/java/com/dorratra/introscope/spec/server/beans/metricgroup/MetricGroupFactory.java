/*
 * Builds a specifier from the pattern ".*" at domain, agent-name and agent-metric level.
 */
package com.dorratra.introscope.spec.server.beans.metricgroup;

import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.DomainSpecifier;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

public class MetricGroupFactory {

    public static OldMetricSpecifier getMatchAll() {
        try {
            return new OldMetricSpecifier(DomainSpecifier.getDomainSpecifier(".*"),
                    AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(".*"), AgentMetricSpecifier.getAgentMetricSpecifier(".*"));
        } catch (Exception e) {
            // Any checked exception from the three builders is rethrown as the unchecked
            // UnexpectedExceptionError, so callers need no handler.
            throw new UnexpectedExceptionError(e);
        }
    }

}
