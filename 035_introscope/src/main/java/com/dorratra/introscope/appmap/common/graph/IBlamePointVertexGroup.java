package com.dorratra.introscope.appmap.common.graph;

/**
 * Marker interface for Blame Point Vertices that serve as group containers.
 */
public interface IBlamePointVertexGroup { }
