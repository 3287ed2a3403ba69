package com.dorratra.introscope.agent.sustainability;

import java.util.List;

/**
 * Writes a sustainability report: a list of SustainabilityReportEntry.
 */
public interface ISustainabilityReportLogger {

    void log(List result);
}
