/*
 * Chains two parameter callbacks so that both add to the same map, the first and then the second.
 * A null part is skipped, and so is a part that is this object itself, which keeps it from calling
 * back into itself.
 */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public class CompoundComponentParameterCallback implements IComponentParameterCallback
{
  private final IComponentParameterCallback first;
  private final IComponentParameterCallback second;

  public CompoundComponentParameterCallback(IComponentParameterCallback first, IComponentParameterCallback second)
  {
    this.first = first;
    this.second = second;
  }

  public void IComponentParameterCallback_addParameters(Map parameters)
  {
    if ((first != null) && (first != this))
      first.IComponentParameterCallback_addParameters(parameters);
    if ((second != null) && (second != this))
      second.IComponentParameterCallback_addParameters(parameters);
  }
}
