/*
 * Resolves classes, methods and fields by reflection and keeps each result in one of three
 * agent-provided concurrent maps, keyed by a string built from class and member names, with values
 * held through weak references. Each lookup first tries its map, and only on a miss (no entry, or
 * a referent already collected) asks the reflection API, marks the member accessible and stores
 * it. The maps are created lazily through AgentShim; when the agent is unavailable the lookups
 * still work but store nothing. Method lookups that take type-name strings resolve those names
 * through lookupClass, so they fill the class map too.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ReflectionLookupStore {
  /**
   * Passed as the parameter names for no-argument lookups, so the key ends in "()" and getMethod
   * receives an empty type array.
   */
  private static final String[] EMPTY_STRING = new String[0];
  
  /**
   * Each map stays null until its getter first reaches the agent; a failed attempt leaves it null
   * so the next call tries again. Values are weak references, so an entry whose referent has been
   * collected reads as absent and the member is looked up again.
   */
  private static Map<String, WeakReference<Method>> methodReflectionCache;
  private static Map<String, WeakReference<Class>> classReflectionCache;
  private static Map<String, WeakReference<Field>> fieldReflectionCache;
  
  /**
   * Returns null rather than throwing when the agent is unavailable; every caller checks for a
   * null map and then skips both the read and the write.
   */
  private static Map<String, WeakReference<Method>> getMethodReflectionCache() {
    if (methodReflectionCache == null) {
      try {
        methodReflectionCache = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedMap("GenericMethodCache");
      } catch (AgentNotAvailableException e) {
        return null;
      }
    }
    return methodReflectionCache;
  }
  
  private static Map<String, WeakReference<Class>> getClassReflectionCache() {
    if (classReflectionCache == null) {
      try {
        classReflectionCache = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedMap("GenericClassCache");
      } catch (AgentNotAvailableException e) {
        return null;
      }
    }
    return classReflectionCache;
  }
  
  private static Map<String, WeakReference<Field>> getFieldReflectionCache() {
    if (fieldReflectionCache == null) {
      try {
        fieldReflectionCache = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedMap("GenericFieldCache");
      } catch (AgentNotAvailableException e) {
        return null;
      }
    }
    return fieldReflectionCache;
  }
  
  /**
   * The member part of a method key: the name and the parameter type names, e.g. "indexOf(java.lang.String;)".
   */
  private static String getMethodKeyName(String methodName, Object[] parameterTypes) {
    StringBuilder name = new StringBuilder(methodName).append('(');
    // A null array is treated like an empty one, giving "name()".
    if (parameterTypes != null) {
      for (Object parameterType : parameterTypes) {
        // Class entries contribute getName and anything else its String.valueOf text, so a
        // String[] holding "java.lang.String" and a Class[] holding String.class yield the same
        // key, letting the two lookupMethodOnClass overloads share entries; a null entry yields
        // "null".
        name.append(parameterType instanceof Class ? ((Class) parameterType).getName() : String.valueOf(parameterType)).append(';');
      }
    }
    return name.append(')').toString();
  }

  public static Method lookupMethod(Object instance, String name, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException {
    return lookupMethod(instance, name, EMPTY_STRING, publicModifier, feedback);
  }

  public static Method lookupMethod(Object instance, String name, String[] strings, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException {
    // Searches the runtime class of the instance, so a null instance throws NullPointerException
    // here, before any lookup or wrapping.
    return lookupMethodOnClass(instance.getClass(), name, strings, publicModifier, feedback);
  }
  
  /**
   * The cache key is the class name, method name and parameter type names, e.g. "java.lang.String#length()";
   * parameter names are resolved through lookupClass only on a cache miss.
   */
  public static Method lookupMethodOnClass(Class className, String methodName, String[] strings, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException {
	  // Declared outside the try so the catch can list the resolved parameter types; it stays null
	  // if resolving the names failed.
	  Class[] arguments = null;
	  
	  try
	  {
	    String key = className.getName() + "#" + getMethodKeyName(methodName, strings);
	    Map<String, WeakReference<Method>> cache = getMethodReflectionCache();
	
	    WeakReference<Method> weakRefMethod = cache == null ? null : cache.get(key);
	    
	    Method method = weakRefMethod == null ? null : weakRefMethod.get();
	
	    if (method == null) {
	      // Names are resolved with the target class's own loader, e.g. {"java.lang.String"} on a
	      // class from loader L becomes {String.class}, cached under "java.lang.String@" plus L's
	      // identity hash.
	      arguments = resolveParameterStrings(strings, className.getClassLoader());

	      // getMethod finds public methods including inherited ones; getDeclaredMethod finds any
	      // access level but only on this class itself.
	      if (publicModifier)
	      {
	        method = className.getMethod(methodName, arguments);
	        
	        StringBuilder argumentsBuffer = new StringBuilder();

	        if (arguments != null) {
	          for (Class<?> argumentClass : arguments) {
	            argumentsBuffer.append(argumentClass.getName());
	            argumentsBuffer.append(";");
	          }
	        }
	      }
	      else {
	        method = className.getDeclaredMethod(methodName, arguments);
	        
	        StringBuilder argumentsBuffer = new StringBuilder();

	        if (arguments != null) {
	          for (Class<?> argumentClass : arguments) {
	            argumentsBuffer.append(argumentClass.getName());
	            argumentsBuffer.append(";");
	          }
	        }

	      }

	      // Set before caching, so every cached Method can later be invoked even when it is not
	      // public.
	      method.setAccessible(true);

	      if (cache != null) cache.put(key, new WeakReference<Method>(method));
	    }
	    return method;
	  }
	  catch (Exception e)
	  {
	    // Reached by any failure in the try, including an unresolvable parameter name, a missing
	    // method or a refused setAccessible; the class's public methods are logged at debug level
	    // before the cause is rethrown wrapped.
	    StringBuilder argumentsBuffer = new StringBuilder();

	    if (arguments != null) {
	      for (Class<?> argumentClass : arguments) {
	        argumentsBuffer.append(argumentClass.getName());
	        argumentsBuffer.append(";");
	      }
	    }

	    StringBuilder methodsBuffer = new StringBuilder();

	    Method[] methods = className.getMethods();

	    for (Method method : methods) {
	      methodsBuffer.append(method.toString());
	      methodsBuffer.append(";");
	    }

	    feedback.debug("Available methods on class " + className.getName() + ": " + methodsBuffer.toString());

	    throw new ReflectionLookupException("Error looking up method " + methodName + " on " + className + " with parameters " + argumentsBuffer.toString(), e);
	  }
	}
  
  /**
   * Same flow as the String[] overload but with the types given directly, so no class resolution
   * happens; on failure the method list is logged at error level instead of debug.
   */
  public static Method lookupMethodOnClass(Class className, String methodName, Class[] arguments, boolean publicModifier, IModuleFeedbackChannel feedback, boolean useCaching) throws ReflectionLookupException {
    
	  try
	  {
	    String key = className.getName() + "#" + getMethodKeyName(methodName, arguments);
	    Map<String, WeakReference<Method>> cache = getMethodReflectionCache();

	    WeakReference<Method> weakRefMethod = cache == null ? null : cache.get(key);
	    
	    Method method = weakRefMethod == null ? null : weakRefMethod.get();

	    if (method == null) {
	      if (publicModifier)
	      {
	        method = className.getMethod(methodName, arguments);
	      }
	      else {
	        method = className.getDeclaredMethod(methodName, arguments);
	      }

	      method.setAccessible(true);

	      if (cache != null) cache.put(key, new WeakReference<Method>(method));
	    }
	    return method;
	  }
	  catch (Exception e)
	  {
	    StringBuffer argumentsBuffer = new StringBuffer();

	    if (arguments != null) {
	      for (Class<?> argumentClass : arguments) {
	        argumentsBuffer.append(argumentClass.getName());
	        argumentsBuffer.append(";");
	      }
	    }

	    StringBuffer methodsBuffer = new StringBuffer();

	    Method[] methods = className.getMethods();

	    for (Method method : methods) {
	      methodsBuffer.append(method.toString());
	      methodsBuffer.append(";");
	    }

	    feedback.error("Available methods on class " + className.getName() + ": " + methodsBuffer.toString());
	    throw new ReflectionLookupException("Error looking up method " + methodName + " on " + className + " with parameters " + argumentsBuffer.toString(), e);
	  }
	}

  public static Method lookupMethod(Object instance, String methodName, Class[] parameterTypes, boolean publicModifier, IModuleFeedbackChannel feedback, boolean useCaching)
    throws ReflectionLookupException
  {
    return lookupMethodOnClass(instance.getClass(), methodName, parameterTypes, publicModifier, feedback, useCaching);
  }

  /**
   * An empty array gives an empty result, which selects the no-argument method; the first
   * unresolvable name ends the loop with its exception.
   */
  public static Class[] resolveParameterStrings(String[] strings, ClassLoader classloader) throws ReflectionLookupException {
    Class[] classNames = new Class[strings.length];

    for (int i = 0; i < strings.length; i++) {
      String className = strings[i];
      classNames[i] = lookupClass(className, classloader);
    }

    return classNames;
  }

  public static Class lookupClass(String className, ClassLoader classloader) throws ReflectionLookupException {
	  try
	  {
	    Map<String, WeakReference<Class>> cache = getClassReflectionCache();
	    // The loader's identity hash keeps one class name from different loaders apart, e.g.
	    // "com.x.A@1234" versus "com.x.A@5678".
	    String key = className + "@" + System.identityHashCode(classloader);
	    WeakReference<Class> weakRefClass = cache == null ? null : cache.get(key);
	    
	    Class lookupClass = weakRefClass == null ? null : weakRefClass.get();

	    // On a hit, forName is not called; the key holds the loader, so each loader has its own entry.
	    if (lookupClass == null) {
	      // initialize is false, so resolving a class here does not run its static initializers.
	      lookupClass = Class.forName(className, false, classloader);

	      if (cache != null) cache.put(key, new WeakReference<Class>(lookupClass));
	    }
	    return lookupClass;
	  }
	  catch (Exception e)
	  {
	    throw new ReflectionLookupException("Error looking up class " + className, e);
	  }
	}
  
  /**
   * Shares the class map and key format with the two-argument overload, so on a hit the initialize
   * flag has no effect: a class first stored uninitialized there is returned here without being
   * initialized.
   */
  public static Class<?> lookupClass(String className, ClassLoader classLoader, boolean initialize) throws ReflectionLookupException {
	  try
	  {
	    Map<String, WeakReference<Class>> cache = getClassReflectionCache();
	    String key = className + "@" + System.identityHashCode(classLoader);
	    WeakReference<Class> weakRefClass = cache == null ? null : cache.get(key);
	    
	    Class lookupClass = weakRefClass == null ? null : weakRefClass.get();

	    if (lookupClass == null) {
	      lookupClass = Class.forName(className, initialize, classLoader);

	      if (cache != null) cache.put(key, new WeakReference<Class>(lookupClass));
	    }
	    return lookupClass;
	  }
	  catch (Exception e)
	  {
	    throw new ReflectionLookupException("Error looking up class " + className, e);
	  }
	}

  /**
   * Any failure, including NoSuchFieldException from the inner lookup, is wrapped with the field
   * and class names.
   */
  public static Field lookupField(ClassLoader classLoader, String className, String fieldName, boolean publicModifier)
    throws ReflectionLookupException
  {
	  try
	  {
	    Class searchClass = lookupClass(className, classLoader);
	    return lookupField(searchClass, fieldName, publicModifier);
	  }
	  catch (Exception e)
	  {
	    throw new ReflectionLookupException("Error looking up field " + fieldName + " on class " + className, e);
	  }
	}

  /**
   * Unlike the overload taking a loader, this lets NoSuchFieldException and SecurityException
   * escape unwrapped. The key is class name, '+', field name, e.g. "java.lang.String+value".
   */
  static Field lookupField(Class classInstance, String fieldName, boolean publicModifier)
    throws ReflectionLookupException, NoSuchFieldException, SecurityException
  {
    String key = classInstance.getName() + "+" + fieldName;

    Map<String, WeakReference<Field>> cache = getFieldReflectionCache();
    WeakReference<Field> weakRefField = cache == null ? null : cache.get(key);
    
    Field lookupField = weakRefField == null ? null : weakRefField.get();
    
    if (lookupField == null) {
      if (publicModifier) {
        lookupField = classInstance.getField(fieldName);
      }
      else {
        lookupField = classInstance.getDeclaredField(fieldName);
      }

      // As with methods, accessibility is set once before caching so callers can read non-public
      // fields.
      lookupField.setAccessible(true);

      if (cache != null) cache.put(key, new WeakReference<Field>(lookupField));
    }

    return lookupField;
  }
}
