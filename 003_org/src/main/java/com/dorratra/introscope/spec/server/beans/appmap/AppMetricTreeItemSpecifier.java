/*
 * Wraps an IMetricTreeItemSpecifier as an IAppMetricTreeItemSpecifier. It forwards name matching,
 * item matching and remapping to the wrapped specifier and externalizes only that specifier.
 */
package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.server.api.IAgentMapper;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricTreeItemSpecifier;
import com.dorratra.introscope.spec.server.descriptor.IAgentMetricTreeItem;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AppMetricTreeItemSpecifier
  implements IAppMetricTreeItemSpecifier, IConstructorExternalizable
{
  private IMetricTreeItemSpecifier fSpecifier;
  
  public AppMetricTreeItemSpecifier(ObjectInput in)
    throws ClassNotFoundException, IOException
  {
    // Restores the instance from the single object that writeExternal wrote; the cast fails if
    // that object is not an IMetricTreeItemSpecifier.
    this((IMetricTreeItemSpecifier)in.readObject());
  }
  
  protected AppMetricTreeItemSpecifier(IMetricTreeItemSpecifier specifier)
  {
    this.fSpecifier = specifier;
  }
  
  public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifierWithNoDomain()
  {
    return this.fSpecifier.getAgentNameSpecifierWithNoDomain();
  }
  
  public IMetricTreeItemSpecifier getRemappedMetricTreeItemSpecifier(IAgentMapper remapper)
  {
    // The remapped specifier comes back as the delegate built it, without this wrapper around it.
    return this.fSpecifier.getRemappedMetricTreeItemSpecifier(remapper);
  }
  
  public boolean matchesAgentName(AgentName process)
  {
    return this.fSpecifier.matchesAgentName(process);
  }
  
  public boolean matchesItem(IAgentMetricTreeItem item)
  {
    // Whether an item matches is decided entirely by the wrapped specifier.
    return this.fSpecifier.matchesItem(item);
  }
  
  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeObject(this.fSpecifier);
  }
}
