package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The SourceFile attribute: its data is one u2 constant pool index of a UTF-8 entry naming the
 * source file.
 */
public class DGSourceFile extends DGAttribute {

   //
   // Constants
   //

    /**
     * Name of the attribute
     */
    public static final String kSourceFileAttributeName = "SourceFile";

   //
   // Instance variables
   //

    /**
     * Reference of this object to the constant pool.
     */
    private final DGConstantPool fConstantPool;
    
    /**
     * Source file's index into the constant pool.
     */
    private final int fCPI_SourceFile;

    private final String fSourceFile;
    
   /**
    * Creates a DGSourceFile object out of the attribute data.
    *
    * @param constantPool    The class file's constant pool.
    * @param cpi_name       The index into the constant pool where the name of this attribute is located.
    * @param name           A pointer to the {@code cpi_name} referenced string.
    * @param data           The attribute data beyond the typical {@code cpi_name} and {@code
    *                       length} elements.
    * @throws IOException If there is an IOException.
    */
    public DGSourceFile(final DGConstantPool constantPool, int cpi_name, String name, byte [] data) throws IOException {
       super(cpi_name, name, data);
       
       fConstantPool = constantPool;
       final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
       
       fCPI_SourceFile = in.readUnsignedShort();
       // The name is resolved once here, so later changes to the constant pool are not reflected
       // in getSourceFile. Bytes after the first two are not read.
       fSourceFile = fConstantPool.getUtf(fCPI_SourceFile);
   }
   
   public String getSourceFile() {
       return fSourceFile;
   }
}
