/*
 * Replaces uses of a static field in the target class with a replacement field, both taken from
 * the transformation. The rewrite itself is done by DGClass.substituteStaticField, called with the
 * source field and the replacement field.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteStaticFieldTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;

import java.io.IOException;

public final class SubstituteStaticFieldMutation extends AJavaClassMutation {

  private final SubstituteStaticFieldTransformation fTransform;
  
  public SubstituteStaticFieldMutation(DGCompilerSettings settings, IClassMutator mutator, SubstituteStaticFieldTransformation transform, IModeledClass targetClass) {
    super(settings, mutator, targetClass);
    fTransform = transform;
  }
  
  @Override
  protected void doMutate(DGClass target) throws DGClassModificationException, IOException {
    // The source field comes first and the replacement second; swapping them would reverse the
    // substitution.
    target.substituteStaticField(fTransform.getSourceField(), fTransform.getReplacementField());
  }

}
