/*
 * Emits code that loads an object reference from a local and passes it as the only stack argument
 * to a static method.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class LoadLocalObjectAndInvokeStaticMethodByteCode extends DGByteCode
{
  public LoadLocalObjectAndInvokeStaticMethodByteCode(int cpiMethod, int localVariableToLoad) throws IOException
  {
    write_aload(localVariableToLoad);
    write(OPCODE_invokestatic);                           // Call the method.
    writeShort(cpiMethod);                                // Index in the constant pool
  }
  
  public int getMaxStackSlotsUsed()
  {
    // One slot holds the loaded reference until the static call consumes it.
    return 1;
  }
}
