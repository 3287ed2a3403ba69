/*
 * Parses one element_value_pair: a constant-pool index for the element name, followed by a tagged
 * value.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class DGElementValuePairs
{
    private DGConstantPool fConstantPool;
    private String fElementName;
    private DGElementValue fElementValue;

    public DGElementValuePairs(DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        fConstantPool=constantPool;
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException
    {
        short elementNameIndex=input.readShort();
        // The name is resolved at once, so the constant pool must be fully loaded before
        // annotations are parsed.
        fElementName=fConstantPool.getUtf(elementNameIndex);
        // The tag byte is read here because getElementValue expects the stream to sit just after
        // it. The value can be null for an unrecognised tag.
        char tag=(char)input.readUnsignedByte();
        fElementValue=DGAnnotationAttribute.getElementValue(tag, input, fConstantPool);
    }

    public String getElementName()
    {
        return fElementName;
    }

    public DGElementValue getElementValue()
    {
        return fElementValue;
    }
}
