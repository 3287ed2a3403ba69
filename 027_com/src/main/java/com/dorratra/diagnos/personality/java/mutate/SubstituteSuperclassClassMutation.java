/*
 * Changes the target class's superclass from the transformation's source class to its replacement
 * class. It requires the constant pool to reference the source class, and the source class must
 * not be the target class itself. The replacement is added to the constant pool, or reused if
 * already present. The superclass index is rewritten and the change logged only when the current
 * superclass name equals the source. A ClassFileException raised during that step is turned into a
 * DGClassModificationException.
 */
package com.dorratra.diagnos.personality.java.mutate;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.transform.SubstituteClassTransformation;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;

public final class SubstituteSuperclassClassMutation extends AJavaClassMutation {

  private final SubstituteClassTransformation fTransform;
  
  public SubstituteSuperclassClassMutation(DGCompilerSettings settings, IClassMutator mutator, SubstituteClassTransformation transform, IModeledClass targetClass) {
    super(settings, mutator, targetClass);
    fTransform = transform;
  }
  
  @Override
  protected void doMutate(DGClass targetClass) throws DGClassModificationException, IOException {
    
    String className = fTransform.getSourceClass().getPackageAndNameString();
    String subclassName = fTransform.getReplacementClass().getPackageAndNameString();

    DGConstantPool cp = targetClass.getConstantPool();
    
    // Index 0 is never a valid constant pool slot in the class-file format, so the assertion
    // requires an actual reference.
    int cpiClass = cp.findClassReference(className);
    Assertion.wilyAssert(cpiClass != 0);
    Assertion.wilyAssert(!className.equals(targetClass.getClassName().getPackageAndNameString()));
    
    // Make (or get) a constant pool entry for the replacement class... if necessary
    int cpiSubstituteClass = cp.addClassReferenceIfNecessary(subclassName);
    
    try {
      // Only the direct superclass is compared; a class whose grandparent is the source class is
      // left unchanged.
      if (className.equals(targetClass.getSuperClassQualifiedNameString())) {
        targetClass.setSuperClassCPI(cpiSubstituteClass);
        // Logged only when the superclass index was actually replaced.
        targetClass.getLog().ICompilerLog_logInheritanceChange(fTransform.getSourceClass(), fTransform.getReplacementClass());
      }
    } catch (ClassFileException e) {
      // Reports the failure as the exception type that mutate() declares.
      throw(new DGClassModificationException());
    }
  }
  
}
