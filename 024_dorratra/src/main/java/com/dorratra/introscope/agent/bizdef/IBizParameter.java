/*
 * Contract for a named, typed business parameter: it holds either one value or a case-sensitive
 * map of values that can be looked up by key.
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.bizdef.adt.CaseSensitiveMap;

public abstract interface IBizParameter
{
  public abstract String getName();

  public abstract IBizParameterType getType();

  public abstract String getValue();

  public abstract String getValue(String key);

  public abstract CaseSensitiveMap getValues();
}
