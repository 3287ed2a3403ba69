/*
 * Base of every parsed element value. It stores a kind code, set by each subclass constructor, and
 * the constant pool that subclasses use to resolve indexes. The kind codes are this program's own
 * numbering, not the class-file tag letters.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

public abstract class DGElementValue
{

    public static final short kTypePrimitive = 1;
    public static final short kTypeEnum = 2;
    public static final short kTypeClass = 3;
    public static final short kTypeArray = 4;
    public static final short kTypeAnnotation = 5;

    /**
     * Set once in the constructor; getValueType widens it to int.
     */
    protected short type;
    protected DGConstantPool fConstantPool;

    protected DGElementValue(short valueType, DGConstantPool constantPool)
    {
        type = valueType;
        fConstantPool = constantPool;
    }

    public int getValueType()
    {
        return type;
    }

    /**
     * Label for display; a kind code without a branch of its own gets "Unknown Type".
     */
    public String toString()
    {
        if (type == kTypePrimitive)
            return "Primitive Type";
        else if (type == kTypeEnum)
            return "Enum Type";
        else if (type == kTypeClass)
            return "Class Type";
        else if (type == kTypeAnnotation)
            return "Annotation Type";
        else
            return "Unknown Type";
    }
}
