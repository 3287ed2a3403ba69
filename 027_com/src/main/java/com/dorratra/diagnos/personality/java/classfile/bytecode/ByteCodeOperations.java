/*
 * Gives short names under the OPCODE_ prefix to opcode values that are kept in DGOpcodes, so a
 * class that implements this interface can use them without qualifying them. Each constant takes
 * its value from the DGOpcodes field with the same suffix, so a value is changed there and not
 * here.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

/**
 * The opcodes under the names the bytecode builders write them with. The values are the ones of
 * DGOpcodes.
 */
public interface ByteCodeOperations {
    public static final int OPCODE_aconst_null = DGOpcodes.op_aconst_null;
    public static final int OPCODE_aload_0 = DGOpcodes.op_aload_0;
    /**
     * Six of the constants are return opcodes: areturn, dreturn, freturn, ireturn, lreturn and
     * return. The whole list is sorted by name, not grouped by kind.
     */
    public static final int OPCODE_areturn = DGOpcodes.op_areturn;
    public static final int OPCODE_athrow = DGOpcodes.op_athrow;
    public static final int OPCODE_checkcast = DGOpcodes.op_checkcast;
    public static final int OPCODE_dreturn = DGOpcodes.op_dreturn;
    public static final int OPCODE_dup = DGOpcodes.op_dup;
    public static final int OPCODE_dup2 = DGOpcodes.op_dup2;
    public static final int OPCODE_dup_x1 = DGOpcodes.op_dup_x1;
    public static final int OPCODE_dup_x2 = DGOpcodes.op_dup_x2;
    public static final int OPCODE_freturn = DGOpcodes.op_freturn;
    public static final int OPCODE_invokestatic = DGOpcodes.op_invokestatic;
    public static final int OPCODE_ireturn = DGOpcodes.op_ireturn;
    /**
     * Apart from aconst_null, ldc_w is the only constant-loading opcode named here.
     */
    public static final int OPCODE_ldc_w = DGOpcodes.op_ldc_w;
    public static final int OPCODE_lreturn = DGOpcodes.op_lreturn;
    public static final int OPCODE_pop = DGOpcodes.op_pop;
    public static final int OPCODE_return = DGOpcodes.op_return;
    public static final int OPCODE_swap = DGOpcodes.op_swap;
}
