/*
 * Assigns each JVM instruction its standard opcode number, so that implementing classes such as
 * DGByteCode can write instructions by bare name. The numbering is laid out in families that the
 * emitting code does arithmetic on. iconst_m1 through iconst_5 are consecutive, so a constant c
 * maps to 3 + c. Each xload_0 and xstore_0 is followed by the forms for slots 1 to 3, so a slot n
 * below 4 maps to base + n. The wide prefix pairs with the generic load, store and ret opcodes to
 * take two-byte slot indexes.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

/**
 * JVM Opcodes.
 * Implementing classes can use the opcode names without a prefix.
 */
public interface DGOpcodes {
    /**
     * nop takes no operand and changes no state.
     */
    public static final int op_nop = 0x00;
    /**
     * Pushes a null reference; the tracer generators use it as the receiver for static methods and
     * constructors.
     */
    public static final int op_aconst_null = 0x01;
    /**
     * Sitting one below iconst_0 lets the 3 + c mapping in write_iconst cover -1.
     */
    public static final int op_iconst_m1 = 0x02;
    public static final int op_iconst_0 = 0x03;
    public static final int op_iconst_1 = 0x04;
    public static final int op_iconst_2 = 0x05;
    public static final int op_iconst_3 = 0x06;
    public static final int op_iconst_4 = 0x07;
    public static final int op_iconst_5 = 0x08;
    /**
     * lconst, fconst and dconst push small long, float and double constants without an operand.
     */
    public static final int op_lconst_0 = 0x09;
    public static final int op_lconst_1 = 0x0a;
    public static final int op_fconst_0 = 0x0b;
    public static final int op_fconst_1 = 0x0c;
    public static final int op_fconst_2 = 0x0d;
    public static final int op_dconst_0 = 0x0e;
    public static final int op_dconst_1 = 0x0f;
    /**
     * bipush carries one signed byte; sipush carries a signed two-byte value.
     */
    public static final int op_bipush = 0x10;
    public static final int op_sipush = 0x11;
    /**
     * ldc takes a one-byte pool index and ldc_w a two-byte one; ldc2_w loads long or double
     * constants and always takes two bytes.
     */
    public static final int op_ldc = 0x12;
    public static final int op_ldc_w = 0x13;
    public static final int op_ldc2_w = 0x14;
    /**
     * Generic loads take a one-byte slot operand, or a two-byte one after the wide prefix.
     */
    public static final int op_iload = 0x15; // load int from local variable
    public static final int op_lload = 0x16; // load long
    public static final int op_fload = 0x17;
    public static final int op_dload = 0x18;
    public static final int op_aload = 0x19; // load reference
    /**
     * Short forms encode the slot in the opcode itself; for each type the four slots are
     * consecutive.
     */
    public static final int op_iload_0 = 0x1a; // load int from local variable zero
    public static final int op_iload_1 = 0x1b;
    public static final int op_iload_2 = 0x1c;
    public static final int op_iload_3 = 0x1d;
    /**
     * A long or double takes two slots, so lload_1 reads slots 1 and 2.
     */
    public static final int op_lload_0 = 0x1e;
    public static final int op_lload_1 = 0x1f;
    public static final int op_lload_2 = 0x20;
    public static final int op_lload_3 = 0x21;
    public static final int op_fload_0 = 0x22;
    public static final int op_fload_1 = 0x23;
    public static final int op_fload_2 = 0x24;
    public static final int op_fload_3 = 0x25;
    public static final int op_dload_0 = 0x26;
    public static final int op_dload_1 = 0x27;
    public static final int op_dload_2 = 0x28;
    public static final int op_dload_3 = 0x29;
    public static final int op_aload_0 = 0x2a;
    public static final int op_aload_1 = 0x2b;
    public static final int op_aload_2 = 0x2c;
    public static final int op_aload_3 = 0x2d;
    /**
     * Array loads pop an array reference and an int index.
     */
    public static final int op_iaload = 0x2e;
    public static final int op_laload = 0x2f;
    public static final int op_faload = 0x30;
    public static final int op_daload = 0x31;
    public static final int op_aaload = 0x32;
    public static final int op_baload = 0x33;
    public static final int op_caload = 0x34;
    public static final int op_saload = 0x35;
    /**
     * Generic stores mirror the loads above and take a slot operand.
     */
    public static final int op_istore = 0x36;
    public static final int op_lstore = 0x37;
    public static final int op_fstore = 0x38;
    public static final int op_dstore = 0x39;
    public static final int op_astore = 0x3a;
    /**
     * Short store forms, again base plus slot for slots 0 to 3.
     */
    public static final int op_istore_0 = 0x3b;
    public static final int op_istore_1 = 0x3c;
    public static final int op_istore_2 = 0x3d;
    public static final int op_istore_3 = 0x3e;
    public static final int op_lstore_0 = 0x3f;
    public static final int op_lstore_1 = 0x40;
    public static final int op_lstore_2 = 0x41;
    public static final int op_lstore_3 = 0x42;
    public static final int op_fstore_0 = 0x43;
    public static final int op_fstore_1 = 0x44;
    public static final int op_fstore_2 = 0x45;
    public static final int op_fstore_3 = 0x46;
    public static final int op_dstore_0 = 0x47;
    public static final int op_dstore_1 = 0x48;
    public static final int op_dstore_2 = 0x49;
    public static final int op_dstore_3 = 0x4a;
    public static final int op_astore_0 = 0x4b;
    public static final int op_astore_1 = 0x4c;
    public static final int op_astore_2 = 0x4d;
    public static final int op_astore_3 = 0x4e;
    /**
     * Array stores pop the reference, the index and the value.
     */
    public static final int op_iastore = 0x4f;
    public static final int op_lastore = 0x50;
    public static final int op_fastore = 0x51;
    public static final int op_dastore = 0x52;
    public static final int op_aastore = 0x53;
    public static final int op_bastore = 0x54;
    public static final int op_castore = 0x55;
    public static final int op_sastore = 0x56;
    /**
     * Stack manipulation; the 2 forms treat a long or double as one unit.
     */
    public static final int op_pop = 0x57;
    public static final int op_pop2 = 0x58;
    public static final int op_dup = 0x59;
    public static final int op_dup_x1 = 0x5a;
    public static final int op_dup_x2 = 0x5b;
    public static final int op_dup2 = 0x5c;
    public static final int op_dup2_x1 = 0x5d;
    public static final int op_dup2_x2 = 0x5e;
    public static final int op_swap = 0x5f;
    /**
     * Within each operation the arithmetic opcodes run through int, long, float and double in
     * turn.
     */
    public static final int op_iadd = 0x60;
    public static final int op_ladd = 0x61;
    public static final int op_fadd = 0x62;
    public static final int op_dadd = 0x63;
    public static final int op_isub = 0x64;
    public static final int op_lsub = 0x65;
    public static final int op_fsub = 0x66;
    public static final int op_dsub = 0x67;
    public static final int op_imul = 0x68;
    public static final int op_lmul = 0x69;
    public static final int op_fmul = 0x6a;
    public static final int op_dmul = 0x6b;
    public static final int op_idiv = 0x6c;
    public static final int op_ldiv = 0x6d;
    public static final int op_fdiv = 0x6e;
    public static final int op_ddiv = 0x6f;
    public static final int op_irem = 0x70;
    public static final int op_lrem = 0x71;
    public static final int op_frem = 0x72;
    public static final int op_drem = 0x73;
    public static final int op_ineg = 0x74;
    public static final int op_lneg = 0x75;
    public static final int op_fneg = 0x76;
    public static final int op_dneg = 0x77;
    /**
     * Shift and bitwise opcodes exist only for int and long.
     */
    public static final int op_ishl = 0x78;
    public static final int op_lshl = 0x79;
    public static final int op_ishr = 0x7a;
    public static final int op_lshr = 0x7b;
    public static final int op_iushr = 0x7c;
    public static final int op_lushr = 0x7d;
    public static final int op_iand = 0x7e;
    public static final int op_land = 0x7f;
    public static final int op_ior = 0x80;
    public static final int op_lor = 0x81;
    public static final int op_ixor = 0x82;
    public static final int op_lxor = 0x83;
    /**
     * iinc adds a signed byte to an int local without using the stack.
     */
    public static final int op_iinc = 0x84;
    /**
     * Conversions are named by source type then target type.
     */
    public static final int op_i2l = 0x85;
    public static final int op_i2f = 0x86;
    public static final int op_i2d = 0x87;
    public static final int op_l2i = 0x88;
    public static final int op_l2f = 0x89;
    public static final int op_l2d = 0x8a;
    public static final int op_f2i = 0x8b;
    public static final int op_f2l = 0x8c;
    public static final int op_f2d = 0x8d;
    public static final int op_d2i = 0x8e;
    public static final int op_d2l = 0x8f;
    public static final int op_d2f = 0x90;
    public static final int op_i2b = 0x91;
    public static final int op_i2c = 0x92;
    public static final int op_i2s = 0x93;
    /**
     * Comparisons push -1, 0 or 1; the l and g variants differ only in the result for NaN.
     */
    public static final int op_lcmp = 0x94;
    public static final int op_fcmpl = 0x95;
    public static final int op_fcmpg = 0x96;
    public static final int op_dcmpl = 0x97;
    public static final int op_dcmpg = 0x98;
    /**
     * Conditional branches take a signed two-byte offset counted from the opcode's address.
     */
    public static final int op_ifeq = 0x99; // branch if int equal
    public static final int op_ifne = 0x9a;
    public static final int op_iflt = 0x9b;
    public static final int op_ifge = 0x9c;
    public static final int op_ifgt = 0x9d;
    public static final int op_ifle = 0x9e;
    public static final int op_if_icmpeq = 0x9f; // branch if int comparison equal
    public static final int op_if_icmpne = 0xa0;
    public static final int op_if_icmplt = 0xa1; // branch if int comparison < n
    public static final int op_if_icmpge = 0xa2;
    public static final int op_if_icmpgt = 0xa3;
    public static final int op_if_icmple = 0xa4;
    public static final int op_if_acmpeq = 0xa5;
    public static final int op_if_acmpne = 0xa6;
    /**
     * goto and jsr take a two-byte offset; goto_w and jsr_w further down take four.
     */
    public static final int op_goto = 0xa7;
    public static final int op_jsr = 0xa8;
    /**
     * ret reads its return address from a local slot; slots above 255 need the wide prefix.
     */
    public static final int op_ret = 0xa9;
    /**
     * Switches are variable-length, with padding to a four-byte boundary after the opcode.
     */
    public static final int op_tableswitch = 0xaa;
    public static final int op_lookupswitch = 0xab;
    /**
     * Typed returns, ending with the void return.
     */
    public static final int op_ireturn = 0xac;
    public static final int op_lreturn = 0xad;
    public static final int op_freturn = 0xae;
    public static final int op_dreturn = 0xaf;
    public static final int op_areturn = 0xb0;
    public static final int op_return = 0xb1;
    /**
     * Field access takes a two-byte pool index to a field reference.
     */
    public static final int op_getstatic = 0xb2;
    public static final int op_putstatic = 0xb3;
    public static final int op_getfield = 0xb4;
    public static final int op_putfield = 0xb5;
    /**
     * These three invokes take a two-byte method index; invokeinterface adds a count byte and a
     * zero byte.
     */
    public static final int op_invokevirtual = 0xb6;
    public static final int op_invokespecial = 0xb7; // super.foo(), obj.<init>(...)
    public static final int op_invokestatic = 0xb8; // A.foo()
    public static final int op_invokeinterface = 0xb9;
    /**
     * invokedynamic takes a two-byte index followed by two zero bytes.
     */
    public static final int op_invokedynamic = 0xba;
    /**
     * new and anewarray take a two-byte class index; newarray takes a one-byte primitive type
     * code.
     */
    public static final int op_new = 0xbb;
    public static final int op_newarray = 0xbc; // create an array of primitive type
    public static final int op_anewarray = 0xbd; // create an array of reference type
    public static final int op_arraylength = 0xbe;
    /**
     * athrow throws the reference on top of the stack.
     */
    public static final int op_athrow = 0xbf;
    /**
     * checkcast and instanceof take a two-byte class index.
     */
    public static final int op_checkcast = 0xc0;
    public static final int op_instanceof = 0xc1;
    /**
     * Monitor opcodes pop the object whose lock they acquire or release.
     */
    public static final int op_monitorenter = 0xc2;
    public static final int op_monitorexit = 0xc3;
    /**
     * wide prefixes a load, store, ret or iinc to widen its slot operand to two bytes.
     */
    public static final int op_wide = 0xc4;
    /**
     * multianewarray takes a two-byte class index and a one-byte dimension count.
     */
    public static final int op_multianewarray = 0xc5;
    /**
     * ifnull and ifnonnull branch on a reference, with a two-byte offset.
     */
    public static final int op_ifnull = 0xc6;
    public static final int op_ifnonnull = 0xc7;
    /**
     * Wide branch forms with a four-byte signed offset.
     */
    public static final int op_goto_w = 0xc8;
    public static final int op_jsr_w = 0xc9;

    /**
     * These opcodes are reserved for internal use
     */
    public static final int op_wily_skip0 = 0xd0;
    public static final int op_wily_skip1 = 0xd1;
    public static final int op_wily_skip2 = 0xd2;
    public static final int op_wily_skip4 = 0xd4;
}//END:interface
