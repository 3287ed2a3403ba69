/*
 * Copies the "Component ID" entry of a trace's invocation data into the parameter map under the
 * same key, and adds nothing when that entry is absent or null.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.Map;

public class ComponentIdCallback implements IInvocationDataParameterCallback
{
  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters)
  {
    Object componentId = data.get("Component ID");
    if (componentId != null)
      parameters.put("Component ID", componentId);
  }
}
