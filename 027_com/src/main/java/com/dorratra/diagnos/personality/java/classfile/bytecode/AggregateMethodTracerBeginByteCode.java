/*
 * Emits the entry code of an instrumented method without recording its arguments. It allocates a
 * tracer local and, for constructors, copies this into localThisStorage. It then pushes the probe,
 * class, method and descriptor constants, the receiver and a parameter constant, calls the static
 * loader and stores the returned tracer in fLocal_tracer.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;

import java.io.IOException;

/**
 * Generates byte code that obtains a method tracer through a static loader
 * method and stores it in a new local variable.
 */
public class AggregateMethodTracerBeginByteCode extends DGByteCode {

    public int fLocal_tracer;
    public int fLocal_stubbool;

    public AggregateMethodTracerBeginByteCode(DGCode methodCode,
            int cpiTracerLoader,
            boolean isStatic,
            int cpiProbeHashCode, // HC of Probe
            int cpiClassName,
            int cpiMethodName,
            int cpiMethodDescriptor,
            int cpiParam,
            int localThisStorage,
            int cpiShouldStubMethod,
            boolean needsStubbing) throws DGClassModificationException, IOException {


        // Allocated first so the slot is fixed before the store below refers to it.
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

        // Static methods and constructors both pass null; only ordinary instance methods pass this
        // from slot 0.
        if (isStatic) {
            this.write(DGOpcodes.op_aconst_null);
        } else if (isConstructor) {
            this.write(DGOpcodes.op_aconst_null);
        } else {
            this.write(op_aload_0);
        }

        this.write_ldc(cpiParam);
        this.write(DGOpcodes.op_invokestatic);
        this.writeShort(cpiTracerLoader);
        this.addLocalVariable(fOut.size(), fLocal_tracer,
                "Lcom/dorratra/introscope/agent/trace/IMethodTracer;");
        this.write_astore(fLocal_tracer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxStackSlotsUsed() {
        // When the loader is invoked, six slots are on the stack together: the four ldc values,
        // the receiver or null, and the parameter constant.
        return 6;
    }
}
