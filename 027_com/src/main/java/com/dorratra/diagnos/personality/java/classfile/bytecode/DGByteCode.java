/*
 * Collects a block of JVM bytecode in an in-memory buffer through a DataOutputStream. Subclasses
 * emit their instructions, and callers then read the bytes, the length and the local-variable
 * entries. The write_ helpers pick the shortest encoding for an operand: short opcodes for slots 0
 * to 3, a one-byte operand below 256 or a wide prefix above it, ldc or ldc_w, and 16-bit or 32-bit
 * offsets for goto and jsr. The getsize_ helpers predict the byte count of the matching write
 * without emitting anything, so both sides must change together.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for constructing methods.
 */
public abstract class DGByteCode implements DGOpcodes, ByteCodeOperations {
    /**
     * Local slots below this value have one-byte opcodes, such as aload_0 to aload_3.
     */
    public static final int kTwoBitThreshold = 4;
    /**
     * Slots and constant pool indexes below this value fit in an unsigned one-byte operand.
     */
    public static final int kOneByteUnsignedThreshold = 256;
    /**
     * Exclusive upper bound of a signed 16-bit value; with the next constant it bounds branch
     * offsets and sipush operands.
     */
    public static final int kTwoBytePositiveSignedThreshold = 32768;
    /**
     * Lowest signed 16-bit value; smaller offsets need a wide form or are rejected.
     */
    public static final int kTwoByteNegativeSignedThreshold = -32768;

    /**
     * Construct byte code blocks using this object.
     */
    protected DataOutputStream fOut;
    /**
     * Every byte written through fOut lands here, and getByteCode and getLength read it directly.
     */
    private ByteArrayOutputStream fBuffer = new ByteArrayOutputStream(32);
    /**
     * Holds DGLocalVar entries in the order addLocalVariable was called.
     */
    private ArrayList fLocalsAdded;

    /**
     * Do not use this class directly.
     * Use a subclass.
     */
    public DGByteCode() {
        // fOut wraps fBuffer, so every write helper appends to the same buffer.
        fOut = new DataOutputStream(fBuffer);
        fLocalsAdded = new ArrayList(0);
    }

    /**
     * Set the results of a local varialbe being added.
     */
    protected void addLocalVariable(int relativePC, int slot,
                                    String descriptor) {
        // relativePC is an offset within this block. Callers pass fOut.size() just before the
        // store, which is the position of the storing instruction.
        DGLocalVar var = new DGLocalVar(relativePC, slot, descriptor);

        fLocalsAdded.add(var);
    }

    /**
     * Retrieve a list of local variables addded.
     * These may be used to update the method's Local Variable Table.
     */
    public List getLocalVariables() {
        // Returns the live list rather than a snapshot, so entries added later appear in it too.
        return fLocalsAdded;
    }

/* ---------------------------------------------------------------- 
 * Write Operations
 */

    /**
     * Add byte code.
     */
    public void write(DGByteCode byteCode) throws IOException {
        // Flushing first puts every byte written through the other block's stream into its buffer.
        // That buffer is then appended after this block's current bytes.
        byteCode.fOut.flush();
        byteCode.fBuffer.writeTo(fOut);
    }

    /**
     * Only the low eight bits of b are written; opcodes and one-byte operands go through here.
     */
    public void write(int b) throws IOException {
        fOut.write(b);
    }

    public void writeShort(int s) throws IOException {
        // DataOutputStream writes the low 16 bits big-endian, as class-file operands require.
        fOut.writeShort(s);
    }//END:writeShort

    public void writeInt(int i) throws IOException {
        // Four bytes, big-endian; used for wide branch offsets.
        fOut.writeInt(i);
    }//END:writeInt

    public void writeLong(int l) throws IOException {
        // The int is widened and written as eight big-endian bytes.
        fOut.writeLong(l);
    }//END:writeLong

    public void writeString(String s) throws IOException {
        // Writes two bytes per char, with no length prefix.
        fOut.writeChars(s);
    }//END:writeString

/* 
 * Size Operations
 ----------------------------------------------------------------*/
    /**
     * getsize_invokeinterface
     */
    public int getsize_invokeinterface() {
        // Opcode, two-byte index, count byte and a zero byte.
        return 5;
    }

