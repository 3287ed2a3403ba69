/*
 * Describes a method from four plain strings (method name, class name, descriptor and probe name)
 * instead of a loaded class file. Each time a name or signature is requested, the stored string is
 * parsed again. A parse failure is reported as an error on the agent's feedback channel, with the
 * stack trace added when debug is enabled, and null is returned. The modeled class is a minimal
 * view that only knows its name, and most flags are fixed constants. Equality and the hash code
 * cover all four strings.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public final class RemoteModeledMethod implements IModeledMethod {

  private final IModuleFeedbackChannel fFeedback;
  private final String methodName;
  private final String className;
  private final String probeName;
  private final String methodDescriptor;

  public RemoteModeledMethod(IAgent agent, String methodName, String className,
                      String methodDescriptor, String probeName) {
    this.methodName = methodName;
    this.className = className;
    this.methodDescriptor = methodDescriptor;
    this.probeName = probeName;

    fFeedback = agent.IAgent_getModuleFeedback();
  }

  /**
   * Each call returns a new anonymous instance without its own equals, so two results for the same
   * method are not equal to each other.
   */
  public IModeledClass getModeledClass() {

    return new IModeledClass() {

      public IClassName getClassName() {
        try {
          return ClassName.getClassName(className);
        } catch (InvalidClassNameException e) {
          fFeedback.error("Invalid class name: " + className + " " + e.getMessage());
          if (fFeedback.isDebugEnabled()) {
            fFeedback.debug(e);
          }
        }
        // Returns null when the class name does not parse, so callers must handle null.
        return null;
      }

      // No class loader, superclass, interfaces, methods or annotations are known. These queries
      // return null or false, so callers must not iterate the results.
      public ClassLoader getClassLoader() {
        return null;
      }

      public boolean hasSuperClass() {
        return false;
      }

      public IClassName getSuperClassName() {
        return null;
      }

      public boolean isInterface() {
        return false;
      }

      public boolean isValueType() {
        return false;
      }

      public boolean inheritsDirectlyFromInterface(IClassName iClassName) {
        return false;
      }

      public boolean isInstanceOf(IClassName iClassName) {
        return false;
      }

      public Iterator getAllDeclaredMethods() {
        return null;
      }

      public List<String> getAllImplementedInterfaceNames() {
        return null;
      }

      public List<String> getAllDeclaredAnnotationNames() {
        return null;
      }

      public boolean containsAnnotation(IClassName className) {
        return false;
      }

      public boolean referencesClass(IClassName iClassName) {
        return false;
      }

      // Writes only the raw class-name string.
      public void debugDump(PrintWriter pw) {
        pw.println(className);
      }


    };
  }

  public IMethodName getMethodName() {
    try {
      // Parse failures of both kinds are logged with the full class, method and descriptor for
      // context, then fall through to return null.
      return MethodName.getMethodName(methodName);
    } catch (InvalidMethodDescriptorException e) {
      fFeedback.error("Invalid method desriptor: " + className + "." + methodName + " " + methodDescriptor + " " +e.getMessage());
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug(e);
      }
    } catch (InvalidMethodNameException e) {
      fFeedback.error("Invalid method name: " + className + "." + methodName + " " + methodDescriptor + " " + e.getMessage());
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug(e);
      }
    }
    return null;

  }

  public IMethodSignature getSignature() {
    try {
      // A null or empty descriptor falls back to "()V", the JVM descriptor for a method with no
      // parameters and a void return.
      if (methodDescriptor != null && methodDescriptor.length() > 0) {
        return new ClassFileMethodDescriptor(methodDescriptor);
      }
      return new ClassFileMethodDescriptor("()V");
    } catch (InvalidMethodDescriptorException e) {
      fFeedback.error("Invalid method desriptor: " + className + "." + methodName + " " + methodDescriptor + " " + e.getMessage());
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug(e);
      }
    }
    return null;
  }

  public boolean isInstanceConstructor() {
    // Compares the two strings exactly. For example, methodName "Foo" with className "Foo" gives
    // true, but className "a.Foo" with methodName "Foo" gives false.
    return methodName.equals(className);
  }

  public boolean isClassConstructor() {
    return false;
  }

  public boolean isStatic() {
    return false;
  }

  public boolean isEntryPoint() {
    return false;
  }

  /**
   * These report true regardless of the stored strings; isComplex(boolean) below also ignores its
   * argument.
   */
  public boolean hasBytecode() {
    return true;
  }

  public boolean isComplex() {
    return true;
  }

  public boolean containsAnnotation(IClassName className) {
    return false;
  }

  public boolean isComplex(boolean b) {
    return true;
  }

  /**
   * Always false, even though the method describes a remote call.
   */
  public boolean isRemote() {
    return false;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    RemoteModeledMethod that = (RemoteModeledMethod) o;

    // Null-safe comparison: two null fields count as equal and a null field never equals a
    // non-null one. The same pattern is used for all four fields.
    if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;
    if (className != null ? !className.equals(that.className) : that.className != null) return false;
    if (probeName != null ? !probeName.equals(that.probeName) : that.probeName != null) return false;
    return methodDescriptor != null ? methodDescriptor.equals(that.methodDescriptor) : that.methodDescriptor == null;
  }

  public int hashCode() {
    // Hashes the same four fields that equals compares, mixing them with the factor 31, so equal
    // objects always get equal hash codes.
    int result = methodName != null ? methodName.hashCode() : 0;
    result = 31 * result + (className != null ? className.hashCode() : 0);
    result = 31 * result + (probeName != null ? probeName.hashCode() : 0);
    result = 31 * result + (methodDescriptor != null ? methodDescriptor.hashCode() : 0);
    return result;
  }
}
