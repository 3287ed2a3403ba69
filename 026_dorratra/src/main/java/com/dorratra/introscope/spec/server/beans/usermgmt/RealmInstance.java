/*
 * Pairs a named realm with its RealmDescriptor and an active flag, which is the only mutable state
 * and starts false until setActive is called. Serialization writes the descriptor object, then the
 * name, then the flag, and the ObjectInput constructor reads them back in that order.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RealmInstance implements IConstructorExternalizable {
  private final RealmDescriptor fDescriptor;
  private final String fName;
  private boolean fActive;


  public RealmInstance(RealmDescriptor descriptor, String name) {
    fDescriptor = descriptor;
    fName = name;
  }

  public RealmDescriptor getDescriptor() {
    return fDescriptor;
  }
  
  public String getName() {
    return fName;
  }
  
  public boolean isActive() {
    return fActive;
  }
  
  public void setActive(boolean v) {
    fActive = v;
  }
  
  public String toString() {
    return new StringBuilder("ClientRealmInstance[").append(getName()).append(";").append(fActive ? "active" : "inactive").append("]").toString();
  }
  
  //------- Externalizable methods.
  
  public RealmInstance(ObjectInput in) throws IOException, ClassNotFoundException {
    // Must read in writeExternal's order: descriptor object, then name, then active flag.
    fDescriptor = (RealmDescriptor)in.readObject();
    fName = in.readUTF();
    fActive = in.readBoolean();
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(fDescriptor);
    out.writeUTF(fName);
    out.writeBoolean(fActive);
  }
}
