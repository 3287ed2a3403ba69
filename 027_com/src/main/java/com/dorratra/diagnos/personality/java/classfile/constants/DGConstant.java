package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.personality.java.classfile.DGClassConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    An Constant Pool constant.  These are used to store various constants, pointers, etc into the class file.  They are
    typically pointed to by byte code instructions and the elements of the class file itself to access these constants for
    various usages.
    Fields:
        fTag - The type of constant this is -- identified by the DGClassConstants constants.
        fPool - The pool this constant is in
        fIndex - The index into the pool this constant lives at (1 based).
*/
public abstract class DGConstant implements DGClassConstants, Cloneable {

    /**
     * Only the tag byte is read here. Each constructor reads the rest of its own record.
     */
    public static DGConstant createConstant(DGConstantPool pool, int index, DataInputStream in) throws DGUnknownConstantTypeException, IOException {
        int tag = in.readUnsignedByte() ;
        DGConstant wrConstant ;
        switch (tag) {
            case TC_UTF8:
                wrConstant = new DGUtf8Constant(pool, in) ;
                break ;
            case TC_STRINGREF:
                wrConstant = new DGStringConstant(pool, in) ;
                break ;
            case TC_NAMETYPE:
                wrConstant = new DGNameAndTypeConstant(pool, in) ;
                break ;
            case TC_FIELDREF:
            // Field, method and interface method refs share one layout, so the tag is passed in to
            // tell them apart.
            case TC_METHODREF:
            case TC_IMETHODREF:
                wrConstant = new DGFieldMethodRefConstant(tag, pool, in);
                break ;
            case TC_CLASSREF:
                wrConstant = new DGClassConstant(pool, in) ;
                break ;
            case TC_LONG:
                wrConstant = new DGLongConstant(pool, in) ;
                break ;
            case TC_INT:
                wrConstant = new DGIntegerConstant(pool, in) ;
                break ;
            case TC_DOUBLE:
                wrConstant = new DGDoubleConstant(pool, in) ;
                break ;
            case TC_FLOAT:
                wrConstant = new DGFloatConstant(pool, in) ;
                break ;
            case TC_INVOKEDYNAMIC:
                wrConstant = new DGInvokeDynamicConstant(pool, in) ;
                break ;
            case TC_METHODHANDLE:
                wrConstant = new DGMethodHandleConstant(pool, in) ;
                break ;
            case TC_METHODTYPE:
                wrConstant = new DGMethodTypeConstant(pool, in) ;
                break ;
            default:
                // The tag byte has already been consumed from the stream when this is thrown.
                throw new DGUnknownConstantTypeException(tag) ;
        }
        // Stream constructors don't take the index, so it is set here.
        wrConstant.fIndex = index ;
        return wrConstant ;
    }
    
    /**
        Clones a constant, then re-adjusts its indices by newIndex-1 so it can be
        added to the end of the given pool.  Returns null if cloning fails.
    */
    public DGConstant cloneToAppend(DGConstantPool pool, int newIndex) {
        try {
            // The clone is shallow. fPool is repointed so that later lookups resolve in the target
            // pool.
            DGConstant clone = (DGConstant) clone() ;
            clone.fPool = pool ;

            // Shift all indices so the clone fits at the end of the pool.
            clone.adjustIndices(newIndex-1) ;
            return clone ;
        } catch (Exception e) {
            // Cloning failed; fall through to null.
        }
        return null ;
    }

    protected int fTag ;    // The type tag as documented in DGClassConstants.
    protected DGConstantPool fPool ;   // The pool this constant is in.
    /**
     * Pool indices start at 1, so 0 never names a constant.
     */
    protected int fIndex ;      // The index this constant lives at 1 based.

    public int getTag() { return fTag ; }
    public int getIndex() { return fIndex ; }

    protected DGConstant(DGConstantPool pool, int tag) {
        fPool = pool ;
        fTag = tag ;
    }
    public abstract void validate() throws DGClassLoadingException;
    public abstract void write(DataOutputStream out) throws IOException ;
    public void adjustIndices(int howMuch) {
        // Shifts every index above zero by howMuch.
        adjustIndices(howMuch, 0) ;
    }
    /**
     * For example, with howMuch 2 and offset 5, index 6 becomes 8 and index 5 is unchanged.
     */
    public void adjustIndices(int howMuch, int offsetOfNewRecords) {
        // Shifts every index greater than offsetOfNewRecords by howMuch, e.g. when constants
        // are added to or removed from the constant pool.
        if (fIndex > offsetOfNewRecords) fIndex += howMuch ;
    }
}
