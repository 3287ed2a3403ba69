/*
 * Emits the code placed before a method's exit instruction: first a hook for subclasses, then, for
 * constructors, a call that hands the saved this to the tracer, and last finishTrace on the
 * tracer. The constructor only records local and constant-pool indexes, and initialize writes the
 * code. initialize must run before getMaxStackSlotsUsed, because that result depends on the
 * constructor flag set there.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public class MethodExitByteCode extends DGByteCode
{
  protected int     fLocalThisStorage;
  protected int     fCPISetInvocationObject;
  protected int     fLocalTracerStorage;
  
  private boolean   fIsConstructor;
  
  public MethodExitByteCode(int localThisStorage, int cpiSetInvocationObject, int localTracerStorage) throws DGClassModificationException, IOException
  {
    fLocalThisStorage = localThisStorage;
    fCPISetInvocationObject = cpiSetInvocationObject;
    fLocalTracerStorage = localTracerStorage;
  }
  
  public void initialize(int exitOpcode, int cpiTracerFinishTrace) throws DGClassModificationException, IOException
  {
    // Give ourselves a chance to insert some extra code before the call
    // to finishTrace().
    //
    if (fLocalThisStorage != -1)
    {
      Assertion.wilyAssert(fCPISetInvocationObject != -1);
      Assertion.wilyAssert(fLocalTracerStorage != -1);
      
      fIsConstructor = true;
    }

    insertAdditionalMethodExitByteCode(exitOpcode);
    
    if (fIsConstructor)
    {
      insertConstructorSpecialCode();
    }
    
    // The tracer local must be valid in every case, since finishTrace is always called on it with
    // an invokeinterface count of 1 for the receiver alone.
    write_aload(fLocalTracerStorage);
    write_invokeinterface(cpiTracerFinishTrace, 1);
  }
  
  public int getMaxStackSlotsUsed()
  {
    // A constructor pushes the tracer and this together; other methods push only the tracer.
    return (fIsConstructor ? 2 : 1);
  }
  
  protected void insertAdditionalMethodExitByteCode(int exitOpcode) throws DGClassModificationException, IOException
  {
    // Do this in subclasses, if so desired.
  }
  
  private void insertConstructorSpecialCode() throws DGClassModificationException, IOException
  {
    write_aload(fLocalTracerStorage);
    write_aload(fLocalThisStorage);
    write_invokeinterface(fCPISetInvocationObject, 2);
  }
}
