/*
 * Models the stack map frame with tag 247. This frame keeps the previous frame's locals, holds
 * exactly one stack entry, and stores its offset delta as a full two-byte value. It can be built
 * by parsing the bytes after the tag, by widening a one-stack-item frame, or from a delta and a
 * single type. write emits the tag, the delta and the entry, and size counts those same bytes.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

 public class DGSameLocalsOneStackItemFrameExtended extends DGStackMapFrame {

  private DGVerificationTypeInfoArray fStack;
   
  public static final int kFrameTag = 247;

  /**
   * One tag byte plus the two-byte offset delta; the stack entry's own bytes are added in size.
   */
  private static final int kFrameSize = 3;

  public DGSameLocalsOneStackItemFrameExtended(DataInputStream data, int frameType, int prevOffset)
    throws IOException {
    super(prevOffset);

    // The caller has already consumed the tag byte, so the stream starts at the delta.
    int offsetDelta = data.readUnsignedShort();
    setOffsetDelta(offsetDelta);
    fStack = new DGVerificationTypeInfoArray(1, data);
  }

  public DGSameLocalsOneStackItemFrameExtended(
    DGSameLocalsOneStackItemFrame dgSameLocalsFrame, int newDelta)
    {
    // Keeps the source frame's absolute offset and stores newDelta without recomputing that
    // offset; the stack array object is shared with the source frame, not copied.
    super(dgSameLocalsFrame.getOffset(), newDelta);
    fStack = dgSameLocalsFrame.getStack();
  }

  public DGSameLocalsOneStackItemFrameExtended(int prevOffset, int delta, DGVerificationTypeInfo stackItem)
    {
    super(prevOffset);
    setOffsetDelta(delta);
    fStack = new DGVerificationTypeInfoArray(stackItem);
  }

  public DGVerificationTypeInfoArray getStack() {
    return fStack;
  }

  @Override
  public String toString() {
    return "SameLocalsOneStackItemExt(offset=" + getOffset() + ", delta=" + getOffsetDelta()
      + ", stack=" + getStack() + ")";
  }

  @Override
  public void write(DataOutputStream out) throws IOException {
    out.writeByte(kFrameTag);
    out.writeShort(getOffsetDelta());
    fStack.write(out);
  }

  @Override
  public int size() {
    return kFrameSize + fStack.size();
  }

  @Override
  protected DGVerificationTypeInfoArray adjustLocals(DGVerificationTypeInfoArray locals) {
    return locals;
  }

  @Override
  protected DGVerificationTypeInfoArray adjustStack(DGVerificationTypeInfoArray stack) {
    return fStack;
  }

  @Override
  protected boolean updateUninitializedTypeOffset(int pc, int delta) {
    return fStack.updateUninitializedVariableOffset(pc, delta);
  }

}
