package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class SaveThisByteCode extends DGByteCode
{
  public SaveThisByteCode(int localToSaveItIn) throws IOException
  {
    // Local 0 holds this only in instance methods.
    write(OPCODE_aload_0);                        // Save off the "this" pointer
    // The local variable entry begins at the astore's offset.
    addLocalVariable(fOut.size(), localToSaveItIn, "T");   // TODO - Get real name
    write_astore(localToSaveItIn);
  }
  
  public int getMaxStackSlotsUsed()
  {
    return 1;
  }
}
