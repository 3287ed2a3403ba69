package com.dorratra.introscope.agent.trace.cas;

/**
 * Passed to {@link IRepository#read(IRepositorySustainabilityCallback)} by a read that reports
 * on the repository's own health.
 */
public interface IRepositorySustainabilityCallback {
}
