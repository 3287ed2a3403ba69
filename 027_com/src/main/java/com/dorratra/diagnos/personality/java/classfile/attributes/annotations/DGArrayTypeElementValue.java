/*
 * Element value for tag '[': it reads a count, then that many tagged values. Each value goes
 * through DGAnnotationAttribute.getElementValue, so entries can themselves be arrays or
 * annotations.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DGArrayTypeElementValue extends DGElementValue
{
    /**
     * Initialised at declaration, so the list exists before the constructor body calls loadData.
     */
    private List fElementValues = new ArrayList();

    public DGArrayTypeElementValue(int tag, DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        super(kTypeArray, constantPool);
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException
    {
        short numArrayValues=input.readShort();
        
        for(short i=0;i<numArrayValues;i++)
        {
            // Each entry carries its own tag byte, so entries of one array are parsed one by one;
            // an unknown tag adds null.
            char tag=(char)input.readUnsignedByte();
            DGElementValue elementValue=DGAnnotationAttribute.getElementValue(tag, input, fConstantPool);
            fElementValues.add(elementValue);
        }
    }

}
