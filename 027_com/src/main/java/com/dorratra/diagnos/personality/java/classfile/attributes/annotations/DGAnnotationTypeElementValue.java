/*
 * Element value for tag '@': it wraps a nested annotation parsed at once from the same stream by
 * DGAnnotation, so annotations inside annotations recurse as deep as the data goes.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class DGAnnotationTypeElementValue extends DGElementValue
{
    private DGAnnotation fDGAnnotation;

    public DGAnnotationTypeElementValue(int tag, DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        super(kTypeAnnotation, constantPool);
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException
    {
        // fConstantPool was already set by the superclass constructor, which runs before this
        // call.
        fDGAnnotation=new DGAnnotation(input, fConstantPool);
    }

    public DGAnnotation getAnnotation()
    {
        return fDGAnnotation;
    }
}
