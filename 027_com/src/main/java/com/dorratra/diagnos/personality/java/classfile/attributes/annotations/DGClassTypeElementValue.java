/*
 * Element value for tag 'c': it reads one constant-pool index naming a type descriptor and keeps
 * both the raw text and a dotted form.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.IOException;

public class DGClassTypeElementValue extends DGElementValue
{
    private String fClassNameStr;
    private String fClassName;

    public DGClassTypeElementValue(int tag, DataInputStream input, DGConstantPool constantPool) throws IOException
    {
        super(kTypeClass, constantPool);
        loadData(input);
    }

    private void loadData(DataInputStream input) throws IOException
    {
        short classInfoIndex=input.readShort();
        fClassNameStr=fConstantPool.getUtf(classInfoIndex);
        readClassName(fClassNameStr);
    }
    
    /**
     * Always sets fClassName. A descriptor starting with "L" is converted, so "Ljava/util/List;"
     * becomes "java.util.List". Any other descriptor, such as "[I", is kept unchanged.
     */
    private void readClassName(String classNameStr)
    {
        String className=classNameStr;
        
        if(classNameStr.startsWith("L"))
        {
            className=classNameStr.substring(1).replace('/', '.');
            className=className.substring(0,className.indexOf(';'));
        }
        
        fClassName=className;
    }

    /**
     * Raw descriptor, before any dotted conversion.
     */
    public String getClassNameString()
    {
        return fClassNameStr;
    }

    public String getClassName()
    {
        return fClassName;
    }
}
