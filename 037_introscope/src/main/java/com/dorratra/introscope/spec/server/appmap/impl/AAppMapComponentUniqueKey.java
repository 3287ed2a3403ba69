package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapComponentUniqueKey;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A unique key made of the values that identify an element (e.g. label, agent, process, host
 * and levels of a vertex): keys are equal when all their values are equal, in order.
 */
public class AAppMapComponentUniqueKey implements IAppMapComponentUniqueKey, Serializable
{
  private static final long serialVersionUID = 1L;

  private final Object[] fValues;

  public AAppMapComponentUniqueKey(final Object[] values)
  {
    fValues = values;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof AAppMapComponentUniqueKey))
    {
      return false;
    }
    return Arrays.equals(fValues, ((AAppMapComponentUniqueKey) other).fValues);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(fValues);
  }

  @Override
  public String toString()
  {
    return Arrays.toString(fValues);
  }
}
