/*
 * Holds an ordered list of verification type entries for a frame's locals or stack, and handles
 * their parsing, writing, byte size and slot accounting. Entries can be parsed from a stream,
 * filled with Top, concatenated, truncated or wrapped from a single entry. The combining
 * constructors copy references, so entry objects may be shared between arrays. Slot-based lookups
 * go through getIndexForSlot, and updateUninitializedVariableOffset shifts creation offsets when
 * bytecode moves.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 public class DGVerificationTypeInfoArray {

  private DGVerificationTypeInfo[] fTypes;

  public DGVerificationTypeInfoArray(int count, DataInputStream data)
    throws IOException {
    super();

    fTypes = new DGVerificationTypeInfo[count];

    for (int i = 0; i < count; i++) {
      // Each entry starts with its tag byte, which picks the subclass that then reads its own
      // payload from the same stream.
      int infoType = data.readUnsignedByte();
      switch (infoType) {
        case DGVerificationTypeInfo.kITEMTop:
          fTypes[i] = new DGTopVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMInteger:
          fTypes[i] = new DGIntegerVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMFloat:
          fTypes[i] = new DGFloatVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMDouble:
          fTypes[i] = new DGDoubleVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMLong:
          fTypes[i] = new DGLongVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMNull:
          fTypes[i] = new DGNullVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMUninitializedThis:
          fTypes[i] = new DGUninitializedThisVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMObject:
          fTypes[i] = new DGObjectVariableInfo(data);
          break;
        case DGVerificationTypeInfo.kITEMUnitinialized:
          fTypes[i] = new DGUninitializedVariableInfo(data);
          break;
      }
    }
  }

  public DGVerificationTypeInfoArray(int count) {
    super();
    fTypes = new DGVerificationTypeInfo[count];
    for(int i = 0 ; i<count; i++) {
      fTypes[i] = new DGTopVariableInfo();
    }
  }

  public DGVerificationTypeInfoArray(DGVerificationTypeInfoArray types1,
                                     DGVerificationTypeInfoArray types2) {
    super();
    fTypes = new DGVerificationTypeInfo[types1.getNumElements() + types2.getNumElements()];
    // Only references are copied, so the result and both sources share the same entry objects.
    System.arraycopy(types1.fTypes, 0, fTypes, 0, types1.getNumElements());
    System.arraycopy(types2.fTypes, 0, fTypes, types1.getNumElements(), types2.getNumElements());
  }

  public DGVerificationTypeInfoArray(DGVerificationTypeInfoArray types, int numToChop) {
    super();
    // Drops entries from the end: 5 entries with numToChop 2 keep the first 3, and chopping more
    // than exist yields an empty array.
    int newSize = types.getNumElements()-numToChop;
    if(newSize<0)
      newSize = 0;
    fTypes = new DGVerificationTypeInfo[newSize];
    System.arraycopy(types.fTypes, 0, fTypes, 0, newSize);
  }

  public DGVerificationTypeInfoArray(DGVerificationTypeInfo info) {
    super();
    fTypes = new DGVerificationTypeInfo[1];
    fTypes[0] = info;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("[");
    for(int i = 0; i<fTypes.length ; i++) {
      if(i!=0)
        result.append(", ");
      result.append(fTypes[i]);
    }
    result.append("]");
    return result.toString();
  }

  public void write(DataOutputStream out) throws IOException {
    for (int i = 0; i < fTypes.length; i++) {
      fTypes[i].write(out);
    }
  }

  public int size() {
    int len = 0;
    for (int i = 0; i < fTypes.length; i++) {
      len += fTypes[i].size();
    }
    return len;
  }

  /**
   * Takes a slot number, not an index, and converts it through getIndexForSlot first.
   */
  public DGVerificationTypeInfo getTypeInfo(int slot) {
    return fTypes[getIndexForSlot(slot)];
  }

  /**
   * arg is used only for Object, where it is passed to DGObjectVariableInfo, and for
   * Uninitialized, where it is the creation offset; an unknown tag leaves the entry unchanged.
   */
  public void setTypeInfo(int index, byte infoType, int arg) {
    switch (infoType) {
      case DGVerificationTypeInfo.kITEMTop:
        fTypes[index] = new DGTopVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMInteger:
        fTypes[index] = new DGIntegerVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMFloat:
        fTypes[index] = new DGFloatVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMDouble:
        fTypes[index] = new DGDoubleVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMLong:
        fTypes[index] = new DGLongVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMNull:
        fTypes[index] = new DGNullVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMUninitializedThis:
        fTypes[index] = new DGUninitializedThisVariableInfo();
        break;
      case DGVerificationTypeInfo.kITEMObject:
        fTypes[index] = new DGObjectVariableInfo(arg);
        break;
      case DGVerificationTypeInfo.kITEMUnitinialized:
        fTypes[index] = new DGUninitializedVariableInfo(arg);
        break;
    }
  }

  public int getNumElements() {
    return fTypes.length;
  }

  public void copyTypeInfo(int dstIdx, DGVerificationTypeInfoArray types,
                           int srcIdx) {
    // Shares the source entry object rather than copying it.
    fTypes[dstIdx] = types.fTypes[srcIdx];
  }

  public int getNumSlotsUsed() {
    int slots = 0;
    for (int i = 0; i < fTypes.length; i++) {
      slots += fTypes[i].getNumSlotsUsed();
    }
    return slots;
  }

  /**
   * Walks the entries, summing their slot counts until the running total reaches slot. With
   * entries using 2 and 1 slots, slot 0 gives index 0, slots 1 and 2 both give index 1, slot 3
   * gives index 2 and slot 5 gives index 4.
   */
  public int getIndexForSlot(int slot) {
    int current = 0;
    int index;
    for (index = 0; index < fTypes.length; index++) {
      if (current >= slot) {
        return index;
      }
      current +=fTypes[index].getNumSlotsUsed();
    }
    // slots past the last element count as one element each
    index += slot-current;
    return index;
  }

  /**
   * Adds delta to every Uninitialized entry whose offset is at or after pc and reports whether any
   * entry changed. With pc 20 and delta 3, offset 20 becomes 23 while offset 19 stays.
   * Uninitialized this entries carry no offset and are left untouched.
   */
  public boolean updateUninitializedVariableOffset(int pc, int delta) {
    boolean dirty = false;
    for(int index = 0; index<fTypes.length; index++) {
      if(fTypes[index] instanceof DGUninitializedVariableInfo) {
        DGUninitializedVariableInfo uvi = (DGUninitializedVariableInfo)fTypes[index];
        int offset = uvi.getOffset();
        if(offset>=pc) {
          uvi.setOffset(offset+delta);
          dirty = true;
        }
      }
    }
    return dirty;
  }

}
