/*
 * Holds one method parameter's annotations in stream order. getAnnotations returns the stored list
 * itself, so changes made through it change this object.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import java.util.ArrayList;
import java.util.List;

public class ParameterAnnotations
{
    private List fAnnotations;
    public ParameterAnnotations()
    {
        fAnnotations=new ArrayList();
    }

    public void addAnnotation(DGAnnotation annotation)
    {
        fAnnotations.add(annotation);
    }

    public List getAnnotations()
    {
        return fAnnotations;
    }
}
