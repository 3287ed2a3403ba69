/*
 * Four categories that decide which factory method builds a custom vertex.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.graph;

public enum VertexTypeCategory {
    FRONTEND, BACKEND, BACKEND_FAMILY, BACKEND_CLIENT
}
