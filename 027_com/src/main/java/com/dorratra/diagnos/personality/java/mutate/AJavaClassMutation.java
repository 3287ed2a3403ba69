/*
 * Base for mutations that change a whole Java class rather than one method. The final mutate()
 * checks that the target is a DGClass and that it is the very object acting as the class mutator.
 * It then casts the target and passes it to the subclass's doMutate, so subclasses never repeat
 * these checks.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.common.mutate.AMutation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public abstract class AJavaClassMutation extends AMutation {

  protected AJavaClassMutation(DGCompilerSettings settings, IClassMutator mutator, IModeledClass targetClass) {
    super(settings, mutator, targetClass);
  }
  
  @Override
  public final void mutate() throws DGClassModificationException, IOException {
    
    Assertion.wilyAssert(getTargetClass() instanceof DGClass);
    // Identity, not equality: the mutator and the target class must be one object.
    Assertion.wilyAssert(getClassMutator() == getTargetClass());
    
    DGClass javaClass = (DGClass)getTargetClass();
    
    doMutate(javaClass);
  }
  
  /**
   * Receives the already checked and cast target; implementations change the class in place.
   */
  protected abstract void doMutate(DGClass targetClass) throws DGClassModificationException, IOException;
  
}
