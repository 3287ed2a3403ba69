/*
 * Represents the verification type for an uninitialized this reference inside a constructor; it
 * has no payload, so it is written as its tag byte alone, is one byte long and fills one slot.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 public class DGUninitializedThisVariableInfo extends DGVerificationTypeInfo {

  public DGUninitializedThisVariableInfo(DataInputStream data) {
    super(data);
  }
  
  public DGUninitializedThisVariableInfo() {
    super(null);
  }

  public static final String kItemUninitializedThisString = "ITEM_Uninitialized_This";
  
  @Override
  public String toString() {
    return kItemUninitializedThisString;
  }

  @Override
  public void write(DataOutputStream out) throws IOException {
    out.writeByte(kITEMUninitializedThis);
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public int getNumSlotsUsed() {
    return 1;
  }

}
