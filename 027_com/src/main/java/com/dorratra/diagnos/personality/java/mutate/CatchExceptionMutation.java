/*
 * Exception mutation that uses instrumentation point 1 and takes its instrumentation class from
 * the catch-exception transformation.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.CatchExceptionTransformation;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

public final class CatchExceptionMutation extends AExceptionMutation {

  private final CatchExceptionTransformation fTransform;
  
  public CatchExceptionMutation(DGCompilerSettings settings, IClassMutator mutator, CatchExceptionTransformation transform, IModeledMethod targetMethod) {
    // Point 1 picks the second entry of the instrumentation name and signature tables.
    super(settings, mutator, targetMethod, 1);
    fTransform = transform;
  }
  
  @Override
  protected IClassName getInstrumentationClassName() {
    return(fTransform.getInstrumentationClassName());
  }
}
