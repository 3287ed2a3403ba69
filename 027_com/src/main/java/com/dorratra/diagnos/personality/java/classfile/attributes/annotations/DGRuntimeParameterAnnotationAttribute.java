/*
 * Parses a parameter-annotations attribute body. It reads a one-byte parameter count, then for
 * each parameter a two-byte annotation count and that many annotations, grouped in a
 * ParameterAnnotations. Positions in the list follow parameter order. containsAnnotation searches
 * every parameter's annotations for a dotted class name, and isInvisible checks the attribute
 * name.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IClassName;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DGRuntimeParameterAnnotationAttribute extends DGAttribute
{
    private DGConstantPool fConstantPool;
    private List fParameterAnnotations;

    public DGRuntimeParameterAnnotationAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data) throws IOException
    {
        super(nameIndex, name, data);
        fConstantPool=constantPool;
        fParameterAnnotations=new ArrayList();
        // The pool and list must be set before parsing, since loadData uses both.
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
            if(input!=null)
                input.close();
        }
    }

    private void loadData(DataInputStream input) throws IOException
    {
        // This count is one byte in the format, unlike the two-byte counts elsewhere.
        byte numberOfParameters=input.readByte();

        for(byte i=0;i<numberOfParameters;i++)
        {
            // A group is added for every parameter, even one with zero annotations, so list index
            // n always belongs to parameter n.
            ParameterAnnotations paramAnnotations=new ParameterAnnotations();
            short numberOfAnnotations=input.readShort();
            for(short j=0;j<numberOfAnnotations;j++)
            {
                DGAnnotation annotation=new DGAnnotation(input, fConstantPool);
                paramAnnotations.addAnnotation(annotation);
            }
            fParameterAnnotations.add(paramAnnotations);
        }
    }

    /**
     * Compares each annotation's dotted name with getReflectionFriendlyQualifiedNameString and
     * returns at the first match. It gives false when there are no parameters. An annotation whose
     * descriptor lacks the leading "L" has an empty name and matches only an empty string.
     */
    public boolean containsAnnotation(IClassName annotationName)
    {
        for(int i=0;i<fParameterAnnotations.size();i++)
        {
            ParameterAnnotations paramAnnotation=(ParameterAnnotations)fParameterAnnotations.get(i);
            List annotations=paramAnnotation.getAnnotations();
            for(int j=0;j<annotations.size();j++)
            {
                DGAnnotation annotation=(DGAnnotation)annotations.get(j);
                if(annotation.getAnnotationClassName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
                    return true;
            }
        }
        return false;
    }

    /**
     * True only for the exact name "RuntimeInvisibleParameterAnnotations"; any other name, the
     * visible variant included, gives false.
     */
    public boolean isInvisible()
    {
        if (getName().equals(DGAnnotationAttribute.kRuntimeInvisibleParameterAnnotationAttribute))
            return true;
        return false;
    }
}
