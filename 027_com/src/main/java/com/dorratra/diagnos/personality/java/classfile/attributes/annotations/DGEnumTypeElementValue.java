/*
 * Element value for tag 'e': it reads two constant-pool indexes, the enum's type descriptor first
 * and then the constant's name, and resolves both to strings.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class DGEnumTypeElementValue extends DGElementValue
{
    /**
     * Kept as raw descriptor text such as "Lcom/x/Color;"; this class does no dotted conversion.
     */
    private String enumElementTypeName;
    private String enumElementName;

    public DGEnumTypeElementValue(int tag, DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        super(kTypeEnum, constantPool);
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException
    {
        short typeNameIndex=input.readShort();
        enumElementTypeName=fConstantPool.getUtf(typeNameIndex);
        // Order matters: the type index comes before the name index in the stream.
        short enumNameIndex=input.readShort();
        enumElementName=fConstantPool.getUtf(enumNameIndex);
    }

    public String getEnumElementTypeName()
    {
        return enumElementTypeName;
    }

    public String getEnumElementName()
    {
        return enumElementName;
    }
}
