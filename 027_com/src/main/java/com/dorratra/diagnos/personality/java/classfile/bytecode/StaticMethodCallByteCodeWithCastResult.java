/*
 * Emits a static call whose arguments are an optional copy of the stack top, this or null, and
 * then the listed constants. The result is then checked against the cast type with checkcast.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class StaticMethodCallByteCodeWithCastResult extends DGByteCode
{
  private final int       fMaxStackSlotsUsed;
  
  public StaticMethodCallByteCodeWithCastResult(int cpiMethod, int[] cpiParams, int cpiCastType, boolean canProvideSampleObject, boolean passStackTopAsParam) throws IOException
  {
    // Example: one constant with passStackTopAsParam set gives 1 + 2 + 1 = 4 slots.
    fMaxStackSlotsUsed = cpiParams.length + 2 + (passStackTopAsParam ? 1 : 0);
    
    if (passStackTopAsParam)
      write(OPCODE_dup); // <obj>
    
    // Local 0 is loaded only when canProvideSampleObject is set; otherwise null fills that
    // argument.
    if (canProvideSampleObject)
      write(OPCODE_aload_0);
    else
      write(OPCODE_aconst_null);

    for (int i = 0; i < cpiParams.length; i++)
      write_ldc(cpiParams[i]);
            
    write(OPCODE_invokestatic);
    writeShort(cpiMethod);
            
          // Cast it to its substituted value
     write(OPCODE_checkcast);
     writeShort(cpiCastType);
  }
    
  public int getMaxStackSlotsUsed()
  {
    return fMaxStackSlotsUsed;
  }
}
