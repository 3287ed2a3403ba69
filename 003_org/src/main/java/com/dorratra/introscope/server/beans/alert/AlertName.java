/*
 * Identifies an alert by management module, alert name and simple-alert flag, and carries its
 * descriptor alongside. Equality and hashing use only those three values, so names that differ
 * only in descriptor are equal. hashCode hashes the toString text, which holds exactly those three
 * values, so it stays consistent with equals. The ObjectInput constructor must read fields in the
 * order writeExternal writes them: module, name, flag, descriptor.
 */
package com.dorratra.introscope.server.beans.alert;

import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AlertName implements IConstructorExternalizable
{
  private static final long serialVersionUID = -7261508478965804597L;
  private final String fManagementModule;
  private final String fAlertName;
  private final boolean fIsSimpleAlert;
  private final AESEAlertDescriptor fDescriptor;

  public AlertName(ObjectInput in) throws IOException, ClassNotFoundException
  {
    this.fManagementModule = in.readUTF();
    this.fAlertName = in.readUTF();
    this.fIsSimpleAlert = in.readBoolean();
    this.fDescriptor = ((AESEAlertDescriptor)in.readObject());
  }

  public AlertName(AESEAlertDescriptor descriptor, String managementModule, String alertName, boolean isSimpleAlert)
  {
    this.fDescriptor = descriptor;
    this.fManagementModule = managementModule;
    this.fAlertName = alertName;
    this.fIsSimpleAlert = isSimpleAlert;
  }

  public String getAlertName()
  {
    return this.fAlertName;
  }

  public String getManagementModule()
  {
    return this.fManagementModule;
  }

  public boolean isSimpleAlert()
  {
    return this.fIsSimpleAlert;
  }

  public AESEAlertDescriptor getDescriptor()
  {
    return this.fDescriptor;
  }

  /**
   * A null or non-AlertName argument fails the instanceof test and gives false.
   */
  public boolean equals(Object obj)
  {
    if ((obj instanceof AlertName)) {
      AlertName other = (AlertName)obj;
      if ((this.fAlertName.equals(other.fAlertName)) && 
        (this.fManagementModule.equals(other.fManagementModule)) && 
        (this.fIsSimpleAlert == other.fIsSimpleAlert))
      {
        return true;
      }

      return false;
    }

    return false;
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  public String toString()
  {
    // Example: module "Sample", name "Cpu" and flag true give "Sample:Cpu: iSimpleAlert=true",
    // which is the text hashCode hashes.
    return this.fManagementModule + ":" + this.fAlertName + ": iSimpleAlert=" + this.fIsSimpleAlert;
  }

  public void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeUTF(this.fManagementModule);
    out.writeUTF(this.fAlertName);
    out.writeBoolean(this.fIsSimpleAlert);
    out.writeObject(this.fDescriptor);
  }
}
