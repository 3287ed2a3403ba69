/*
 * Inserts an application startup call into the target method so that it calls into the
 * instrumentation class named by the transformation. The code that does this is built by a new
 * DGRuntimeInitCode, which receives the class, the method, the class's constant pool and the
 * instrumentation class name. After a successful insertion the class log records it. If the
 * insertion throws, nothing is logged.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.AgentInitializationTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGRuntimeInitCode;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public final class AgentInitializationMutation extends AJavaMethodMutation {

  private final AgentInitializationTransformation fTransform;
  
  public AgentInitializationMutation(DGCompilerSettings settings, 
                                     IClassMutator mutator, 
                                     AgentInitializationTransformation transform, 
                                     IModeledMethod targetMethod) {
    super(settings, mutator, targetMethod);
    fTransform = transform;
  }
  
  /**
   * Read from the transformation on each call, so both the insertion and the log entry use the
   * same name.
   */
  private IClassName getInstrumentationClassName() {
    return(fTransform.getInstrumentationClassName());
  }
  
  @Override
  protected void doMutate(DGMethod targetMethod) throws DGClassModificationException, IOException {
    
    DGClass targetClass = targetMethod.getDGClass();
    // A new helper for each mutation, so no inserted-code state is shared between target methods.
    DGRuntimeInitCode initCode = new DGRuntimeInitCode();
    initCode.insertApplicationInitializer(targetClass, 
                                          targetMethod, 
                                          targetClass.getConstantPool(), 
                                          getInstrumentationClassName().getPackageAndNameString());
    // Logged only after insertion returns normally; the 0 is passed as given with the method and
    // class name.
    targetClass.getLog().ICompilerLog_logStartupCallInsertion(targetMethod, 0, getInstrumentationClassName());
  }
  
}
