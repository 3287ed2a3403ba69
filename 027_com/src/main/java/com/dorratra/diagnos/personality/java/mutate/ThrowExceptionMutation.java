/*
 * Exception mutation that uses instrumentation point 0 and takes its instrumentation class from
 * the throw-exception transformation.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.ThrowExceptionTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

public final class ThrowExceptionMutation extends AExceptionMutation {

  private final ThrowExceptionTransformation fTransform;
  
  public ThrowExceptionMutation(DGCompilerSettings settings, IClassMutator mutator, ThrowExceptionTransformation transform, IModeledMethod targetMethod) {
    // Point 0 picks the first entry of the instrumentation name and signature tables.
    super(settings, mutator, targetMethod, 0);
    fTransform = transform;
  }
  
  @Override
  protected IClassName getInstrumentationClassName() {
    return(fTransform.getInstrumentationClassName());
  }

}
