package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

/**
 * Handler body: expects the caught exception on top of the stack, calls finishTrace, then
 * rethrows.
 */
public class MethodTracerCatchByteCode extends DGByteCode
{
  private int   fLocalTracer;
  private int   fCPITracerFinishTrace;
  
  public MethodTracerCatchByteCode(int localTracer, int cpiTracerFinishTrace) throws IOException
  {
    fLocalTracer = localTracer;
    fCPITracerFinishTrace = cpiTracerFinishTrace;
  }
  
  protected int getLocalTracer()
  {
    return fLocalTracer;
  }
  
  public void initialize() throws IOException
  {
    // Give ourselves a chance to insert some extra code before the call
    // to finishTrace().
    insertAdditionalCatchByteCode();

    // Run the generic catch code.
    write_aload(fLocalTracer);
    write_invokeinterface(fCPITracerFinishTrace, 1);
    // Rethrows the exception still on the stack, so any subclass code must leave it on top.
    write(OPCODE_athrow);
  }
  
  public int getMaxStackSlotsUsed()
  {
    // Only the tracer is pushed above the exception.
    return 1;
  }
  
  protected void insertAdditionalCatchByteCode() throws IOException
  {
    // Do this in your subclass, if you have one.
  }
}
