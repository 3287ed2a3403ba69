package com.dorratra.apm.model.data;

import com.dorratra.apm.model.data.types.AbstractionLevel;
import com.dorratra.apm.model.data.types.HierarchyLevel;

import java.util.Collection;
import java.util.Properties;

/**
 * A vertex of the APM model: a component of an agent, with its place in the hierarchy, its
 * parent, its user defined properties and the metric paths that measure it.
 */
public interface IApmVertex extends IBaseApmObject {

    String getName();

    AbstractionLevel getAbstractionLevel();

    HierarchyLevel getHierarchyLevel();

    IApmAgent getAgent();

    IApmVertexType getVertexType();

    IApmVertex getParent();

    void setParent(IApmVertex parent);

    Properties getProperties();

    void setProperties(Properties properties);

    Collection<IApmMetricPath> getMetricPaths();

    void addMetricPaths(Collection<? extends IApmMetricPath> metricPaths);
}
