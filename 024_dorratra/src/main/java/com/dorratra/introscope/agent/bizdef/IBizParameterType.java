/*
 * Contract for a parameter type, identified by the string getType returns.
 */
package com.dorratra.introscope.agent.bizdef;

public abstract interface IBizParameterType
{
  public abstract String getType();
}
