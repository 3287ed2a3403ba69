/*
 * Replaces calls to a static method in the target class with calls to a replacement method, both
 * taken from the transformation. DGClass.substituteStaticMethod receives the source method and
 * then the replacement and does the rewrite.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticMethodTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;

public final class SubstituteStaticMethodMutation extends AJavaClassMutation {

  private final SubstituteStaticMethodTransformation fTransform;
  
  public SubstituteStaticMethodMutation(DGCompilerSettings settings, IClassMutator mutator, SubstituteStaticMethodTransformation transform, IModeledClass targetClass) {
    super(settings, mutator, targetClass);
    fTransform = transform;
  }
  
  @Override
  protected void doMutate(DGClass target) throws DGClassModificationException, IOException {
    // The order of the two arguments decides which method is replaced by which.
    target.substituteStaticMethod(fTransform.getSourceMethod(), fTransform.getReplacementMethod());
  }

}
