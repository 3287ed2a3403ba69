package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.permission.Permission;
import com.dorratra.introscope.permission.PermissionException;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains a permission and a domain pair, or a permission on the
 * server resource.
 */
public final class PermissionPair implements Externalizable
{
  private static final long serialVersionUID = -249137338253708241L;
  
  private String fPermissionName;
  private ESEDomainID fDomain;
  private boolean fIsServerResource;
  
  /** 
   * Creates a new PermissionPair of the format (permission name, domain, false)  
   * 
   * @param perm the permission
   * @param domain the domain ID
   */
  public PermissionPair(Permission perm, ESEDomainID domain)
  {
    initialize(perm, domain, false);
  }
  
  /** 
   * Creates a new PermissionPair of the format (permission name, null, true)
   * @param perm the permission
   * @param isServerResource always true.
   */
  public PermissionPair(Permission perm, boolean isServerResource)
  {
    Assertion.wilyAssert(isServerResource, Messages.getString("PermissionPair.ServerResourceMsg_Log"));
    initialize(perm, null, isServerResource);
  }
  
  private void initialize(Permission perm, ESEDomainID domainID, boolean isServerResource)
  {
    fPermissionName = perm.toString();
    fDomain = domainID;
    fIsServerResource = isServerResource;
  }
  
  public PermissionPair()
  {
    // externalizable
  }
  
  public boolean isServerResourcePair()
  {
    return fIsServerResource;
  }
  
  public Permission getPermission()
  {
    Permission p = null;
    try {
      p = new Permission(fPermissionName);
      
    } catch (PermissionException e) {
      Assertion.wilyFail(Messages.getString("PermissionPair.PermissionNotFoundError_Log", fPermissionName));
    }
    return p;
  }
  
  public ESEDomainID getDomain()
  {
    // null in server resource pair case

    return fDomain;
  }
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(fPermissionName);
    out.writeObject(fDomain);
    out.writeBoolean(fIsServerResource);
  }
  
  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException
  {
    fPermissionName = (String)in.readObject();
    fDomain = (ESEDomainID)in.readObject();
    fIsServerResource = in.readBoolean();
  }
  
  public String debug_toString()
  {
    StringBuffer buf = new StringBuffer();
    if (isServerResourcePair())
      buf.append("ServerResource");
    else
      buf.append(getDomain() != null ? getDomain().toString() : "-NULL-");
    buf.append(" > ");
    buf.append(getPermission().toString());
    
    return buf.toString();
  }
}
