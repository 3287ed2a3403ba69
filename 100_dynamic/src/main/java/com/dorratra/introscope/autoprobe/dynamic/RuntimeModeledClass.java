/*
 * Adapts a loaded java.lang.Class to the modeled-class interface, so class matchers can be
 * evaluated against live classes through reflection. Name, superclass, interfaces, annotations and
 * assignability are answered from the runtime class. Method enumeration and reference checks throw
 * UnsupportedOperationException, and debugDump writes nothing. A superclass name that can't be
 * converted is sent to the feedback channel's debug output.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Modeled class backed by a loaded runtime class.
public class RuntimeModeledClass
  implements IModeledClass
{
  /**
   * fClassName is filled only when the constructor's initClassName is true; otherwise getClassName
   * returns null.
   */
  private final Class fRuntimeClass;
  private IModuleFeedbackChannel fFeedback;
  private IClassName fClassName;

  public RuntimeModeledClass(Class runtimeClass, boolean initClassName, IModuleFeedbackChannel feedback)
    throws InvalidClassNameException
  {
    fRuntimeClass = runtimeClass;
    fFeedback = feedback;
    if (initClassName)
    {
      // Throws InvalidClassNameException to the caller when the runtime name can't be converted.
      fClassName = ClassName.getClassName(fRuntimeClass.getName());
    }
  }

  public Iterator getAllDeclaredMethods()
  {
    throw new UnsupportedOperationException();
  }

  public Iterator getAllMethods()
  {
    throw new UnsupportedOperationException();
  }

  public IClassName getClassName()
  {
    return fClassName;
  }

  public IClassName getSuperClassName()
  {
    // Returns null in two cases: when no superclass is reported, and, after logging, when the
    // superclass name can't be converted.
    if (!(hasSuperClass()))
    {
      return null;
    }
    try
    {
      return ClassName.getClassName(fRuntimeClass.getSuperclass().getName());
    }
    catch (InvalidClassNameException e)
    {
      fFeedback.debug(e);
    }

    return null;
  }

  public boolean hasSuperClass()
  {
    Class superClass = fRuntimeClass.getSuperclass();
    // getSuperclass is null for Object, interfaces and primitives. A class that extends Object
    // directly is also treated as having none, so only a superclass other than Object counts.
    if (superClass == null || superClass.equals(Object.class)) {
      return false;
    }
    return true;
  }

  public boolean isInterface()
  {
    return fRuntimeClass.isInterface();
  }

  public boolean isValueType()
  {
    return false;
  }

  public boolean containsAnnotation(IClassName annotationName)
  {
    // Only annotations declared directly on the class are checked; inherited ones are ignored.
    Annotation[] annotations = fRuntimeClass.getDeclaredAnnotations();
    for (int i = 0; i < annotations.length; ++i)
    {
      if (!(annotations[i].annotationType().getName().equals(annotationName.getReflectionFriendlyQualifiedNameString())))
        continue;
      return true;
    }
    return false;
  }

  public void debugDump(PrintWriter log)
  {
  }

  public boolean inheritsDirectlyFromInterface(IClassName interfaceName)
  {
    // getInterfaces lists only the interfaces named in this class's own declaration. Interfaces
    // reached through a superclass or a superinterface are not seen.
    Class[] intfs = fRuntimeClass.getInterfaces();
    for (int i = 0; i < intfs.length; ++i)
    {
      Class intf = intfs[i];
      if (!(intf.getName().equals(interfaceName.getReflectionFriendlyQualifiedNameString())))
        continue;
      return true;
    }

    return false;
  }

  public boolean isInstanceOf(IClassName interfaceName)
  {
    try
    {
      // The target is resolved through the runtime class's own loader without initializing it, so
      // assignability is judged for the type as that loader sees it. A name that can't be loaded,
      // or a NullPointerException while resolving, yields false.
      Class interfaceClass = Class.forName(interfaceName.getReflectionFriendlyQualifiedNameString(), false, fRuntimeClass.getClassLoader());
      return interfaceClass.isAssignableFrom(fRuntimeClass);
    }
    catch (NullPointerException npe)
    {
      return false;
    }
    catch (ClassNotFoundException cnfe)
    {
    }return false;
  }

  public boolean referencesClass(IClassName referencedName)
  {
    throw new UnsupportedOperationException();
  }

  public List<String> getAllImplementedInterfaceNames()
  {
    // Lists the binary names of directly declared interfaces only, in declaration order.
    List<String> names = new ArrayList<String>();
    for (Class intf : fRuntimeClass.getInterfaces())
      names.add(intf.getName());
    return names;
  }

  public List<String> getAllDeclaredAnnotationNames()
  {
    // Lists only the annotations declared on this class itself.
    List<String> names = new ArrayList<String>();
    for (Annotation annotation : fRuntimeClass.getDeclaredAnnotations())
      names.add(annotation.annotationType().getName());
    return names;
  }

  public ClassLoader getClassLoader()
  {
    // This is null for classes loaded by the bootstrap loader.
    return fRuntimeClass.getClassLoader();
  }
}
