/*
 * Element value for base-type and string tags. It remembers the tag, reads one constant-pool index
 * and resolves it into an object whose type follows the tag. Callers read getConstantValueType to
 * know how to cast getConstantValue.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class DGConstantTypeElementValue extends DGElementValue
{

    /**
     * The letters are JVM base-type descriptors; 's' marks a string constant.
     */
    public static final char kBaseTypeByte='B';
    public static final char kBaseTypeChar='C';
    public static final char kBaseTypeDouble='D';
    public static final char kBaseTypeFloat='F';
    public static final char kBaseTypeInt='I';
    public static final char kBaseTypeLong='J';
    public static final char kBaseTypeShort='S';
    public static final char kBaseTypeBoolean='Z';
    public static final char kTypeString='s';

    /**
     * Holds a Character, Byte, Short or Boolean for those tags and otherwise the pool lookup's
     * result. It stays null if the tag matches none of the branches.
     */
    private Object fConstantValue;
    private char fConstantValueType;

    public DGConstantTypeElementValue(int tag, DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        super(kTypePrimitive, constantPool);
        // Stored before loadData, because readConstantValue branches on it.
        fConstantValueType=(char)tag;
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException 
    {
        short index=input.readShort();

        readConstantValue(index);
    }

    /**
     * The tags differ, so at most one of these independent checks assigns a value.
     */
    private void readConstantValue(int constPoolIndex)
    {
        // Char, byte, short and boolean read the pool's integer entry and narrow it. For example,
        // an entry of 200 would become the byte -56, and boolean is true for any non-zero entry.
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeChar)
            fConstantValue = (char)fConstantPool.getInteger(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeByte)
            fConstantValue = (byte)fConstantPool.getInteger(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeShort)
            fConstantValue = (short)fConstantPool.getInteger(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeBoolean)
            fConstantValue = fConstantPool.getInteger(constPoolIndex)!=0;
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeDouble)
            fConstantValue = fConstantPool.getDouble(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeFloat)
            fConstantValue = fConstantPool.getFloat(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeInt)
            fConstantValue = fConstantPool.getInteger(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kBaseTypeLong)
            fConstantValue = fConstantPool.getLong(constPoolIndex);
        if(fConstantValueType==DGConstantTypeElementValue.kTypeString)
            fConstantValue = fConstantPool.getUtf(constPoolIndex);
    }
    

    public Object getConstantValue()
    {
        return fConstantValue;
    }

    public char getConstantValueType()
    {
        return fConstantValueType;
    }
}
