/*
 * Emits an unconditional jump by the given offset through write_goto; it pushes nothing, so it
 * uses no stack.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class GotoByteCode extends DGByteCode
{
  public GotoByteCode(int offset) throws IOException
  {
    write_goto(offset);                                              
  }
  
  public int getMaxStackSlotsUsed()
  {
    return 0;
  }
}
