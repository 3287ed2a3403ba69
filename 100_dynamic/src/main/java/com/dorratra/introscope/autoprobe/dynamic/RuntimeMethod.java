/*
 * Adapts a reflected java.lang.reflect.Method to the modeled-method interface, so method matchers
 * can run against already loaded code. Only the name, owning class, annotations and static
 * modifier come from the reflected method. Signature, bytecode and entry-point queries throw
 * UnsupportedOperationException, and the other predicates return fixed answers.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// Modeled method backed by a reflected runtime method.
public class RuntimeMethod
  implements IModeledMethod
{
  private Method fMethodDelegate;
  private IModuleFeedbackChannel fFeedback;
  private IMethodName fMethodName;
  private IModeledClass fModeledClass;

  public RuntimeMethod(Method method, IModeledClass modeledClass, boolean init, IModuleFeedbackChannel feedback)
    throws InvalidMethodDescriptorException, InvalidMethodNameException
  {
    fMethodDelegate = method;
    fFeedback = feedback;
    fModeledClass = modeledClass;
    // The method name is built only when init is true; otherwise getMethodName returns null.
    // Conversion failures from MethodName propagate out of the constructor as the declared
    // exceptions.
    if (init)
    {
      fMethodName = MethodName.getMethodName(fMethodDelegate, true);
    }
  }

  public boolean containsAnnotation(IClassName annotationName)
  {
    // Compares each annotation type's binary name with the reflection-friendly form of the
    // requested name and returns true on the first hit.
    Annotation[] annotations = fMethodDelegate.getAnnotations();
    for (int i = 0; i < annotations.length; ++i)
    {
      if (!(annotations[i].annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString())))
        continue;
      return true;
    }

    return false;
  }

  public IMethodName getMethodName()
  {
    return fMethodName;
  }

  public IModeledClass getModeledClass()
  {
    return fModeledClass;
  }

  public IMethodSignature getSignature()
  {
    throw new UnsupportedOperationException();
  }

  public boolean hasBytecode()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * A reflected Method never represents a constructor or class initializer, so both constructor
   * checks return false.
   */
  public boolean isClassConstructor()
  {
    return false;
  }

  /**
   * Reports complex in every case, including for either value of includeRestricted.
   */
  public boolean isComplex()
  {
    return true;
  }

  public boolean isComplex(boolean includeRestricted)
  {
    return true;
  }

  public boolean isEntryPoint()
  {
    throw new UnsupportedOperationException();
  }

  public boolean isInstanceConstructor()
  {
    return false;
  }

  public boolean isRemote()
  {
    return false;
  }

  public boolean isStatic()
  {
    // The static bit is the only modifier consulted.
    return Modifier.isStatic(fMethodDelegate.getModifiers());
  }
}
