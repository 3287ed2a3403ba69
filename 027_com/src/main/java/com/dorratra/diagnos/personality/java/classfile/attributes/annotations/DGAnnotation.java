/*
 * Parses one annotation structure from a class-file byte stream. It reads a constant-pool index
 * for the type descriptor, resolves it to text and derives a dotted class name from it. It then
 * reads a count and that many element/value pairs, each parsed by DGElementValuePairs, which can
 * come back into this class for nested annotations. The stream must sit at the annotation's first
 * byte and is left just past its last pair.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DGAnnotation
{
    /**
     * Raw descriptor text from the constant pool, for example "Lcom/x/Tag;".
     */
    private String fAnnotationType;
    /**
     * Stays empty unless the descriptor starts with "L"; callers compare this dotted form against
     * other class names.
     */
    private String fAnnotationClassName="";
    private List fElementValuePairs;
    private DGConstantPool fConstantPool;

    public DGAnnotation(DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        fConstantPool=constantPool;
        fElementValuePairs=new ArrayList();
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException
    {
        short typeIndex=input.readShort();
        fAnnotationType=fConstantPool.getUtf(typeIndex);
        readClassName(fAnnotationType);
        // Pairs follow the type index directly, so this read must come after it.
        short elementValuePairs=input.readShort();

        for(short i=0;i<elementValuePairs;i++)
        {
            DGElementValuePairs elementValuePair=new DGElementValuePairs(input, fConstantPool);
            fElementValuePairs.add(elementValuePair);
        }

    }

    // Turns a field descriptor such as "Lpkg/Name;" into "pkg.Name"
    private void readClassName(String classNameStr)
    {
        String className=classNameStr;

        if(classNameStr.startsWith("L"))
        {
            className=classNameStr.substring(1).replace('/', '.');
            // Traced: "Lcom/x/Tag;" becomes "com.x.Tag;" on the previous line, and this cut at the
            // first ';' leaves "com.x.Tag".
            className=className.substring(0,className.indexOf(';'));
            this.fAnnotationClassName=className;
        }
    }

    public String getAnnotationClassName()
    {
        return fAnnotationClassName;
    }

    public String getAnnotationType()
    {
        return fAnnotationType;
    }

    public DGElementValuePairs[] getElementValuePairs()
    {
        // ArrayList.toArray fills a new array on each call, so callers can change the array
        // without touching the stored list.
        return (DGElementValuePairs[])fElementValuePairs.toArray(new DGElementValuePairs[0]);
    }

    public int getElementValuePairsSize()
    {
        return fElementValuePairs.size();
    }
}
