/*
 * Catch-handler code that hands the caught exception to the tracer's set-thrown-exception method
 * before the base class calls finishTrace and rethrows it.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.IOException;

public class ParameterizedMethodTracerCatchByteCode extends MethodTracerCatchByteCode {
    private int fCPISetThrownExceptionMethod;

    public ParameterizedMethodTracerCatchByteCode(int localTracer, int cpiTracerFinishTrace, int cpiSetThrownExceptionMethod) throws IOException {
        super(localTracer, cpiTracerFinishTrace);
        fCPISetThrownExceptionMethod = cpiSetThrownExceptionMethod;
    }

    @Override
    protected void insertAdditionalCatchByteCode() throws IOException {
        /**
         * dup //S: ..., Exception, Exception aload tracer //S: ..., Exception, Exception, Tracer swap //S: ..., Exception, Tracer, Exception invokeinterface
         * setThrownException //S: ..., Exception
         */

        write(ByteCodeOperations.OPCODE_dup);
        write_aload(getLocalTracer());
        write(ByteCodeOperations.OPCODE_swap);
        write_invokeinterface(fCPISetThrownExceptionMethod, 2);
    }

    @Override
    public int getMaxStackSlotsUsed() {
        // Two slots beyond the caught exception already on the stack: its copy and the tracer,
        // which swap then reorders.
        return 2;
    }

}
