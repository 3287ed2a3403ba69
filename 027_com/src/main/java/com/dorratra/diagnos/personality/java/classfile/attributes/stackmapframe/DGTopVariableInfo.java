/*
 * Represents the Top verification type, which carries no payload, so it is written as its tag byte
 * alone, is one byte long and fills one slot.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 public class DGTopVariableInfo extends DGVerificationTypeInfo {

  public DGTopVariableInfo(DataInputStream data) {
    super(data);
  }
  
  public DGTopVariableInfo() {
    super(null);
  }

  public static final String kItemTopString = "ITEM_Top";
  
  @Override
  public String toString() {
    return kItemTopString;
  }

  @Override
  public void write(DataOutputStream out) throws IOException {
    out.writeByte(kITEMTop);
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
