/*
 * Emits method-entry code that gets a parameterized tracer from a static loader and hands it each
 * argument of the instrumented method. The loader receives six values: the tracer class name, this
 * or null, the class name, the method name, a parameter constant and the method descriptor. Its
 * result goes into a new local, fLocal_tracer, which is public so code generated later can load
 * the tracer. For each argument the code pushes the tracer, the argument index and the argument's
 * value, and calls the capture method for that type. Finally it calls the start method on the
 * tracer.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.io.IOException;

public class MethodTracerAllParametersBeginByteCode extends DGByteCode
{
  public int     fLocal_tracer;
  
  public MethodTracerAllParametersBeginByteCode(DGCode methodCode, int cpiTracerLoader, int cpiTracerClassName,
                                       boolean isStatic, int cpiClassName, int cpiMethodName, int cpiParam, int cpiMethodDescriptor,
                                       DGMethodDescriptor methodDescriptor,
                                       int cpiByteParamMethod,
                                       int cpiCharParamMethod,
                                       int cpiIntegerParamMethod,
                                       int cpiShortParamMethod,
                                       int cpiBooleanParamMethod,
                                       int cpiDoubleParamMethod,
                                       int cpiFloatParamMethod,
                                       int cpiLongParamMethod,
                                       int cpiObjectParamMethod,
                                       int cpiStartTraceMethod) throws DGClassModificationException, IOException
  {
    fLocal_tracer = methodCode.addLocal();
    
    write_ldc(cpiTracerClassName);
    
    // parameterOffset maps argument index i to its local slot: an instance method keeps this in
    // slot 0, so its arguments start at slot 1, while a static method's arguments start at 0 and
    // it passes null in place of this.
    int parameterOffset = 0;
    if(isStatic)
    {
		  write(OPCODE_aconst_null);
    }
    else
    {
      parameterOffset = 1;
		  write(OPCODE_aload_0);
    }
    
    write_ldc(cpiClassName);
    write_ldc(cpiMethodName);
    write_ldc(cpiParam);
    write_ldc(cpiMethodDescriptor);
    
    write(OPCODE_invokestatic);                                  // Call the tracer loader.
    writeShort(cpiTracerLoader);                                 // Index in the constant pool

    // fOut.size() is the byte offset reached so far, so the local is registered at the offset of
    // the astore that fills it, right after the loader call.
    addLocalVariable(fOut.size(), fLocal_tracer, "Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;");
    write_astore(fLocal_tracer);
    
    // GENERATE BYTE CODE TO
    // CALL PARAMETER CAPTURE METHODS
    int nParams = methodDescriptor.getArgumentCount();
    for(int i=0; i<nParams; i++)
    {
      // Each capture call takes the tracer as receiver, then the int index, then the value, so the
      // invokeinterface count is 3 for one-slot values and 4 for long and double, which fill two
      // slots.
      write_aload(fLocal_tracer);
      write_iconst(i);
      
      ClassFileFieldDescriptor p = methodDescriptor.getArgumentAt(i);
      
      if(p.isAnyReference())
      {
        write_aload(i + parameterOffset);
        write_invokeinterface(cpiObjectParamMethod, 3);
      }
      else if(p.isSInt8())
      {
        write_iload(i + parameterOffset);
        write_invokeinterface(cpiByteParamMethod, 3);
      }
      else if(p.isChar())
      {
        write_iload(i + parameterOffset);
        write_invokeinterface(cpiCharParamMethod, 3);
      }
      else if(p.isSInt32())
      {
        write_iload(i + parameterOffset);
        write_invokeinterface(cpiIntegerParamMethod, 3);
      }
      else if(p.isSInt16())
      {
        write_iload(i + parameterOffset);
        write_invokeinterface(cpiShortParamMethod, 3);
      }
      else if(p.isBoolean())
      {
        write_iload(i + parameterOffset);
        write_invokeinterface(cpiBooleanParamMethod, 3);
      }
      else if(p.isDouble())
      {
    	write_dload(i + parameterOffset);
        write_invokeinterface(cpiDoubleParamMethod, 4);
        // A double or long takes two local slots, so every later argument shifts one slot further;
        // for a static method (int, long, String) this loads the int from slot 0, the long from 1
        // and the String from 3.
        parameterOffset++;
      }
      else if(p.isFloat())
      {
        write_fload(i + parameterOffset);
        write_invokeinterface(cpiFloatParamMethod, 3);
      }
      else if(p.isSInt64())
      {
        write_lload(i + parameterOffset);
        write_invokeinterface(cpiLongParamMethod, 4);
        parameterOffset++;
      }
    }
    
    /* Start the trace */
    write_aload(fLocal_tracer);
    write_invokeinterface(cpiStartTraceMethod, 1);
    
  }
  
  public int getMaxStackSlotsUsed()
  {
    // The peak is the six loader arguments; a capture call needs at most four slots: tracer, index
    // and a two-slot long or double.
    return 6;
  }
}
