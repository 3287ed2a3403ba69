/*
 * Catch-handler code that records the caught exception in the tracer; the base class then calls
 * finishTrace and rethrows the exception with athrow.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class MinimumExceptionHandlingMethodTracerCatchByteCode extends MethodTracerCatchByteCode
{
  private int fCPISetThrownExceptionMethod;
  
  public MinimumExceptionHandlingMethodTracerCatchByteCode(int localTracer, int cpiTracerFinishTrace,
                                                  int cpiSetThrownExceptionMethod)
                                                  throws IOException
  {
    super(localTracer, cpiTracerFinishTrace);
    fCPISetThrownExceptionMethod = cpiSetThrownExceptionMethod;
  }
  
  protected void insertAdditionalCatchByteCode() throws IOException
  {
    // Store the caught exception into the tracer.
    write(OPCODE_dup);
    write_aload(getLocalTracer());
    // The stack is now exception, copy, tracer; swap puts the tracer under the copy, so
    // invokeinterface with count 2 consumes both and leaves the original for the rethrow.
    write(OPCODE_swap);
    write_invokeinterface(fCPISetThrownExceptionMethod, 2);
  }
  
  public int getMaxStackSlotsUsed()
  {
    return 2;
  }
}
