/*
 * Answers introspection queries about classes loaded in the VM, taking every answer from the class
 * repository the transformer supplies and returning null or nothing when that repository is
 * absent. Lookups find a java.lang.Class by scanning the repository for an exact dotted name. They
 * then use reflection either to list declared and inherited methods as ClassMethodPair entries or
 * to walk superclasses for a method matching a name-and-signature string.
 * filterMethodCallsForInstrumentation moves each requested pair to the class that declares the
 * method, then asks the filter whether it can be redefined and already has tracers.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate.IRedefinedClassRepository;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult.ClassMethodPair;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ACodeIntrospectionService implements ICodeIntrospectionService {
  private IAgent       fAgent;
  private IModuleFeedbackChannel fFeedback;
  /**
   * Supplies the repository of loaded classes; it is fetched anew on every public call and may be
   * null.
   */
  private IDynamicInstrumentationTransformer fTransformer;
  /**
   * Decides, per modeled class and method, whether a method may be redefined and whether it
   * already carries tracers.
   */
  private IDynamicInstrumentationFilter fFilter;

  private static final Module kModule                                                     = new Module("CodeIntrospectionService");

  public ACodeIntrospectionService(IDynamicInstrumentationTransformer transformer,
                                   IDynamicInstrumentationFilter filter,
                                   IAgent agent,
                                   IModuleFeedbackChannel feedback) {
    super();
    fAgent = agent;
    fFeedback = feedback;
    fTransformer = transformer;
    fFilter = filter;
  }

  /**
   * Lists the methods of the exactly named class, with inherited ones labeled by the superclass
   * that declares them, and returns the first whose name-and-signature equals methodPattern,
   * converted to dotted form. When nothing matches, including when no loaded class has that name,
   * the input pattern comes back unchanged; null means there is no repository.
   */
  public String findClassWithMethod(String classPattern, String methodPattern) {
    fFeedback.trace(kModule, "input class = " + classPattern);
    IRedefinedClassRepository rep = fTransformer.getClasses();

    if (rep != null) {
      List targetMethodClassPairs = new ArrayList();
      getMethodsForClass(classPattern, true/*actualImplementingClassAsResult*/, rep, targetMethodClassPairs);

      for (Iterator i = targetMethodClassPairs.iterator(); i.hasNext(); ) {
        ClassMethodPair pair = (ClassMethodPair) i.next();

        // Exact string equality, so methodPattern must use the same name-and-signature format the
        // pairs were built with.
        if (pair.getMethodSignature().equals(methodPattern)) {
          fFeedback.trace("output class = " + pair.getClassName());
          return convertToDotNotation(pair.getClassName());
        }
      }

      fFeedback.trace("output class = " + classPattern);
      return classPattern;
    }

    return null;
  }

  /**
   * Updates each pair in place: first retargets it to the declaring class as seen from
   * requesterClass, then sets its instrumentable, instrumented and interface flags against that
   * class. foundClassMethods is created per call and handed to every lookup made during it.
   */
  public void filterMethodCallsForInstrumentation(String requesterClass, Collection classMethodPairs) {
    Map foundClassMethods = new HashMap();
    IRedefinedClassRepository rep = fTransformer.getClasses();

    for (Iterator i = classMethodPairs.iterator(); i.hasNext(); ) {
      ClassMethodPair pair = (ClassMethodPair) i.next();

      // Must run before the flag checks, because they look the method up under the possibly
      // rewritten class name.
      upgradeByRequesterClass(rep, requesterClass, pair);
      
      // A pair whose method cannot be found in a loaded class is marked not instrumentable.
      if (shouldSkip(rep, foundClassMethods, pair)) {
        pair.setInstrumentable(false);
      }
      else {
        pair.setInstrumentable(true);
      }
      
      pair.setInstrumented(hasTracers(rep, foundClassMethods, pair));
      pair.setInterface(isInterface(rep, foundClassMethods, pair));
    }
  }

  /**
   * Finds the first loaded class whose reflection-friendly name equals className, records its
   * declared methods, then appends qualifying superclass methods and stops. With
   * actualImplementingClassAsResult true, inherited methods are labeled with the superclass that
   * declares them; with false, they are labeled with className itself. No pairs are added when no
   * class matches.
   */
  private void getMethodsForClass(String className, boolean actualImplementingClassAsResult,
                                  IRedefinedClassRepository rep, Collection targetMethodClassPairCollection) {
    // Receives the matched class's public methods, own and inherited, so superclass methods can be
    // tested for visibility.
    Set methods = new HashSet();
    // One buffer serves every method; each setMethod call replaces the name and method it
    // describes.
    SimpleModeledMethod smm = new SimpleModeledMethod((Method) null);

    for (int i = 0; i < rep.getAllClassInVM().length; i++) {
      Class clazz = rep.getAllClassInVM()[i];

      try {
        IClassName name = ClassName.getClassName(clazz.getName());

        if (name.getReflectionFriendlyQualifiedNameString().equals(className)) {
          try {
            getDeclaredMethods(methods, smm, clazz, name, targetMethodClassPairCollection);
          }
          catch (IllegalStateException e) {
            // A class whose declared methods cannot be read is skipped, and the scan moves on to
            // the next loaded class.
            continue;
          }

          if (actualImplementingClassAsResult) {
            addInheritedMethods(null, clazz, methods, targetMethodClassPairCollection, smm);
            return;
          }
          else {
            addInheritedMethods(name, clazz, methods, targetMethodClassPairCollection, smm);
            return;
          }
        }
      }
      catch (InvalidClassNameException e) {
        // A name the class-name parser rejects, including one met while walking superclasses, only
        // produces a trace, and the scan continues.
        fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
      }

      methods.clear();
    }
  }

  /**
   * Appends one pair per method the class itself declares, labeled with the class's
   * reflection-friendly name and carrying the abstract flag. It then adds the class's public
   * methods, own and inherited, to methods for later filtering.
   */
  private void getDeclaredMethods(Set methods, SimpleModeledMethod smm, Class clazz, IClassName name, Collection methodClassPairs) {
    Method[] m = clazz.getDeclaredMethods();

    for (int j = 0; j < m.length; j++) {
      smm.setMethod(m[j]);

      ClassMethodPair pair = new ClassMethodPair(name.getReflectionFriendlyQualifiedNameString(), smm.methodName.getNameAndSignatureString());

      pair.setAbstractMethod(smm.isAbstract());
      methodClassPairs.add(pair);
    }

    methods.addAll(Arrays.asList(clazz.getMethods()));
  }

  /**
   * Walks superclasses recursively, adding each declared method that is protected or appears in
   * the subclass's public methods; private and package-level superclass methods are left out. For
   * example, if Sub overrides public Base.run(), Sub.getMethods() holds Sub's run, so Base's run
   * is not added, while an unoverridden public Base.stop() is. A non-null originalBaseName
   * replaces the declaring class name on every added pair.
   */
  private void addInheritedMethods(IClassName originalBaseName, Class clazz, Set availableMethods, Collection result, SimpleModeledMethod smm)
      throws InvalidClassNameException {
    Class superClass = clazz.getSuperclass();

    if (superClass != null) {
      IClassName name = ClassName.getClassName(superClass.getName());
      Method[] m = superClass.getDeclaredMethods();

      for (int j = 0; j < m.length; j++) {
        if (MethodName.isProtected(m[j]) || availableMethods.contains(m[j])) {
          smm.setMethod(m[j]);

          IClassName declaringClassName = name;
          if (originalBaseName != null) {
            declaringClassName = originalBaseName;
          }

          ClassMethodPair pair =
              new ClassMethodPair(declaringClassName.getReflectionFriendlyQualifiedNameString(), smm.methodName.getNameAndSignatureString());

          pair.setAbstractMethod(smm.isAbstract());
          result.add(pair);
        }
      }

      // Recursion ends when getSuperclass returns null, which happens past Object and for
      // interfaces.
      addInheritedMethods(originalBaseName, superClass, availableMethods, result, smm);
    }
  }

  /**
   * When the pair's class is the requester's class or one of its supertypes, searches for the
   * method from the requester upward and moves the pair to the class declaring the first match.
   * For example, a pair naming Base.run() with requester Sub overriding run() is rewritten to Sub.
   * If either class is not loaded, the pair is left as is.
   */
  private void upgradeByRequesterClass(IRedefinedClassRepository rep, String requesterClassName, ClassMethodPair pair) {
    Class requesterClass = getLoadedClass(rep, convertToDotNotation(requesterClassName));
    Class pairClass = getLoadedClass(rep, convertToDotNotation(pair.getClassName()));
    
    if(pairClass != null && requesterClass != null && pairClass.isAssignableFrom(requesterClass)) {
      Object m = getMethod(requesterClass, pair.getMethodSignature());
      
      if(m != null) {
        Class declaringClass = ((Method)m).getDeclaringClass();
        // The new name is the dotted Class name, so a slash-form pair name is replaced even when
        // it denotes the same class.
        if (!declaringClass.getName().equals(pair.getClassName())) {
          pair.setClassName(((Method)m).getDeclaringClass().getName());
        }
      }
    }
  }
  
  /**
   * True when the method cannot be located in a loaded class or the filter refuses to redefine it;
   * the filter is asked about the class that declares the found method.
   */
  private boolean shouldSkip(IRedefinedClassRepository rep, Map foundClassMethods, ClassMethodPair pair) {
    SimpleModeledMethod m = getRedefinableMethod(rep, foundClassMethods, pair.getClassName(), pair.getMethodSignature());
    
    if(m != null) {
      SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
    
      return !fFilter.canRedefine(cls, m);
    }
    return true;
  }

  /**
   * Reports the filter's tracer check for the declaring class of the found method, or false when
   * no method is found.
   */
  private boolean hasTracers(IRedefinedClassRepository rep, Map foundClassMethods, ClassMethodPair pair) {
    SimpleModeledMethod m = getRedefinableMethod(rep, foundClassMethods, pair.getClassName(), pair.getMethodSignature());
    
    if(m != null) {
      SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());
    
      return fFilter.hasTracers(cls, m);
    }
    return false;
  }

  /**
   * Answers for the class that declares the located method, which may be a superclass of the
   * pair's class; false when nothing is found.
   */
  private boolean isInterface(IRedefinedClassRepository rep, Map foundClassMethods, ClassMethodPair pair) {
    SimpleModeledMethod m = getRedefinableMethod(rep, foundClassMethods, pair.getClassName(), pair.getMethodSignature());

    if (m != null) {
      SimpleModeledClass cls = SimpleModeledClass.getInstance(m.getUnderlyingClass());

      return cls.isInterface();
    }
    return false;
  }

  /**
   * Searches ownerClass's declared methods, then each superclass in turn, for the first method
   * whose name-and-signature string equals methodSignature. Implemented interfaces are not
   * searched, and null comes back once the chain is exhausted.
   */
  private Object getMethod(Class ownerClass, String methodSignature) {
    if (ownerClass == null) {
      return null;
    }
    
    SimpleModeledMethod buffer = new SimpleModeledMethod((Method) null);
    Method[] m = ownerClass.getDeclaredMethods();

    for (int j = 0; j < m.length; j++) {
      buffer.setMethod(m[j]);
      if (buffer.getMethodName().getNameAndSignatureString().equals(methodSignature)) {
        return m[j];
      }
    }

    return getMethod(ownerClass.getSuperclass(), methodSignature);
  }
  
  /**
   * Fills methodClassPairs with the methods of the exactly named class, with inherited ones
   * labeled by their declaring superclass; nothing is added when the repository is missing or no
   * class matches.
   */
  public void getMethods(String classPattern, Collection methodClassPairs) {
    IRedefinedClassRepository rep = fTransformer.getClasses();
    if (rep != null) {
      getMethodsForClass(classPattern, true, rep, methodClassPairs);
    }
  }

  /**
   * Adds the reflection-friendly name of every loaded class whose package equals packagePattern
   * exactly, in either dotted or slash form; subpackages do not match.
   */
  public void getClasses(String packagePattern, Collection result) {
    IRedefinedClassRepository rep = fTransformer.getClasses();
    if (rep == null) {
      return;
    }

    for (int i = 0; i < rep.getAllClassInVM().length; i++) {
      Class clazz = rep.getAllClassInVM()[i];

      try {
        IClassName name = ClassName.getClassName(clazz.getName());
        String packageName = name.getPackageName().getNameString();
        String packageNameReflectionFriently = convertToDotNotation(packageName);

        if (packageNameReflectionFriently.equals(packagePattern) ||
            packageName.equals(packagePattern)) {
          result.add(name.getReflectionFriendlyQualifiedNameString());
        }
      }
      catch (InvalidClassNameException e) {
        fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
      }
    }
  }

  /**
   * Adds the dotted package name of every loaded class, one entry per class, so duplicates remain
   * unless result is a set.
   */
  public void getPackagesOrAssemblies(Collection result) {
    IRedefinedClassRepository rep = fTransformer.getClasses();
    if (rep == null) {
      return;
    }

    for (int i = 0; i < rep.getAllClassInVM().length; i++) {
      Class clazz = rep.getAllClassInVM()[i];

      try {
        IClassName name = ClassName.getClassName(clazz.getName());
        String packageName = name.getPackageName().getNameString();
        String packageNameReflectionFriendly = convertToDotNotation(packageName);
        result.add(packageNameReflectionFriendly);
      }
      catch (InvalidClassNameException e) {
        fFeedback.trace(kModule, "Class name " + clazz.getName() + " returned from repository is not valid");
      }
    }

  }

  /**
   * Resolves a class name and method name to the class that declares the method, walking from the
   * named loaded class through its superclasses. Failures such as unparsable names, a class that
   * is not loaded or a missing method are recorded on the returned object as an exception and
   * message instead of being thrown. With a null name, the result comes back with nothing set
   * here.
   */
  public ClassMethodName getClassMethodName(IRedefinedClassRepository rep, String className, String methodName) {
    ClassMethodName result = new ClassMethodName();

    if ((className != null) && (methodName != null)) {
      try {
        result.setClassName(ClassName.getClassName(className));
        result.setMethodName(MethodName.getMethodName(methodName));

        Class clazz = getLoadedClass(rep, result.getClassName());

        if (clazz == null) {
          // A class that parses but is not loaded is reported through the same path as an
          // unparsable name.
          throw new InvalidClassNameException(className);
        }
        result.setInterface(clazz.isInterface());

        // Reused for each level of the walk and cleared after each; a TreeSet relies on
        // ClassMethodPair being comparable.
        SortedSet methodClassPairs = new TreeSet();
        IClassName clazzName = result.getClassName();

        // Walk up the class hierarchy until the requested method is found among the declared methods
        while (clazz != null) {
          clazzName = ClassName.getClassName(clazz.getName());
          getDeclaredMethods(new HashSet(), new SimpleModeledMethod((Method) null), clazz, clazzName, methodClassPairs);

          for (Iterator i = methodClassPairs.iterator(); i.hasNext();) {
            ClassMethodPair pair = (ClassMethodPair) i.next();

            // Only a match on both the current class and the full name-and-signature string ends
            // the walk.
            if (pair.getClassName().equals(clazz.getName()) &&
                pair.getMethodSignature().equals(result.getMethodName().getNameAndSignatureString())) {

              result.setAbstractMethod(pair.isAbstractMethod());
              // The reported class becomes the declaring class, which may be a superclass of the
              // one requested, while the interface flag still reflects the requested class.
              result.setClassName(clazzName);
              return result;
            }
          }

          clazz = clazz.getSuperclass();
          methodClassPairs.clear();
        }

        // Reached once the methods of Object have been checked without a match.
        throw new NoSuchMethodException(className + "." + methodName);
      }
      catch (InvalidClassNameException e) {
        result.setException(e);
        result.setVerbose(INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + className);
      }
      catch (InvalidMethodDescriptorException e) {
        result.setException(e);
        result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodName);
      }
      catch (InvalidMethodNameException e) {
        result.setException(e);
        result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodName);
      }
      catch (NoSuchMethodException e) {
        result.setException(e);
        result.setVerbose(INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST + methodName);
      }
    }

    return result;
  }

  /**
   * Resolves className, in slash or dotted form, to a loaded class, then searches it and its
   * superclasses for methodSignature. A found Method is wrapped in a new SimpleModeledMethod; the
   * result is null when the class is not loaded or no method matches.
   */
  private SimpleModeledMethod getRedefinableMethod(IRedefinedClassRepository rep, Map foundClassMethods, String className, String methodSignature) {
    Class ownerClass = null;
    Object cachedClassMap = foundClassMethods.get(className);

    if (cachedClassMap == null) {
      cachedClassMap = new HashMap();
      ownerClass = getLoadedClass(rep, convertToDotNotation(className));
      ((Map)cachedClassMap).put(className, ownerClass);
    }
    
    Object cachedMethod = null;

    if (ownerClass != null) {
      cachedMethod = ((Map)cachedClassMap).get(methodSignature);

      if (cachedMethod == null) {
        cachedMethod = getMethod(ownerClass, methodSignature);

        if (cachedMethod != null) {
          Class methodClass = ((Method) cachedMethod).getDeclaringClass();

          if (!methodClass.equals(ownerClass)) {
            cachedClassMap = foundClassMethods.get(methodClass.getName());

            if (cachedClassMap == null) {
              cachedClassMap = new HashMap();
              ((Map)cachedClassMap).put(methodClass.getName(), methodClass);
            }
          }

          ((Map)cachedClassMap).put(methodSignature, cachedMethod);
        }
      }
    }
    
    if (cachedMethod != null) {
      return SimpleModeledMethod.getInstance((Method) cachedMethod);
    }
    return null;
  }

  /**
   * Converts a parsed name to its reflection-friendly string before the by-name scan.
   */
  private Class getLoadedClass(IRedefinedClassRepository rep, IClassName className) {
    String classNameReflectionFriendly = className.getReflectionFriendlyQualifiedNameString();

    return getLoadedClass(rep, classNameReflectionFriendly);
  }

  /**
   * Scans all loaded classes for one whose Class.getName() equals className exactly, so slash-form
   * names must be converted first. The first match wins when several loaders hold the same name,
   * and null comes back when there is no repository or no match.
   */
  private Class getLoadedClass(IRedefinedClassRepository rep, String className) {
    if (rep != null) {
      for (int i = 0; i < rep.getAllClassInVM().length; i++) {
        Class clazz = rep.getAllClassInVM()[i];

        if (className.equals(clazz.getName())) {
          return clazz;
        }
      }
    }
    return null;
  }

  /**
   * Turns internal slash names into dotted ones, so com/x/Foo becomes com.x.Foo; null becomes the
   * empty string.
   */
  private static String convertToDotNotation(String input) {
    if (input != null) {
      return input.replace('/','.');
    }
    return "";
  }
  
  /**
   * Minimal IModeledClass over a loaded Class for the filter. Name, superclass, loader, interface
   * and instance-of queries come from reflection; annotation, reference and method-listing queries
   * return false or null.
   */
  static class SimpleModeledClass implements IModeledClass {
    Class cls;

    public boolean containsAnnotation(IClassName annotationName) {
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
    /**
     * A parse failure is printed and yields null.
     */
    public IClassName getClassName() {
      try {
        return ClassName.getClassName(cls.getName());
      }
      catch (InvalidClassNameException e) {
        e.printStackTrace();
      }
      return null;
    }

    public ClassLoader getClassLoader() {
      return cls.getClassLoader();
    }

    public IClassName getSuperClassName() {
      if (cls.getSuperclass() == null) {
        return null;
      }

      try {
        return ClassName.getClassName(cls.getSuperclass().getName());
      }
      catch (InvalidClassNameException e) {
        e.printStackTrace();
      }
      return null;
    }

    public boolean hasSuperClass() {
      return cls.getSuperclass() != null;
    }

    public boolean inheritsDirectlyFromInterface(IClassName interfaceName) {
      return false;
    }

    public boolean isInterface() {
      return cls.isInterface();
    }

    /**
     * A value type is mapped to Class.isPrimitive.
     */
    public boolean isValueType() {
      return cls.isPrimitive();
    }

    public boolean referencesClass(IClassName referencedName) {
      return false;
    }

    public static SimpleModeledClass getInstance(Class c) {
      SimpleModeledClass result = new SimpleModeledClass();

      result.cls = c;

      return result;
    }

    /**
     * Loads the named type through this class's own loader without initializing it and tests
     * assignability; a type that loader cannot find counts as not an instance.
     */
    public boolean isInstanceOf(IClassName interfaceName) {
      try {
        Class interfaceClass = Class.forName(interfaceName.getReflectionFriendlyQualifiedNameString(), false, cls.getClassLoader());
        return interfaceClass.isAssignableFrom(cls);
      }
      catch (ClassNotFoundException e) {
        return false;
      }
    }

    public void debugDump(PrintWriter log) {
    }
    
  }

  /**
   * Modeled view of one reflected Method that can be re-pointed with setMethod, so one instance
   * can serve as a reusable buffer in loops. Queries needing the Method throw
   * UnsupportedOperationException until one has been set successfully.
   */
  static class SimpleModeledMethod implements IModeledMethod {
    IMethodName    methodName;
    Method         method;
    
    public void setMethod(Method m) {
      getMethodNameFromMethod(m);
    }

    public SimpleModeledMethod(Method m) {
      getMethodNameFromMethod(m);
    }
    
    /**
     * Null leaves the current state untouched. If parsing the name fails, the error is printed and
     * both fields keep their earlier values, so a reused buffer still describes the previous
     * method.
     */
    private void getMethodNameFromMethod(Method m) {
      if(m == null) {
        return;
      }
      
      try {
        methodName = MethodName.getMethodName(m, true);
        method = m;
      }
      catch (InvalidMethodDescriptorException e) {
        e.printStackTrace();
      }
      catch (InvalidMethodNameException e) {
        e.printStackTrace();
      }
    }
    
    public boolean containsAnnotation(IClassName annotationName) {
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    public IMethodName getMethodName() {
      return methodName;
    }

    public IModeledClass getModeledClass() {
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    /**
     * The declaring class returned here is what shouldSkip, hasTracers and isInterface hand to the
     * filter.
     */
    public Class getUnderlyingClass() {
      return method.getDeclaringClass();
    }
    
    public IMethodSignature getSignature() {
      if (methodName != null) {
        return methodName.getSignature();
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    public boolean hasBytecode() {
      if (method != null) {
        return !isAbstract();
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    public boolean isClassConstructor() {
      if (method != null) {
        return method.getName().equals("<clinit>");
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    public boolean isComplex() {
      return true;
    }

    public boolean isComplex(boolean includeRestricted) {
      return true;
    }

    public boolean isEntryPoint() {
      if (method != null) {
        return method.getName().equals("main");
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    public boolean isInstanceConstructor() {
      if (method != null) {
        return method.getName().equals("<init>");
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    /**
     * True only when the declared exceptions list RemoteException itself; a listed subclass does
     * not count, and any failure while loading the class yields false.
     */
    public boolean isRemote() {
      if (method != null) {
        try {
          Class remoteException = Class.forName("java.rmi.RemoteException");

          return Arrays.asList(method.getExceptionTypes()).contains(remoteException);
        }
        catch (Throwable t) {
          return false;
        }
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }

    public boolean isStatic() {
      if (method != null) {
        return Modifier.isStatic(method.getModifiers());
      }
      throw new UnsupportedOperationException(NOT_IMPLEMENTED);
    }
    public static SimpleModeledMethod getInstance(Method m) {
      return new SimpleModeledMethod(m);
    }
    
    /**
     * Unlike the other queries, this one has no guard and requires a method to have been set.
     */
    public boolean isAbstract() {
      return Modifier.isAbstract(method.getModifiers());
    }

  }
  
  /**
   * Message for queries the adapters do not support.
   */
  private static final String NOT_IMPLEMENTED = "Not implemented";
  /**
   * Prefixes for getClassMethodName's verbose message, followed by the offending method or class
   * name.
   */
  private static final String INVALID_METHOD_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid method name in dynamic intrumentation request: ";
  private static final String INVALID_CLASS_NAME_IN_DYNAMIC_INTRUMENTATION_REQUEST = "Invalid class name in dynamic intrumentation request: ";

}
