/*
 * Makes the target method substitute its object-reference result by calling the transformation's
 * substitution method. That method is passed as its toString() text to
 * DGMethod.substituteObjrefResult, which makes the bytecode change.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteObjRefResultTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class SubstituteObjRefResultMutation extends AJavaMethodMutation {

  private final SubstituteObjRefResultTransformation fTransform;
  
  public SubstituteObjRefResultMutation(DGCompilerSettings settings, 
                                        IClassMutator mutator,
                                        SubstituteObjRefResultTransformation transform, 
                                        IModeledMethod targetMethod) {
    super(settings, mutator,targetMethod);
    fTransform = transform;
  }
  
  /** @see com.dorratra.diagnos.personality.java.mutate.AJavaMethodMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGMethod) */
  @Override
  protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
    // Only the string form of the substitution method reaches DGMethod, so its format must match
    // what that method parses.
    target.substituteObjrefResult(fTransform.getSubstitutionMethod().toString());
  }

}
