/*
 * Emits method-entry code that, for a constructor, first copies this into localThisStorage. It
 * then pushes a probe hash constant, calls a static tracer loader and stores the returned tracer
 * in a newly added local.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;

import java.io.IOException;

public class MinimumAggregateMethodTracerBeginByteCode extends DGByteCode
{
  /**
   * Public so that exit and catch code generated later can load the tracer from this local.
   */
  public int     fLocal_tracer;
  
  public MinimumAggregateMethodTracerBeginByteCode(DGCode methodCode, int cpiTracerLoader, boolean isStatic, int cpiProbeHashCode,
                                         int cpiClassName, int cpiMethodName, int cpiMethodDescriptor, int cpiParam,
                                         int localThisStorage) throws DGClassModificationException, IOException
  {
    fLocal_tracer = methodCode.addLocal();
    
    // -1 means the method is not a constructor; any other value is the local that receives this.
    boolean isConstructor = (localThisStorage != -1);
    
    
    if(isConstructor)
    {
      write(OPCODE_aload_0);
      addLocalVariable(fOut.size(), localThisStorage, "T");   // TODO - Get real name
      write_astore(localThisStorage);
    }
    
    write_ldc(cpiProbeHashCode);
    
    write(OPCODE_invokestatic);                                  // Call the tracer loader.
    writeShort(cpiTracerLoader);                                 // Index in the constant pool

    addLocalVariable(fOut.size(), fLocal_tracer, "Lcom/dorratra/introscope/agent/trace/IMethodTracer;");
    write_astore(fLocal_tracer);
  }
  
  public int getMaxStackSlotsUsed()
  {
    return 3;
  }
}
