/*
 * Queries shared by annotation attributes: a membership test by class name and a list of keys
 * derived from the annotations.
 */
package com.dorratra.diagnos.personality.java.classfile.attributes.annotations;

import com.dorratra.util.classfile.IClassName;

public interface IAnnotationAttribute
{
    public boolean containsAnnotation(IClassName annotationName);
    public String[] getPossibleKeys();
}
