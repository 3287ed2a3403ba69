package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

/**
 * Also reports the method's return value to the tracer before finishTrace runs.
 */
public class ParameterizedMethodExitByteCode extends MethodExitByteCode
{
    private final int fCpiForSetReturnValueCall;

    public ParameterizedMethodExitByteCode(int localVariableForThis, int cpiForSetInvocationObject, int localVariableIndexForTracer, int cpiForSetReturnValueCall)
                                                                throws DGClassModificationException, IOException {
        super(localVariableForThis, cpiForSetInvocationObject, localVariableIndexForTracer);
        fCpiForSetReturnValueCall = cpiForSetReturnValueCall;
    }

    @Override
    public int getMaxStackSlotsUsed() {
        // need 2 extra on top to temporarily duplicate the return value
        return super.getMaxStackSlotsUsed() + 2;
    }

    /**
     * call the tracer with the return value for the given method exit
     */
    @Override
    protected void insertAdditionalMethodExitByteCode(int exitOpcode) throws DGClassModificationException, IOException {
        // we don't need this for a return call
        if (exitOpcode != ByteCodeOperations.OPCODE_return) {
            /*
             * code: copy the return value on top of the operand stack and pass the copy to the tracer's
             * set-return-value call; the operand stack is left unchanged
             */
            int size = calculateReturnValueSize(exitOpcode);
            // Stack: v → v v → v v tracer → v tracer v. The call consumes tracer and copy, leaving
            // v for the return.
            if (size == 1) {
                // 1 value returned
                write(ByteCodeOperations.OPCODE_dup);
                write_aload(fLocalTracerStorage);
                write(ByteCodeOperations.OPCODE_swap);
            }
            else {
                // 2 values returned
                write(ByteCodeOperations.OPCODE_dup2);
                write_aload(fLocalTracerStorage);
                // For a long or double v: v v tracer → v tracer v tracer after dup_x2. The pop
                // then leaves v tracer v.
                write(ByteCodeOperations.OPCODE_dup_x2);
                write(ByteCodeOperations.OPCODE_pop);
            }
            // The count is the tracer plus the value's slots: 2 for one-slot values, 3 for long
            // and double.
            write_invokeinterface(fCpiForSetReturnValueCall, 1 + size);
        }
    }

    /**
     * calculates the size of the return value which is a constant depending on the opcode.
     * 
     * @param exitOpcode
     *            method exit opcode
     * @return 0, 1 or 2
     */
    private int calculateReturnValueSize(int exitOpcode) {
        // generic return exit codes
        int result = 0;
        // Sizes follow the value's slot count. Any other opcode is reported through wilyFail.
        switch (exitOpcode) {
            case ByteCodeOperations.OPCODE_ireturn:
            case ByteCodeOperations.OPCODE_freturn:
            case ByteCodeOperations.OPCODE_areturn:
                result = 1;
                break;
            case ByteCodeOperations.OPCODE_lreturn:
            case ByteCodeOperations.OPCODE_dreturn:
                result = 2;
                break;
            case ByteCodeOperations.OPCODE_return:
                result = 0;
                break;
            default:
                Assertion.wilyFail("unexpected exit opcode: " + exitOpcode);
        }
        return result;
    }

}
