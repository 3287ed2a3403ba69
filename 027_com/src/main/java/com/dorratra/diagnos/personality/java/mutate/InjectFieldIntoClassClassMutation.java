/*
 * Adds one field to the target class, with the name and descriptor taken from the transformation.
 * Interfaces are left unchanged and the method returns without an error. Every other class gets
 * the field with fixed access flags. The flag value combines two class-file access bits, so the
 * field is private and transient.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.InjectFieldIntoClassTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;

public class InjectFieldIntoClassClassMutation extends AJavaClassMutation {
  
  private static final String kCannotInjectFieldException = "Cannot inject a field to interface.";
  
  private final InjectFieldIntoClassTransformation                  fTransform;
  
  public InjectFieldIntoClassClassMutation(DGCompilerSettings settings, 
                                           IClassMutator mutator, 
                                           InjectFieldIntoClassTransformation transform, 
                                           IModeledClass targetClass) {
    super(settings, mutator, targetClass);
    fTransform = transform;
  }
  
  
  /** @see com.dorratra.diagnos.personality.java.mutate.AJavaClassMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGClass) */
  @Override
  protected void doMutate(DGClass targetClass) throws DGClassModificationException, IOException {
    
    String fieldName = fTransform.getFieldName();
    String fieldDesc = fTransform.getFieldDesc();
    
    // private transient
    int accessFlags = 130;
    
    
    // Returns quietly instead of throwing, so a transformation that matches interfaces still
    // applies to the classes it also matches.
    if (targetClass.isInterface()) {
      // Fields are not injected into interfaces
      return;
    }
    
    // Name and descriptor pass through unchanged; a descriptor such as "I" or "Ljava/lang/String;"
    // is expected in class-file form.
    targetClass.addNewField(fieldName, fieldDesc, accessFlags);

  }}
