package com.dorratra.apm.model.data;

/**
 * A metric path that measures a vertex.
 */
public interface IApmMetricPath extends IBaseApmObject {

    String getMetricPath();
}
