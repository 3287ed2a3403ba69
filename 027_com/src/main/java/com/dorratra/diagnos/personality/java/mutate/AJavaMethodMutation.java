/*
 * Base for mutations that change a single method of a Java class. The constructor records the
 * method's owning class as the mutation target and keeps the method itself, cast to DGMethod. The
 * final mutate() checks the same class and mutator conditions as the class-level base and then
 * passes the stored method to the subclass's doMutate.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.common.mutate.AMutation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public abstract class AJavaMethodMutation extends AMutation {

  private final DGMethod     fMethod;
  
  protected AJavaMethodMutation(DGCompilerSettings settings, IClassMutator mutator, IModeledMethod targetMethod) {
    super(settings, mutator, targetMethod.getModeledClass());
    // Only DGMethod instances can be mutated here; any other IModeledMethod makes the cast on the
    // next line fail if the assertion lets it through.
    Assertion.wilyAssert(targetMethod instanceof DGMethod);
    fMethod = (DGMethod)targetMethod;
  }
  
  public DGMethod getDGMethod() {
    return(fMethod);
  }
  
  @Override
  public final void mutate() throws DGClassModificationException, IOException {

    Assertion.wilyAssert(getTargetClass() instanceof DGClass);
    // The target class is the method's own class, set in the constructor, so this requires that
    // class to be the mutator object.
    Assertion.wilyAssert(getClassMutator() == getTargetClass());
    
    doMutate(getDGMethod());
  }
  
  protected abstract void doMutate(DGMethod targetMethod) throws DGClassModificationException, IOException;
  
}
