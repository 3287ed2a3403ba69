/*
 * Emits a single dup_x1, which copies the top value beneath the second one and needs one slot.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class DupX1ByteCode extends DGByteCode
{
  public DupX1ByteCode() throws IOException
  {
    write(OPCODE_dup_x1);
  }
  
  public int getMaxStackSlotsUsed()
  {
    return 1;
  }
}
