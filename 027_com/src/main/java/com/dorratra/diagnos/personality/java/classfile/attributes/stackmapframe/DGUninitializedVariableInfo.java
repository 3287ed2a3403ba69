/*
 * Represents an uninitialized object type, tagged with the bytecode offset of the instruction that
 * created it; that offset is read and written as a two-byte value after the tag.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 public class DGUninitializedVariableInfo extends DGVerificationTypeInfo {

  private int fOffset;

  public DGUninitializedVariableInfo(DataInputStream data) throws IOException {
    super(data);
    // The tag byte was read by the caller, so only the two-byte offset follows.
    fOffset = data.readUnsignedShort();
  }
  
  public DGUninitializedVariableInfo(int offset) {
    super(null);
    fOffset = offset;
  }
  
  public static final String kItemUninitializedString = "ITEM_Uninitialized";
  
  @Override
  public String toString() {
    return kItemUninitializedString+"("+fOffset+")";
  }

  @Override
  public void write(DataOutputStream out) throws IOException {
    out.writeByte(kITEMUnitinialized);
    out.writeShort(fOffset);
  }

  @Override
  public int size() {
    // One tag byte plus the two-byte offset.
    return 3;
  }

  @Override
  public int getNumSlotsUsed() {
    return 1;
  }
  
  public int getOffset() {
    return fOffset;
  }
  
  public void setOffset(int offset) {
    fOffset = offset;
  }

}
