/*
 * Holds the attribute names used for annotation data and maps an element_value tag to the class
 * that parses the bytes after it. getElementValue is the one dispatch point used by pairs, arrays
 * and the annotation-default attribute, so a new tag kind needs both a predicate here and a branch
 * there.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class DGAnnotationAttribute
{
    public static final String kRuntimeVisibleAnnotationAttribute="RuntimeVisibleAnnotations";
    public static final String kRuntimeInvisibleAnnotationAttribute="RuntimeInvisibleAnnotations";
    public static final String kRuntimeVisibleParameterAnnotationAttribute="RuntimeVisibleParameterAnnotations";
    public static final String kRuntimeInvisibleParameterAnnotationAttribute="RuntimeInvisibleParameterAnnotations";
    public static final String kAnnotationDefaultAttribute="AnnotationDefault";
    
    /**
     * True for the eight base-type descriptor letters defined in DGConstantTypeElementValue; under
     * JVM descriptor rules 'J' is long and 'Z' is boolean.
     */
    public static boolean isPrimitive(char tag)
    {
        if(tag== DGConstantTypeElementValue.kBaseTypeByte) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeChar) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeDouble) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeFloat) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeInt) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeLong) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeShort) return true;
        if(tag== DGConstantTypeElementValue.kBaseTypeBoolean) return true;
        
        return false;
    }

    /**
     * Tags whose payload is a single constant-pool index: the base types plus 's' for a string.
     */
    public static boolean isConstantTypeIndex(char tag)
    {
        if(isPrimitive(tag))
            return true;
        
        if(tag==DGConstantTypeElementValue.kTypeString) 
            return true;
        
        return false;
    }

    /**
     * These predicates follow the class-file element_value tags: 'e' enum, 'c' class, '@' nested
     * annotation and '[' array.
     */
    public static boolean isEnumType(char tag)
    {
        if(tag=='e')
            return true;
        return false;
    }

    public static boolean isClassType(char tag)
    {        
        if(tag=='c')
            return true;
        return false;
    }
    
    public static boolean isAnnotationType(char tag)
    {        
        if(tag=='@')
            return true;
        return false;
    }

    public static boolean isArrayType(char tag)
    {
        if(tag=='[')
            return true;
        return false;
    }

    /**
     * Call this after the tag byte has been read; the chosen constructor reads the rest of the
     * value from input. For example, tag 'e' builds a DGEnumTypeElementValue, which reads two more
     * indexes. An unrecognised tag returns null and reads no more bytes, and callers store that
     * null as the value.
     */
    public static DGElementValue getElementValue(char tag, DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        if(DGAnnotationAttribute.isConstantTypeIndex(tag))
            return new DGConstantTypeElementValue(tag, input, constantPool);
        else
        if(DGAnnotationAttribute.isEnumType(tag))
            return new DGEnumTypeElementValue(tag, input, constantPool);
        else
        if(DGAnnotationAttribute.isArrayType(tag))
            return new DGArrayTypeElementValue(tag, input, constantPool);
        else
        if(DGAnnotationAttribute.isClassType(tag))
            return new DGClassTypeElementValue(tag, input, constantPool);
        else
        if(DGAnnotationAttribute.isAnnotationType(tag))
            return new DGAnnotationTypeElementValue(tag, input, constantPool);
        else
            return null;
    }

}
