package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IClassName;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*

 Annotations are an attribute of a class, field, or method that is 
 made available at runtime for reflective analysis.
 The following shows the format of the annotation attribute structure, as well as the annotation element value.


 RuntimeVisibleAnnotations_attribute {
        2  attribute_name_index;
        4   attribute_length;
        2   num_annotations;
        annotations[num_annotations]; // annotation structure
 }

 annotation {
        2  type_index;
        2  num_element_value_pairs;
        element_value_pairs[num_element_value_pairs]; // element_value_pair structure
 }

 element_value_pair {
        2  element_name_index;
        element_value value;  // element_value structure
 }

 element_value {
        1  tag;
        annotation  annotation_value; // annotation structure
            OR
        array_value; // array_value structure
            OR
        2  const_value_index; // index into constant pool
            OR
        2  class_info_index;  // indicates a class
            OR
        2  enum_type_name_index;
        2  enum_name_index;
 }

 array_value {
        2  num_values;
        values[num_values]; // element_value structures
 }
*/
public class DGRuntimeAnnotationAttribute extends DGAttribute implements IAnnotationAttribute
{
    /**
     * Parsed annotations, kept in stream order.
     */
    private List fAnnotationList;
    DGConstantPool fConstantPool;

    /**
     * Parsing happens in the constructor, so malformed data surfaces as an IOException from
     * construction.
     */
    public DGRuntimeAnnotationAttribute(DGConstantPool constantPool, int nameIndex, String name, byte[] data) throws IOException
    {
        super(nameIndex, name, data);
        fConstantPool=constantPool;
        fAnnotationList=new ArrayList();
        loadData(data);
    }

    /**
     * Calling this again appends to the existing list instead of replacing it. The stream is
     * closed even when parsing fails.
     */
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

    public int getNumberOfAnnotations()
    {
        return fAnnotationList.size();
    }

    /**
     * Returns the dotted class names of the annotations, in stream order.
     */
    public List getAnnotationClassNames()
    {
        List result = new ArrayList(fAnnotationList.size());
        for(int i=0;i<fAnnotationList.size();i++)
            result.add(((DGAnnotation)fAnnotationList.get(i)).getAnnotationClassName());
        return result;
    }

    /**
     * Annotations follow one another with no per-annotation length. Each must therefore be read
     * completely before the next one starts.
     */
    private void loadData(DataInputStream input) throws IOException
    {
        short numberOfAnnotations=input.readShort();

        for(short i=0;i<numberOfAnnotations;i++)
        {
            DGAnnotation annotation=new DGAnnotation(input, fConstantPool);
            fAnnotationList.add(annotation);
        }
    }

    /**
     * Compares the dotted class name with the reflection-friendly name of the argument. An
     * annotation whose type did not start with "L" has an empty name here.
     */
    public boolean containsAnnotation(IClassName annotationName)
    {
        for(int i=0;i<fAnnotationList.size();i++)
        {
            DGAnnotation annotation=(DGAnnotation)fAnnotationList.get(i);

            if(annotation.getAnnotationClassName().equals(annotationName.getReflectionFriendlyQualifiedNameString()))
                return true;
        }
        return false;
    }
    
   /**
    * True only when the attribute name is "RuntimeInvisibleAnnotations".
    */
   public boolean isInvisible()
    {
        if (getName().equals("RuntimeInvisibleAnnotations")) 
            return true;
        return false;
    }
   
   /**
    * Returns one key per annotation, in list order, or an empty array when there are no
    * annotations. The key itself comes from CompilerSettingsUtility.
    */
   public String[] getPossibleKeys()
   {
       String[] result = new String[this.fAnnotationList.size()];
       for(int i=0; i<this.fAnnotationList.size(); i++)
       {
           DGAnnotation annotation = (DGAnnotation)this.fAnnotationList.get(i);
           String fAnnotationClassName = annotation.getAnnotationClassName();
           result[i] = CompilerSettingsUtility.getKeyFromString(fAnnotationClassName);
       }
       return result;
   }
}
