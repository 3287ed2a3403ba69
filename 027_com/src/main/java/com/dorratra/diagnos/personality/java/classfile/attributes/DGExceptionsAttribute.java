package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 *
 * Attribute that describes the exceptions the method can throw.  Each
 * method has an exceptions attribute if it can throw one or more
 * exceptions.
 *
 */
public class DGExceptionsAttribute extends DGAttribute {

   //
   // Constants
   //

   /**
    * Name of attribute
    */
   public static final String kExceptionsAttributeName = "Exceptions";


   //
   // Instance variables
   //

   /**
    * The constant pool
    */
   private DGConstantPool fConstantPool;

   /**
    * The thrown exceptions.
    */
   private int  [] fCPI_Exceptions;


   /**
    * Constructs a new exceptions attribute.
    *
    * @param cp The constant pool.
    * @param nameIndex The index in the constant pool of the name of
    *   the attribute.
    * @param name The name of the attribute.
    * @param data The attribute data.
    */
   public DGExceptionsAttribute(DGConstantPool cp, int nameIndex, String name, byte[] data) throws IOException {
       super(nameIndex, name, data);

       // Keep reference to constant pool
       fConstantPool = cp;

       // Data layout: a u2 count followed by that many u2 constant pool indices of the thrown
       // classes.
       DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

       int numExceptions = in.readUnsignedShort();
       fCPI_Exceptions = new int[ numExceptions ];

       for(int i = 0;i< numExceptions;i++) {
           fCPI_Exceptions[i] = in.readUnsignedShort();
       }
   }


   /**
    * Returns whether the attribute contains the specified exception.
    *
    * @param exception The exception type.
    * @return Whether the attribute contains the exception.
    */
   public boolean contains(String exception) {
       for (int i = 0; i < fCPI_Exceptions.length; i++) {
           // Exact string match against the form getClassName returns, so the argument must use
           // that same form.
           if (fConstantPool.getClassName(fCPI_Exceptions[i]).equals(exception)) {
               return true;
           }
       }
       return false;
   }

   /**
    * Returns the thrown exception types.
    *
    * @return The exception types.
    */
   public String [] getExceptionTypes() {
       // Order follows the attribute data; an attribute with a zero count gives an empty array.
       String [] exceptions = new String[fCPI_Exceptions.length];

       for(int i = 0;i< fCPI_Exceptions.length;i++) {
           exceptions[i] = fConstantPool.getClassName(fCPI_Exceptions[i]);
       }

       return exceptions;
   }

}
