/*
 * Replaces the target method's result with a value obtained from a named proxy through a fixed
 * entry point on the transformation's instrumentation class. It computes whether the method can
 * offer a sample object, which holds only for ordinary instance methods. It passes the entry
 * point, its descriptor, the substituter name and the flag to
 * DGMethod.substituteResultByNamedProxy. Unlike the parameter variant, no parameter index is
 * given.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteResultByNamedProxyTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public class SubstituteResultByNamedProxyMutation extends AJavaMethodMutation {
  
  private SubstituteResultByNamedProxyTransformation transform;

  public SubstituteResultByNamedProxyMutation(DGCompilerSettings settings, 
                                         IClassMutator mutator,
                                         SubstituteResultByNamedProxyTransformation transform,
                                         IModeledMethod targetMethod) {
    super(settings, mutator,targetMethod);
    this.transform = transform;
  }
  
  /** @see com.dorratra.diagnos.personality.java.mutate.AJavaMethodMutation#doMutate(com.dorratra.diagnos.personality.java.classfile.DGMethod) */
  @Override
  protected void doMutate(DGMethod target) throws DGClassModificationException, IOException {
    getDGMethod().getDGClass();
    // Constructors, static initializers and static methods give false; every other method gives
    // true.
    boolean canProvideSampleObject = !target.isClassConstructor() &&
                                     !target.isInstanceConstructor() &&
                                     !target.isStatic();
    // Uses the same entry point name and descriptor as the parameter substitution, so both depend
    // on one method in the instrumentation class.
    target.substituteResultByNamedProxy(
                transform.getInstrumentationClass(),
               "ProbeBuilderEntryPoint_substituteResult", 
               "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;",
               transform.getSubstituterName(),
               canProvideSampleObject );
  }
}
