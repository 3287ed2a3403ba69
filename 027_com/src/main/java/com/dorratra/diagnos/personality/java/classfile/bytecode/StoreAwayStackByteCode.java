/*
 * Emits bytecode that pops a method's arguments and the value beneath them off the operand stack
 * into newly allocated locals, then pushes them all back in their original order. The descriptor
 * drives both passes: the first stores from the top of the stack down, and the second reloads from
 * the bottom up. The stack therefore ends as it began, and the allocated locals stay available
 * through getLocalVars.
 */
package com.dorratra.diagnos.personality.java.classfile.bytecode;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public class StoreAwayStackByteCode extends DGByteCode {
    /**
     * Local slots: one per argument in reverse argument order, with the slot for the value below
     * the arguments last.
     */
    int [] fLocalVars ;
    public StoreAwayStackByteCode(DGCode code, String methodArgDescriptor) throws IOException, DGClassModificationException {
        super();
        ClassFileMethodDescriptor argDescriptor = null ;
        try {
            argDescriptor = new ClassFileMethodDescriptor(methodArgDescriptor);
        } catch (InvalidMethodDescriptorException e) {
            Assertion.wilyAssert(false);
        }
        // One extra entry beyond the argument count holds the Object that sits below the
        // arguments.
        fLocalVars = new int[argDescriptor.getArgumentCount()+1] ;
        // The last argument is on top of the stack, so it is stored first.
        for (int i=argDescriptor.getArgumentCount()-1 ; i>=0 ; --i) {
            ClassFileFieldDescriptor argType = argDescriptor.getArgumentAt(i);
            // For "(IJ)V" the long (i=1) lands at index 0 and the int (i=0) at index 1.
            int localVarIndex = argDescriptor.getArgumentCount()-1-i ;
            int localVar = code.addLocal() ;
            fLocalVars[localVarIndex] = localVar ;
            if (argType.isDouble() || argType.isSInt64()) {
                // Skip over high word of the double/long.
                code.addLocal() ;
            }
            // Records the variable's type at the current code offset, before its store instruction
            // is written.
            addLocalVariable(fOut.size(), localVar, argType.toString());
            if (argType.isChar() || argType.isSInt8() || argType.isBoolean() || argType.isSInt16() || argType.isSInt32()) {
                write_istore(localVar) ;
            } else if (argType.isSInt64()) {
                write_lstore(localVar) ;
            } else if (argType.isFloat()) {
                write_fstore(localVar) ;
            } else if (argType.isDouble()) {
                write_dstore(localVar) ;
            } else if (argType.isAnyReference()) {
                write_astore(localVar) ;
            } else {
                Assertion.wilyAssert(false);
            }
        }
        // Once all arguments are popped, the value beneath them is stored as an Object reference.
        fLocalVars[fLocalVars.length-1] = code.addLocal() ;
        addLocalVariable(fOut.size(), fLocalVars[fLocalVars.length-1], "Ljava/lang/Object;");
        write_astore(fLocalVars[fLocalVars.length-1]) ;
        // Reloads the Object first so the arguments can be pushed back above it in declaration
        // order.
        write_aload(fLocalVars[fLocalVars.length-1]) ;
        for (int i=0 ; i<argDescriptor.getArgumentCount() ; ++i) {
            ClassFileFieldDescriptor argType = argDescriptor.getArgumentAt(i);
            int localVarIndex = argDescriptor.getArgumentCount()-1-i ;
            int localVar = fLocalVars[localVarIndex] ;
            if (argType.isChar() || argType.isSInt8() || argType.isBoolean() || argType.isSInt16() || argType.isSInt32()) {
                write_iload(localVar) ;
            } else if (argType.isSInt64()) {
                write_lload(localVar) ;
            } else if (argType.isFloat()) {
                write_fload(localVar) ;
            } else if (argType.isDouble()) {
                write_dload(localVar) ;
            } else if (argType.isAnyReference()) {
                write_aload(localVar) ;
            } else {
                Assertion.wilyAssert(false);
            }
        }
   }
    /**
     * Returns the internal array itself, in the reversed layout described on the field.
     */
    public int[] getLocalVars() {
        return fLocalVars ;
    }
    public int getMaxStackSlotsUsed() {
        // The number of stack slots used in the operand stack
        return 0 ;
    }
}
