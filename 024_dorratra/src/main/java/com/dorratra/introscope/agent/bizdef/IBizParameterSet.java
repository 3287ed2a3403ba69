/*
 * Contract for finding a business parameter by type. A lookup may throw
 * UnsupportedEncodingException.
 */
package com.dorratra.introscope.agent.bizdef;

import java.io.UnsupportedEncodingException;

public abstract interface IBizParameterSet
{
  public abstract IBizParameter get(IBizParameterType type)
    throws UnsupportedEncodingException;
}
