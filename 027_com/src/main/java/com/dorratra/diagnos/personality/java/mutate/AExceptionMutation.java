/*
 * Inserts a call to an instrumentation method into one target method, picking that method's name
 * and signature by the index fPoint into two parallel tables in DGInstrumentConstants. Subclasses
 * only supply the class that owns the instrumentation method. doMutate first makes sure the target
 * class's constant pool holds a method reference to it. It then gives that reference's index, with
 * the target class's own name and the point, to DGMethod.addInstrumentation.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGInstrumentConstants;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledMethod;

import java.io.IOException;

public abstract class  AExceptionMutation extends AJavaMethodMutation {
  
  /**
   * Index into both DGInstrumentConstants.ins_methodNames and ins_methodSignatures; the subclasses
   * here pass 0 (ThrowExceptionMutation) or 1 (CatchExceptionMutation), and an index outside
   * either array fails only when doMutate runs.
   */
  private final int fPoint;
  
  public AExceptionMutation(DGCompilerSettings settings, 
                            IClassMutator mutator, 
                            IModeledMethod targetMethod, 
                            int whichPoint) {
    super(settings, mutator, targetMethod);
    fPoint = whichPoint;
  }
  
  /**
   * Called from doMutate, not from the constructor, so a subclass may return a field it assigns
   * after calling super.
   */
  protected abstract IClassName getInstrumentationClassName();
  
  @Override
  protected void doMutate(DGMethod targetMethod) throws DGClassModificationException, IOException {

    DGClass targetClass = targetMethod.getDGClass();
    DGConstantPool cp = targetClass.getConstantPool();
    
    // Make a constant pool entry for the instrumentation reference... if necessary
    int cpiInsMethRef = 
      cp.addMethodReferenceIfNecessary(getInstrumentationClassName().getPackageAndNameString(), 
                                       DGInstrumentConstants.ins_methodNames[fPoint],
                                       DGInstrumentConstants.ins_methodSignatures[fPoint]);
    
    targetMethod.addInstrumentation(targetClass.getClassName().getPackageAndNameString(),
                                    cpiInsMethRef,
                                    fPoint);

  }
}
