package com.dorratra.diagnos.personality.java.classfile.constants;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
    A class constant... points to a Utf8 (class name) constant..
    Fields:
        fCPI_className  - Contains the constant pool index of the Utf8 constant that describes the class name.
*/
public class DGClassConstant extends DGConstant {

    // Note that the class name is usually stored as the full name of the class, but in a JNI-compatable format (i.e. / for .) -
    // In some cases with arrays it could start with [, and it could end with ;.  But in those cases it could be in JNI format,
    // such as [Lcom/dorratra/....; or [[Ljavax/xml/.....;, or can be in [I for instance.  In general the class name can be in JNI
    // format or with . (really this applies to class names in constant pools.  The only place we really have access to this is
    // in the various instructions i.e.  instanceof, new, anewarray, etc....
    private int fCPI_className;    // class name.

    // Implementation of a constructor for creating a class constant -- reads from a stream
    DGClassConstant(DGConstantPool constantPool, DataInputStream in) throws IOException {
        super (constantPool, TC_CLASSREF);
        // The class name is stored as an unsigned 2-byte constant pool index. The tag byte was
        // already read by createConstant.
        fCPI_className = in.readUnsignedShort();
    }
    /**
        Creates a new class constant index with the specified values
        @param pool - The constant pool this constant is in.
        @param index - The index into the constant pool this constant is in.
        @param classNameIndex - The constant pool index that holds the class name in JNI format (i.e a UTF8 constant string)
    */
    public DGClassConstant(DGConstantPool pool, int index, int classNameIndex) {
        super (pool, TC_CLASSREF);
        fIndex = index ;
        fCPI_className = classNameIndex ;
    }
    public void validate() throws DGClassLoadingException {
        // The name index must refer to a UTF8 constant in this pool.
        fPool.validateType(fCPI_className, TC_UTF8);
    }
    public String getClassNameString() {
        return fPool.getUtf(fCPI_className);
    }

    public String toString() {
        return "# " + fIndex + ": Kind = Class (" + fTag + ")\n"
        + "\tName = " + getClassNameString() + "(" + fCPI_className + ")";
    }
    public void adjustIndices(int howMuch, int offsetOfNewRecords) {
        // Only references strictly above offsetOfNewRecords move. An index equal to the offset
        // stays put.
        if (fCPI_className > offsetOfNewRecords) fCPI_className += howMuch;
        super.adjustIndices(howMuch, offsetOfNewRecords);
    }
    public void write(DataOutputStream out) throws IOException {
        // Writes the same layout the stream constructor reads: the tag byte, then the 2-byte name
        // index.
        out.writeByte(fTag) ;
        out.writeShort(fCPI_className) ;
    }
    /**
     * Compares by resolved name, not by index, so constants in different pools can be equal. This
     * overloads Object.equals rather than overriding it.
     */
    public boolean equals(DGConstant c) {
        if (c.getClass() != getClass()) return false ;
        return ((DGClassConstant) c).getClassNameString().equals(getClassNameString());
    }    
}
