/*
 * A serializable wrapper for a metric path string. Equality and hash depend on the text alone, so
 * two paths with the same text match in sets and maps. A null path equals only another null path
 * and hashes to zero.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IMetricPath;

import java.io.Serializable;

/**
 * A metric path of an app map element; paths are equal when their text is.
 */
public class AMetricPath implements IMetricPath, Serializable
{
  private static final long serialVersionUID = 1L;

  private final String fMetricPath;

  public AMetricPath(final String metricPath)
  {
    fMetricPath = metricPath;
  }

  public String getMetricPath()
  {
    return fMetricPath;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof AMetricPath))
    {
      return false;
    }
    String otherPath = ((AMetricPath) other).fMetricPath;
    return fMetricPath == null ? otherPath == null : fMetricPath.equals(otherPath);
  }

  @Override
  public int hashCode()
  {
    return fMetricPath == null ? 0 : fMetricPath.hashCode();
  }

  @Override
  public String toString()
  {
    // Returns null when the path was built with null.
    return fMetricPath;
  }
}
