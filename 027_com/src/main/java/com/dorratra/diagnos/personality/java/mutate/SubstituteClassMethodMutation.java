/*
 * Redirects allocations of a source class inside one method so that they use a replacement class.
 * It collects every constant pool entry in the method's class that names the source class. It then
 * adds or reuses an entry for the replacement and asks the method to rewrite allocations that use
 * any of the old entries. The source class must be referenced and must not be the class being
 * changed.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public final class SubstituteClassMethodMutation extends AJavaMethodMutation {

  private final SubstituteClassTransformation fTransform;
  
  public SubstituteClassMethodMutation(DGCompilerSettings settings, IClassMutator mutator, SubstituteClassTransformation transform, IModeledMethod targetMethod) {
    super(settings, mutator, targetMethod);
    fTransform = transform;
  }
  
  @Override
  protected void doMutate(DGMethod targetMethod) throws DGClassModificationException, IOException {
    
    DGClass targetClass = targetMethod.getDGClass();
    
    String className = fTransform.getSourceClass().getPackageAndNameString();
    String subclassName = fTransform.getReplacementClass().getPackageAndNameString();

    DGConstantPool cp = targetClass.getConstantPool();
    
    // More than one entry may name the same class, so all of them are collected for the rewrite.
    Integer[] cpiClassArray = cp.findAllClassReferences(className);
    // At least one reference is required; a class that never names the source class should not
    // reach this mutation.
    Assertion.wilyAssert(cpiClassArray.length != 0);
    // A class may not redirect allocations of itself.
    Assertion.wilyAssert(!className.equals(targetClass.getClassName().getPackageAndNameString()));
    
    // Make (or get) a constant pool entry for the replacement/subclass... if necessary
    int cpiSubstituteClass = cp.addClassReferenceIfNecessary(subclassName);
    
    // Each index in cpiClassArray is replaced by cpiSubstituteClass wherever DGMethod finds a
    // matching allocation.
    targetMethod.substituteClassAllocation(cpiClassArray, cpiSubstituteClass);
    
  }
  
}
