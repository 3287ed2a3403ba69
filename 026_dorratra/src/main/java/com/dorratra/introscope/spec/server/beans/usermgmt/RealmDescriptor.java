/*
 * Describes one kind of realm: its name, implementing class name, description, three capability
 * flags, and an insertion-ordered table of property definitions keyed by property id. An instance
 * is built directly and then filled through addProperty, or rebuilt by the ObjectInput
 * constructor, which reads fields in the same order writeExternal writes them. getProperties hands
 * back the internal map itself, so changes made through it change this descriptor.
 */
package com.dorratra.introscope.spec.server.beans.usermgmt;

import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RealmDescriptor implements IConstructorExternalizable {
  private final String fName;
  private final String fDescription;
  private final String fRealmClass;
  private final Map<String, RealmProperty> fProperties = new LinkedHashMap<String, RealmProperty>();
  private final boolean fCanEditUsers;
  private final boolean fCanEditGroups;
  private final boolean fCanAcceptProperties;
  
  public RealmDescriptor(String name, String classname, String description, boolean canEditUsers, boolean canEditGroups, boolean acceptProperties) {
    fName = name;
    fRealmClass = classname;
    // A null description is stored as an empty string, so getDescription and writeExternal always
    // see a non-null description.
    fDescription = description == null ? "" : description;
    fCanEditUsers = canEditUsers;
    fCanEditGroups = canEditGroups;
    fCanAcceptProperties = acceptProperties;
  }
  
  /**
   * Entries are keyed by the property's id. Adding a second property with the same id replaces the
   * first but keeps the first one's position in the LinkedHashMap.
   */
  public void addProperty(RealmProperty p) {
    fProperties.put(p.getId(), p);
  }
  
  /**
   * Reads in exactly writeExternal's order: three strings, then three flags, then a count followed
   * by that many property objects.
   */
  public RealmDescriptor(ObjectInput in) throws IOException, ClassNotFoundException {
    fName = in.readUTF();
    fDescription = in.readUTF();
    fRealmClass = in.readUTF();
    fCanEditUsers = in.readBoolean();
    fCanEditGroups = in.readBoolean();
    fCanAcceptProperties = in.readBoolean();
    
    int numProps = in.readInt();
    // The pre-decrement loop runs numProps times. A count of 2 reads two properties, and a count
    // of 0 or less reads none.
    while (--numProps >= 0) {
        addProperty((RealmProperty)in.readObject());
    }
    
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeUTF(fName);
    out.writeUTF(fDescription);
    out.writeUTF(fRealmClass);
    out.writeBoolean(fCanEditUsers);
    out.writeBoolean(fCanEditGroups);
    out.writeBoolean(fCanAcceptProperties);
    
    // The count goes first so the reading constructor knows how many objects follow. Values are
    // written in insertion order.
    out.writeInt(fProperties.size());
    for (RealmProperty prop : fProperties.values()) {
        out.writeObject(prop);
    }
  }
  
  public final String getDescription() {
    return fDescription;
  }
  
  public final boolean isEditUsers() {
    return fCanEditUsers;
  }
  
  public final boolean canAcceptProperties() {
    return fCanAcceptProperties;
  }
  
  public final boolean isEditGroups() {
    return fCanEditGroups;
  }

  public final String getName() {
    return fName;
  }

  public final String getRealmClass() {
    return fRealmClass;
  }

  public final Map<String, RealmProperty> getProperties() {
    return fProperties;
  }
  
  public String toString() {
    return new StringBuilder("RealmDescriptor[").append(fName).append("; ").append(fRealmClass).append("]").toString();
  }
}
