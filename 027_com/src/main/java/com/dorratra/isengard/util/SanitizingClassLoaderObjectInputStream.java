/*
 * Deserializes objects, resolving classes through a supplied class loader and checking each name
 * against optional deny and allow lists of exact class names. The deny list is checked first, so a
 * name on both lists is rejected. When the loader cannot find a class, resolution falls back to
 * the default lookup. Proxy classes are built from the same loader, but their interface names are
 * not checked against either list.
 */
package com.dorratra.isengard.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Proxy;

public class SanitizingClassLoaderObjectInputStream extends ObjectInputStream { private final ClassLoader classLoader;
  String[] allowedClasses = new String[0];
  String[] deniedClasses = new String[0];

  public SanitizingClassLoaderObjectInputStream(ClassLoader classLoader, InputStream inputStream)
    throws IOException
  {
    super(inputStream);

    this.classLoader = classLoader;
  }

  public SanitizingClassLoaderObjectInputStream(ClassLoader classLoader, InputStream inputStream, String[] allowedClasses, String[] deniedClasses)
    throws IOException
  {
    this(classLoader, inputStream);

    // A null or empty list becomes an empty array, which turns that filter off.
    this.allowedClasses = (allowedClasses == null ? new String[0] : allowedClasses.length == 0 ? new String[0] : allowedClasses);

    this.deniedClasses = (deniedClasses == null ? new String[0] : deniedClasses.length == 0 ? new String[0] : deniedClasses);
  }

  protected Class resolveClass(ObjectStreamClass objectStreamClass)
    throws IOException, ClassNotFoundException
  {
    String className = objectStreamClass.getName();

    if ((this.deniedClasses.length != 0) && (isFiltered(className, this.deniedClasses))) {
      throw new SecurityException("Deserialization is blocked for security reasons for class: " + className);
    }

    // an empty allow list permits every class that is not denied
    if ((this.allowedClasses.length != 0) && (!isFiltered(className, this.allowedClasses))) {
      throw new SecurityException("Deserialization is blocked for security reasons for class: " + className);
    }

    try
    {
      // Passing false means static initializers do not run when the class is resolved.
      return Class.forName(className, false, this.classLoader);
    }
    catch (ClassNotFoundException e) {
    }
    // Reached only when the supplied loader throws ClassNotFoundException.
    return super.resolveClass(objectStreamClass);
  }

  protected Class resolveProxyClass(String[] interfaces)
    throws IOException, ClassNotFoundException
  {
    Class[] interfaceClasses = new Class[interfaces.length];
    for (int i = 0; i < interfaces.length; i++) {
      // A missing interface throws ClassNotFoundException here, before the fallback below is
      // tried.
      interfaceClasses[i] = Class.forName(interfaces[i], false, this.classLoader);
    }
    try
    {
      return Proxy.getProxyClass(this.classLoader, interfaceClasses);
    }
    catch (IllegalArgumentException e) {
    }
    // Used when the supplied loader cannot define the proxy and getProxyClass throws
    // IllegalArgumentException.
    return super.resolveProxyClass(interfaces);
  }
  /**
   * Matching is exact and case-sensitive, so "java.util.HashMap" does not match a list entry of
   * "java.util.*".
   */
  boolean isFiltered(String className, String[] classes) {
    for (int z = 0; z < classes.length; z++) {
      String filteredClass = classes[z];
      if (className.equals(filteredClass)) {
        return true;
      }
    }
    return false;
  }
}
