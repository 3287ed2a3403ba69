package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.io.IOException;

// This can be used to replace a method parameter with a new object for use in further calls.
public class StaticMethodCallByteCodeForParameterSubstitution extends DGByteCode
{
  private final int       fMaxStackSlotsUsed;
  
  public StaticMethodCallByteCodeForParameterSubstitution(int cpiMethod, int[] cpiParams, int cpiCastType, DGMethodDescriptor methodDescriptor, int paramIndex, boolean canProvideSampleObject) throws IOException
  {
      fMaxStackSlotsUsed = cpiParams.length + 3;

    // Slot 0 holds this, and it is also what aload_0 passes as the sample object below.
    int desiredSlot = 1; // this
    
    // long and double parameters take two slots
    for (int i=0;i<paramIndex;++i)
    {
      ClassFileFieldDescriptor p = methodDescriptor.getArgumentAt(i);
      // Arguments before paramIndex are counted by slots. For (int, long, String) with paramIndex
      // 2, the slot is 1 + 1 + 2 = 4.
      desiredSlot++;
      if (p.isDouble() || p.isSInt64())
        desiredSlot++;
    }
    

    // The method receives the original argument, then the sample object or null, then the
    // constants.
    write_aload(desiredSlot);
            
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
 
            // Store the substituted node to the parameter of our choice
    write_astore(desiredSlot);
  }
    
  public int getMaxStackSlotsUsed()
  {
    return fMaxStackSlotsUsed;
  }
}
