package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

//  This ByteCode runs at method entry and is compiled to:
//
//    boolean isStubbed = tracer.shouldStubMethod();
//    if (isStubbed) {
//      return;
//    }
//
public class MethodStubbingByteCode extends DGByteCode
{
  
  protected int      fLocalThisStorage;        // -1 when we're not dealing with a constructor.
  protected int      fCPIShouldStubMethod;
  public int         fLocal_tracer;
  public int         fLocal_stubbool;            // local variable to hold stubbing state (stubbed or not?)
  
  private boolean    fIsConstructor;
  
  
  public MethodStubbingByteCode(int localThisStorage, int cpiShouldStubMethod, int localTracerStorage) throws DGClassModificationException, IOException
  {
    fLocalThisStorage = localThisStorage;
    fCPIShouldStubMethod = cpiShouldStubMethod;
    fLocal_tracer = localTracerStorage;   
  }

  /**
   * Constructors get no stubbing code here; only other methods get the early-return check.
   */
  public void initialize(boolean shouldStub, DGCode methodCode) throws DGClassModificationException, IOException
  {
    if (fLocalThisStorage != -1)
    {
      Assertion.wilyAssert(fCPIShouldStubMethod != -1);
      Assertion.wilyAssert(fLocal_tracer != -1);
      fIsConstructor = true;
    }
    else
    { 
      addStubbingCode(methodCode);
    }
  }
  
  /**
   * Valid only after initialize(), which decides fIsConstructor.
   */
  public int getMaxStackSlotsUsed()
  {
    return (fIsConstructor ? 2 : 1);
  }
  
  
  public void addStubbingCode(DGCode methodCode) throws DGClassModificationException, IOException
  {
    // create a local variable slot for storing the "should-stub" boolean value returned by the agent
    fLocal_stubbool = methodCode.addLocal();

    write_aload(fLocal_tracer);
    // The boolean result comes back as an int and is kept in its own local.
    write_invokeinterface(fCPIShouldStubMethod, 1);
    write_istore(fLocal_stubbool);
    // generate bytecode
    // that skips the return
    // unless the boolean is true
    write_iload(fLocal_stubbool);
    // The branch offset counts from the ifeq opcode: 3 bytes of ifeq plus 1 byte of return = 4, so
    // false jumps just past the return.
    write_ifeq(4);
    // This return carries no value, so the check only fits void methods.
    write(OPCODE_return);
  }

}
