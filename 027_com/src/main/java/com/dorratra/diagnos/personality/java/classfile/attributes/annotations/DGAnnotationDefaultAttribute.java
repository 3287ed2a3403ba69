/*
 * Parses an AnnotationDefault attribute body, where the attribute's data bytes hold a single
 * element_value. Its tag byte is read and passed with the stream to
 * DGAnnotationAttribute.getElementValue. Parsing runs in the constructor, after the superclass has
 * stored the name and data.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DGAnnotationDefaultAttribute extends DGAttribute
{
    private DGConstantPool fConstantPool;
    private DGElementValue fElementValue;

    public DGAnnotationDefaultAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data) throws IOException 
    {
        super(nameIndex, name, data);
        // Must be set before loadData, because parsing resolves indexes through the pool.
        fConstantPool=constantPool;
        loadData(data);
    }

    public void loadData(byte[] data) throws IOException
    {
        DataInputStream input=null;

        try{
            ByteArrayInputStream byteInputStream=new ByteArrayInputStream(data);
            input=new DataInputStream(byteInputStream);
            loadData(input);
        }
        finally
        {
            // input stays null only if the stream could not be built, so the close is skipped in
            // that case.
            if(input!=null)
                input.close();
        }
    }

    public DGElementValue getElementValue()
    {
        return fElementValue;
    }


    private void loadData(DataInputStream input) throws IOException
    {
        // readUnsignedByte gives 0 to 255; the cast to char lets it be compared with the tag
        // letters.
        char tag=(char)input.readUnsignedByte();
        fElementValue=DGAnnotationAttribute.getElementValue(tag, input, fConstantPool);
    }
}
