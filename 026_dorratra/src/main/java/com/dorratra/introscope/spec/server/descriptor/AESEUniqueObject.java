/*
 * Gives each subclass instance an RMI UID when it is constructed, bases equals and hashCode only
 * on that UID, and streams it through externalization so that a restored object equals the one
 * written.
 */
package com.dorratra.introscope.spec.server.descriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.server.UID;

/**
 * AESEUniqueObject An abstract class supporting Externalizable objects needing a virtually unique id.
 */
public abstract class AESEUniqueObject implements Externalizable {
  private static final long serialVersionUID = -834736224395727892L;

  private UID fUID;

  protected AESEUniqueObject() {
    fUID = new UID();
  }

  public String getUIDString() {
    return fUID.toString();
  }

  @Override
  public final int hashCode() {
    return fUID.hashCode();
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof AESEUniqueObject)) {
      return false;
    }

    // Objects of different subclasses that hold the same UID compare equal.
    return ((AESEUniqueObject) o).fUID.equals(fUID);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Overwrites the UID that the no-arg constructor generated.
    fUID = UID.read(in);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    fUID.write(out);
  }

}
