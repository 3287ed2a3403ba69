/*
 * Emits the entry code of an instrumented method that records every argument. It allocates a local
 * for a tracer and, for constructors, saves "this" into localThisStorage. It pushes the probe,
 * class, method and descriptor constants, the receiver (or null) and a parameter constant, then
 * calls a static loader and stores the tracer it returns. Next it passes each declared argument to
 * the tracer through the interface method for that argument's type, and finally calls the start
 * method. Callers read fLocal_tracer afterwards to reach the tracer from later code.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGMethodDescriptor;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;

import java.io.IOException;

/**
 * Generates byte code that obtains a parameterized method tracer through a
 * static loader method, stores it in a new local variable, hands every method
 * argument to the tracer and finally starts the trace.
 */
public class AggregateMethodTracerAllParametersBeginByteCode
		extends
			DGByteCode {

	/**
	 * Slot of the tracer local, taken from the method's code before any bytes are written so it
	 * cannot overlap an existing local.
	 */
	public int fLocal_tracer;

	/**
	 * Every cpi argument is a constant pool index. A localThisStorage of -1 marks a
	 * non-constructor; any other value is the slot that receives a copy of this.
	 */
	public AggregateMethodTracerAllParametersBeginByteCode(DGCode methodCode,
			int cpiTracerLoader, 
			boolean isStatic,
			int cpiProbeHashCode, // HC of Probe
			int cpiClassName,
			int cpiMethodName,
			int cpiParam,
			int cpiMethodDescriptor,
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
			int cpiStartTraceMethod,
            int localThisStorage) throws DGClassModificationException, IOException {

		this.fLocal_tracer = methodCode.addLocal();
		boolean isConstructor = (localThisStorage != -1);
		
		// For constructors, "this" is stored into a separate local variable here.
		if (isConstructor) {
			write(DGOpcodes.op_aload_0);
			addLocalVariable(fOut.size(), localThisStorage, "T");
			write_astore(localThisStorage);
		}

		this.write_ldc(cpiProbeHashCode);
		this.write_ldc(cpiClassName);
		this.write_ldc(cpiMethodName);
		this.write_ldc(cpiMethodDescriptor);
		
		// Argument i lives in slot i plus this offset. The offset starts at 1 when slot 0 holds
		// this, and grows by one after each long or double. For an instance method (int, long,
		// Object) the slots are 1, 2 and 4.
		int parameterOffset = 0;
		if (isStatic) {
			this.write (DGOpcodes.op_aconst_null);
		} else if (isConstructor) {
			parameterOffset = 1;
			// Constructors pass null as the receiver, yet their arguments still begin at slot 1.
			this.write (DGOpcodes.op_aconst_null);
		} else {
			parameterOffset = 1;
			this.write (op_aload_0);
		}
		
		this.write_ldc(cpiParam);
		this.write (DGOpcodes.op_invokestatic);
		this.writeShort(cpiTracerLoader);

		this.addLocalVariable(fOut.size(), fLocal_tracer,
				"Lcom/dorratra/introscope/agent/trace/IParameterizedMethodTracer;");
		this.write_astore(fLocal_tracer);
		int count = methodDescriptor.getArgumentCount();
		for (int i=0;i<count; i++) {
			this.write_aload(fLocal_tracer);
			this.write_iconst(i);
			
			ClassFileFieldDescriptor param = methodDescriptor.getArgumentAt(i);
			if (param.isAnyReference()) {
				this.write_aload(i+parameterOffset);
				// Count 3 covers the tracer, the int index and one value slot.
				this.write_invokeinterface(cpiObjectParamMethod,3);
			} else if (param.isSInt8()) {
				this.write_iload(i+parameterOffset);
				this.write_invokeinterface(cpiByteParamMethod,3);
			} else if (param.isChar()) {
				this.write_iload(i+parameterOffset);
				this.write_invokeinterface(cpiCharParamMethod,3);
			} else if (param.isSInt32()) {
				this.write_iload(i+parameterOffset);
				this.write_invokeinterface(cpiIntegerParamMethod,3);
			} else if (param.isSInt16()) {
				this.write_iload(i+parameterOffset);
				this.write_invokeinterface(cpiShortParamMethod,3);
			} else if (param.isBoolean()) {
				this.write_iload(i+parameterOffset);
				this.write_invokeinterface(cpiBooleanParamMethod,3);
			} else if (param.isDouble()) {
				this.write_dload(i+parameterOffset);
				// Count 4 because a double takes two argument slots.
				this.write_invokeinterface(cpiDoubleParamMethod,4);
				parameterOffset++; // double is two slots
			} else if (param.isFloat()) {
				this.write_fload(i+parameterOffset);
				this.write_invokeinterface(cpiFloatParamMethod,3);
			} else if (param.isSInt64()) {
				this.write_lload(i+parameterOffset);
				this.write_invokeinterface(cpiLongParamMethod,4);
				parameterOffset++; // long is two slots
			}
		}
		this.write_aload(fLocal_tracer);
		// Count 1: the start method takes only the tracer receiver.
		this.write_invokeinterface(cpiStartTraceMethod,1);
	}

	@Override
	public int getMaxStackSlotsUsed() {
		// The loader call is the deepest point, at six slots: four ldc values, the receiver or
		// null, and the parameter constant. The per-argument calls need at most four.
		return 6;
	}

}
