/*
 * Contract for a business operation that reports its operation type.
 */
package com.dorratra.introscope.agent.bizdef;

public abstract interface IBizOperation
{
  public abstract IBizOperationType getType();
}