    /**
     * getsize_load
     */
    public int getsize_load(int varIndex) {
        // Returns 1, 2 or 4 bytes using the same thresholds as writeLoadStoreCommon.
        return getSizeLoadStoreCommon(varIndex,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }

    /**
     * getsize_store
     */
    public int getsize_store(int varIndex) {
        return getSizeLoadStoreCommon(varIndex,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }

    /**
     * getsize_aload
     */
    public int getsize_aload(int varIndex) {
        return getSizeLoadStoreCommon(varIndex,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }

    /**
     * getsize_astore
     */
    public int getsize_astore(int varIndex) {
        return getSizeLoadStoreCommon(varIndex,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }

    /**
     * getsize_jsr
     */
    public int getsize_jsr(int offset) {
        // An offset outside the signed 16-bit range needs jsr_w: the opcode plus four bytes.
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            return 5;
        }//END:IF

        return 3;
    }//END:getsize_jsr

    /**
     * getsize_ifnull
     */
    public int getsize_ifnull() {
        // Opcode plus a signed two-byte offset; write_ifnull has no wider form.
        return 3;
    }

/*
 * Write ByteCode Operations
 ----------------------------------------------------------------*/

    /**
     * write_nop
     */
    public void write_nop() throws IOException {
        write(op_nop);
    }//END:write_nop

    /**
     * write_ldc
     */
    public void write_ldc(int cpi) throws IOException {
        // Indexes below 256 use the two-byte ldc; larger ones use the three-byte ldc_w.
        writeLdcCommon(op_ldc, op_ldc_w, cpi);
    }//END:write_ldc

    /**
     * write_ldc2
     * Write an op_ldc2_w opcode.
     */
    public void write_ldc2(int cpi) throws IOException {
        // ldc2_w always takes a two-byte index, whatever its value.
        write(op_ldc2_w);
        writeShort(cpi);
    }

    /**
     * write_load
     * Write a generic load.
     */
    public void write_load(int opFew, int opMany, int index)
            throws IOException {
        // opFew is the slot-0 short form; slots 1 to 3 are reached by adding the index to it.
        writeLoadStoreCommon(opFew, opMany,
                index, kTwoBitThreshold, kOneByteUnsignedThreshold);
    }

    /**
     * write_store
     * Write a generic store.
     */
    public void write_store(int opFew, int opMany, int index)
            throws IOException {
        writeLoadStoreCommon(opFew, opMany,
                index, kTwoBitThreshold, kOneByteUnsignedThreshold);
    }

    /**
     * write_aload
     */
    public void write_aload(int index) throws IOException {
        writeLoadStoreCommon(op_aload_0, op_aload, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_aload

    /**
     * write_astore
     */
    public void write_astore(int index) throws IOException {
        writeLoadStoreCommon(op_astore_0, op_astore, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_astore

    /**
     * write_iload
     */
    public void write_iload(int index) throws IOException {
        writeLoadStoreCommon(op_iload_0, op_iload, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_iload

    /**
     * write_istore
     */
    public void write_istore(int index) throws IOException {
        writeLoadStoreCommon(op_istore_0, op_istore, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_istore

    /**
     * write_lload
     */
    public void write_lload(int index) throws IOException {
        writeLoadStoreCommon(op_lload_0, op_lload, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_lload

    /**
     * write_lstore
     */
    public void write_lstore(int index) throws IOException {
        writeLoadStoreCommon(op_lstore_0, op_lstore, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_lstore

    /**
     * write_dload
     */
    public void write_dload(int index) throws IOException {
        writeLoadStoreCommon(op_dload_0, op_dload, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_dload

    /**
     * write_dstore
     */
    public void write_dstore(int index) throws IOException {
        writeLoadStoreCommon(op_dstore_0, op_dstore, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_dstore

    /**
     * write_fload
     */
    public void write_fload(int index) throws IOException {
        writeLoadStoreCommon(op_fload_0, op_fload, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_fload

    /**
     * write_fstore
     */
    public void write_fstore(int index) throws IOException {
        writeLoadStoreCommon(op_fstore_0, op_fstore, index,
                kTwoBitThreshold, kOneByteUnsignedThreshold);
    }//END:write_fstore

    /**
     * write_jsr
     */
    public void write_jsr(int offset) throws IOException {
        // Out-of-range offsets fall back to jsr_w instead of failing.
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            write_jsr_w(offset);
        } else {
            write(op_jsr);
            writeShort(offset);
        }
    }//END:write_jsr

    /**
     * write_jsr_w - write a wide jump to subroutine
     */
    public void write_jsr_w(int offset) throws IOException {
        // jsr_w carries the full 32-bit offset.
        write(op_jsr_w);
        writeInt(offset);
    }//END:write_jsr_w

    /**
     * write_ifnull
     */
    public void write_ifnull(int offset) throws IOException {
        // Conditional branches have no wide form here, so an offset that does not fit in a signed
        // short raises IllegalArgumentException. The other conditional writers below share this
        // check.
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifnull branch");
        }//END:IF

        write(op_ifnull);
        writeShort(offset);
    }//END:write_ifnull

    /**
     * write_ifnonnull
     */
    public void write_ifnonnull(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifnonnull branch");
        }//END:IF

        write(op_ifnonnull);
        writeShort(offset);
    }//END:write_ifnonnull

    /**
     * write_ifne
     */
    public void write_ifne(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifne branch");
        }//END:IF

        write(op_ifne);
        writeShort(offset);
    }//END:write_ifne

    /**
     * write_ifeq
     */
    public void write_ifeq(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifeq branch");
        }//END:IF

        write(op_ifeq);
        writeShort(offset);
    }//END:write_ifeq

    /**
     * write_ifle
     */
    public void write_ifle(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifle branch");
        }//END:IF

        write(op_ifle);
        writeShort(offset);
    }//END:write_ifle

    /**
     * write_ifgt
     */
    public void write_ifgt(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifgt branch");
        }//END:IF

        write(op_ifgt);
        writeShort(offset);
    }//END:write_ifgt

    /**
     * write_if_icmpgt
     */
    public void write_if_icmpgt(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifcmpgt branch");
        }//END:IF

        write(op_if_icmpgt);
        writeShort(offset);
    }//END:write_if_icmpgt

    /**
     * write_if_icmple
     */
    public void write_if_icmple(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifcmple branch");
        }//END:IF

        write(op_if_icmple);
        writeShort(offset);
    }//END:write_if_icmple

    /**
     * write_if_icmpge
     */
    public void write_if_icmpge(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifcmpge branch");
        }//END:IF

        write(op_if_icmpge);
        writeShort(offset);
    }//END:write_if_icmpge

    /**
     * write_if_icmplt
     */
    public void write_if_icmplt(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for ifcmplt branch");
        }//END:IF

        write(op_if_icmplt);
        writeShort(offset);
    }//END:write_if_icmplt

    /**
     * write_if_acmpeq
     */
    public void write_if_acmpeq(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for if_acmpeq branch");
        }//END:IF

        write(op_if_acmpeq);
        writeShort(offset);
    }//END:write_if_acmpeq

    /**
     * write_if_acmpne
     */
    public void write_if_acmpne(int offset) throws IOException {
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            throw new IllegalArgumentException(
                    "Invalid offset " + offset + " for if_acmpne branch");
        }//END:IF

        write(op_if_acmpne);
        writeShort(offset);
    }//END:write_if_acmpne

    /**
     * write_goto
     */
    public void write_goto(int offset) throws IOException {
        // Far targets widen to goto_w, so code sized in advance must allow five bytes for them
        // instead of three.
        if (offset < kTwoByteNegativeSignedThreshold
                || offset >= kTwoBytePositiveSignedThreshold) {
            write_goto_w(offset);
            return;
        }

        write(op_goto);
        writeShort(offset);
    }//END:write_goto

    /**
     * write_goto_w - write a wide unconditional branch
     */
    public void write_goto_w(int offset) throws IOException {
        write(op_goto_w);
        writeInt(offset);
    }

    /**
     * write_ret
     * Return from subroutine to the address held in local variable index.
     */
    public void write_ret(int index) throws IOException {
        // Slots below 256 use ret plus one byte; larger slots use the wide prefix with a two-byte
        // slot.
        if (index < kOneByteUnsignedThreshold) {
            write(op_ret);
            write(index);
        } else {
            write(DGOpcodes.op_wide);
            write(DGOpcodes.op_ret);
            writeShort(index);
        }
    }

    /**
     * write_iconst
     * Write the best command to use to push an int on the stack.
     */
    public void write_iconst(int constValue) throws IOException {
        // The first two branches reject anything outside the signed 16-bit range, so the last
        // branch always holds for what remains.
        if (constValue < kTwoByteNegativeSignedThreshold) {
            throw new IllegalArgumentException(
                    "Values under -32768 are not supported");
        } else if (constValue > kTwoBytePositiveSignedThreshold - 1) {
            throw new IllegalArgumentException(
                    "Values over 32767 are not supported");
        } else if (constValue >= -1 && constValue <= 5) {
            // Relies on op_iconst_0 being 3: -1 gives 2 (iconst_m1) and 5 gives 8 (iconst_5).
            write(3 + constValue);
        } else if (constValue >= -128 && constValue <= 127) {
            // bipush takes one signed byte; write keeps only the low eight bits, so -2 is written
            // as 0xFE.
            write(op_bipush);
            write(constValue);
        }//END:IF
        else if (constValue >= -32768 && constValue <= 32767) {
            write(op_sipush);
            writeShort(constValue);
        }//END:IF
    }//END:write_iconst

    /**
     * write_invokeinterface - argCount is the number of argument slots
     * of the method plus one for the object reference.
     */
    public void write_invokeinterface(int cpiMethod, int argCount)
            throws IOException {
        // For example, a receiver plus arguments (int, double) needs 1 + 1 + 2 = 4.
        write(op_invokeinterface);
        writeShort(cpiMethod);
        write(argCount);
        write(0);
    }//END:write_invokeinterface

    /**
     * Writes invokedynamic followed by its two zero bytes.
     */
    public void write_invokedynamic(int cpiMethod)
            throws IOException {
        write(op_invokedynamic);
        writeShort(cpiMethod);
        write(0);
        write(0);
    }//END:write_invokedynamic

    /**
     * Get a byte array of the bytecode.
     */
    public byte[] getByteCode() {
        // Returns a copy of everything written so far.
        return fBuffer.toByteArray();
    }

    /**
     * Get the length of the byte code.
     */
    public int getLength() {
        // Same count that write(DGByteCode) appends when this block is copied into another.
        return fBuffer.size();
    }

    /**
     * Get the length of the byte code aligned.
     */
    public int getAlignedLength() {
        int len = fBuffer.size();

        // Rounds up to a multiple of 4; a 13-byte block gives 16.
        while (len % 4 != 0) {
            len++;
        }

        return len;
    }

    /**
     * Get the maximum number of stack positions used by this code.
     * This varies based on the operations used, it is determined in advance.
     */
    abstract public int getMaxStackSlotsUsed();

/* ---------------------------------------------------------------- 
 * Private Methods
 */

    /**
     * getSizeLoadStoreCommon
     */
    private int getSizeLoadStoreCommon(int arg, int compareLess,
                                       int compareGreater) {
        // Mirrors writeLoadStoreCommon: a short form takes 1 byte, opcode plus index takes 2, and
        // wide plus opcode plus a two-byte index takes 4.
        if (arg < compareLess) {
            return 1;
        } else if (arg < compareGreater) {
            return 2;
        } else {
            return 4;
        }//END:IF
    }//END:getSizeLoadStoreCommon

    /**
     * writeLoadStoreCommon
     */
    private void writeLoadStoreCommon(int optFew, int optMany, int arg,
                                      int compareLess, int compareGreater)
            throws IOException {
        // For aload: slot 2 gives aload_0 + 2 in one byte, slot 10 gives aload 10, and slot 300
        // gives wide, aload, 0x01 0x2C.
        if (arg < compareLess) {
            write(optFew + arg);
        } else if (arg < compareGreater) {
            write(optMany);
            write(arg);
        } else {
            write(DGOpcodes.op_wide);
            write(optMany);
            writeShort(arg);
        }//END:IF
    }//END:writeLoadStoreCommon

    /**
     * writeLdcCommon
     */
    private void writeLdcCommon(int opFew, int opMany, int arg)
            throws IOException {
        // ldc carries an unsigned byte, so 255 is the highest index it can take.
        if (arg < kOneByteUnsignedThreshold) {
            write(opFew);
            write(arg);
        } else {
            write(opMany);
            // ldc_w carries the index as two bytes.
            writeShort(arg);
        }//END:IF
    }//END:writeLdcCommon
}
