package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataOutputStream;
import java.io.IOException;

 /**
  * One entry of a StackMapTable. fOffset is the absolute bytecode offset and fOffsetDelta the
  * encoded delta.
  */
 public abstract class DGStackMapFrame {
  
  private int fOffsetDelta;
  private int fOffset;
  
  public DGStackMapFrame(int offset, int delta) {
    fOffset = offset;
    fOffsetDelta = delta;
  }
  
  public DGStackMapFrame(int prevOffset) {
    // A negative prevOffset stands for no previous frame, so no +1 is added. For example,
    // prevOffset 10 with delta 4 gives offset 15, prevOffset 0 with delta 4 gives 5, while
    // prevOffset -1 with delta 4 gives 4.
    if(prevOffset>=0) {
      fOffset = prevOffset+1;
    }
    else {
      fOffset = 0;
    }
  }
  
  public int getOffset() {
    return fOffset;
  }

  public void setOffsetDelta(int fOffsetDelta) {
    this.fOffsetDelta = fOffsetDelta;
    // Accumulates rather than assigns, so the constructor must have set fOffset to the base first.
    this.fOffset +=fOffsetDelta;
  }

  public int getOffsetDelta() {
    return fOffsetDelta;
  }

  public int updateOffset(int prevOffset) {
    // Same rule as the one-argument constructor: +1 only after a previous frame.
    fOffset = fOffsetDelta;
    if(prevOffset >= 0)
      fOffset += prevOffset + 1;
    return fOffset;
  }
  
  public DGStackMapFrame addToOffsetDelta(int offsetToAdd) {
    // Shifts delta and offset together; returns this so calls can be chained.
    fOffsetDelta += offsetToAdd;
    fOffset += offsetToAdd;
    return this;
  }

  @Override
  public String toString() {
    return "StackMapFrame";
  }

  public abstract void write(DataOutputStream out) throws IOException;

  public abstract int size();

  protected abstract DGVerificationTypeInfoArray adjustLocals(
    DGVerificationTypeInfoArray locals);

  protected abstract DGVerificationTypeInfoArray adjustStack(
    DGVerificationTypeInfoArray stack);
  
  protected abstract boolean updateUninitializedTypeOffset(int pc, int delta);

  public boolean updateTypeOffsets(int pc, int delta) {
    return updateUninitializedTypeOffset(pc, delta);
  }

}
