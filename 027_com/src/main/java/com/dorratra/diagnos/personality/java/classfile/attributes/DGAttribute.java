package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGAnnotationDefaultAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGRuntimeAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.DGRuntimeParameterAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute in a class file.  There are different types of attributes and
 * each one is described by a sub class of this class.  Access to this class
 * relies primarily on instance of checks or the method getName.
 *
 */
public class DGAttribute {

    //
    // Instance variables
    //

    /**
     * The index in the constant pool of the name of this attribute as
     * an UTF-8 string.
     */
    protected int fCPI_name;

    /**
     * The name of the attribute.
     */
    private String fName;

    /**
     * The attribute data.
     */
    protected byte[] fAttribData;


    /**
     * Constructs a new attribute.
     *
     * @param nameIndex The index of the attribute's name in the constant pool.
     * @param name The name of the attribute.
     * @param data The data for the attribute.
     */
    protected DGAttribute(int nameIndex, String name, byte[] data) {
        // The data array is stored as given, not copied; write emits it verbatim unless a subclass
        // overrides write.
        fCPI_name = nameIndex;
        fAttribData = data;
        fName = name;
    }

    /**
     * Creates an attribute from a <code>DataInputStream</code>.
     *
     * @param constantPool The constant pool where the attribute's name is
     *                   stored.
     * @param in The data stream we read the attribute from.
     * @return The attribute we have read.
     *
     * @throws IOException If there is an IOException.
     */
    public static DGAttribute createAttribute(DGConstantPool constantPool,
        DataInputStream in, ICompilerLog log) throws DGClassLoadingException, IOException
    {

        //
        // Local variables
        //

        /**
         * The index in the constant pool of the name of the attribute
         */
        int cpi_name;

        /**
         * The name of the attribute
         */
        String attributeName;

        /**
         * The data for the attribute
         */
        byte[] data;

        /**
         * The data size of the attribute
         */
        int dataSize;

        /**
         * The attribute we are reading.
         */
        DGAttribute attribute;


        // The first two bytes represent the index in the constant pool of
        // the attribute name.  This entry must be an UTF-8 string.
        cpi_name = in.readUnsignedShort();
        // Tag 1 is CONSTANT_Utf8 in the class file format, so a name index pointing at any other
        // kind of entry is rejected before getUtf is called.
        constantPool.validateType(cpi_name, 1);
        attributeName = constantPool.getUtf(cpi_name);

        // Next, we have the size of the attribute.
        dataSize = in.readInt();

        // Read the data
        data = new byte[dataSize];
        // readFully blocks until all dataSize bytes arrive and throws EOFException if the stream
        // ends first, so a truncated attribute fails here rather than being read short.
        in.readFully(data);

        // Determine the type of attribute.  Create the correct kind of
        // object based on its name.
        if (attributeName.equals("Code")) {
            // Dispatch is by exact, case-sensitive name; the first matching branch decides the
            // class.
            attribute = new DGCode(constantPool, cpi_name, attributeName, data, log);
        } else if (attributeName.equals("Exceptions")) {
            attribute = new DGExceptionsAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("LineNumberTable")) {
            attribute = new DGLineNumberTable(cpi_name, attributeName, data);
        } else if (attributeName.equals(DGWilyAttribute.kWilyAttributeName)) {
            attribute = new DGWilyAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("RuntimeVisibleAnnotations")) {
        	// Visible and invisible variants of each annotation kind share one class, since only
        	// the name differs.
        	attribute = new DGRuntimeAnnotationAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("RuntimeInvisibleAnnotations")) {
        	attribute = new DGRuntimeAnnotationAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("RuntimeVisibleParameterAnnotations")) {
          	attribute = new DGRuntimeParameterAnnotationAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("RuntimeInvisibleParameterAnnotations")) {
          	attribute = new DGRuntimeParameterAnnotationAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("AnnotationDefault")){
        	attribute = new DGAnnotationDefaultAttribute(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals("StackMapTable")) {
        	attribute = new DGStackMapTable(constantPool, cpi_name, attributeName, data);
        } else if (attributeName.equals(DGSourceFile.kSourceFileAttributeName)) {
            attribute = new DGSourceFile(constantPool, cpi_name, attributeName, data);
        } else {
            // Unrecognised names fall back to a plain attribute that keeps its bytes untouched, so
            // they are written back exactly as read.
            attribute = new DGAttribute(cpi_name, attributeName, data);
        }

        return attribute;
    }


    /**
     * Adjusts the constant pool indices contained in the attribute to
     * take into account an addition or a deletion.  This method must
     * be implemented in subclasses.
     *
     * @param base The part of the constant pool that must be adjusted.
     * @param delta How much to adjust by.
     *
     * @throws DGClassModificationException If adjusting the indices
     *         causes an error.
     */
    public void adjustConstantPoolIndices(int base, int delta)
        throws DGClassModificationException
    {
        // Only indices strictly above base move. With base 10 and delta 2, a name index of 12
        // becomes 14 while 10 stays 10. The data bytes are not inspected here, so indices inside a
        // plain attribute's data are left as read.
        if (fCPI_name > base) {
            fCPI_name += delta;
        }
    }


    /**
     * Writes the attribute to the byte stream.
     *
     * @param out The byte stream where we write.
     *
     * @throws IOException If there is an IOException.
     */
    public void write(DataOutputStream out) throws IOException {
        // The first two bytes represents the name in the constant pool.
        out.writeShort(fCPI_name);

        // Next, we have the size
        out.writeInt(fAttribData.length);

        // Write the data
        out.write(fAttribData);
    }


    /**
     * Returns the length of the attribute.
     *
     * @return The length of the attribute.
     */
    public int getLength() {
        // Two bytes of name index plus four bytes of length plus the data: a 10-byte payload gives
        // 16.
        return 2+4+fAttribData.length;
    }


    /**
     * Returns the name of the attribute.
     *
     * @return The name of the attribute.
     */
    public String getName() {
        return fName;
    }

}
