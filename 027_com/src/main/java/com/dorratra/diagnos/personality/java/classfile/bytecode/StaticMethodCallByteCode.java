/*
 * Emits a static call whose arguments are an optional copy of the stack top followed by one loaded
 * constant per pool index.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class StaticMethodCallByteCode extends DGByteCode
{
  private final int       fMaxStackSlotsUsed;
  
  public StaticMethodCallByteCode(int cpiMethod, int[] cpiParams, boolean passStackTopAsParam) throws IOException
  {
    // Example: two constants with passStackTopAsParam set give 2 + 1 = 3 slots.
    fMaxStackSlotsUsed = cpiParams.length + (passStackTopAsParam ? 1 : 0);
    
    if (passStackTopAsParam)
      write(OPCODE_dup); // <obj>
    
    for (int i = 0; i < cpiParams.length; i++)
      write_ldc(cpiParams[i]);
    
    write(OPCODE_invokestatic);
    writeShort(cpiMethod);                               // Index in the constant pool                    
  }
    
  public int getMaxStackSlotsUsed()
  {
    return fMaxStackSlotsUsed;
  }
}
