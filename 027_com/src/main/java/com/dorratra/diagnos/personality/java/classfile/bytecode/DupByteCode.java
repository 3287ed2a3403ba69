/*
 * Emits a single dup, which copies the top operand-stack value and needs one extra slot.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class DupByteCode extends DGByteCode
{
  public DupByteCode() throws IOException
  {
    write(OPCODE_dup);
  }
  
  public int getMaxStackSlotsUsed()
  {
    return 1;
  }
}
