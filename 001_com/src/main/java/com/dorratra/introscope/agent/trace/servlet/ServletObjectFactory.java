/*
 * Resolves servlet interfaces and their public methods by name, loading the classes through the
 * class loader of the request object. A static weak identity map, obtained from the agent, holds
 * one factory per class loader. Each factory caches loaded interface classes by name, and each
 * cached class caches its Methods by name and parameter types. The wrapper constructors receive
 * this factory.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServletObjectFactory
{
  /**
   * Interface name to cache entry for classes loaded by fClassLoader; concurrent, so lookups from
   * many request threads share it.
   */
  private Map<String,MethodCache> fInterfaceCache;
  private ClassLoader fClassLoader;
  
  private static IWeakIdentityMap sInterfaceCaches; 
  
  /**
   * Asks the agent's concurrent map factory for a capped weak identity map under the given policy
   * name, and yields null when AgentShim reports no agent.
   */
  private static final IWeakIdentityMap getCache(String policyName)
  {
    try
    {
      IAgent agent = AgentShim.getAgent();
      IConcurrentMapFactory mapFactory = agent.IAgent_getConcurrentMapFactory();
      return mapFactory.getConcurrentCappedWeakIdentityMap(policyName);
    }
    catch (AgentNotAvailableException e)
    {
      return null;
    }
  }
  

  static
  {
    sInterfaceCaches = getCache("ServletObjects");
  }
  
  public ServletObjectFactory(ClassLoader classloader)
  {
    fInterfaceCache = new ConcurrentHashMap<String,MethodCache>();
    
    Assertion.wilyAssert(fInterfaceCache != null);
    fClassLoader = classloader; 
  }

  /**
   * Looks up the factory keyed weakly by identity of the request's class loader; on a miss it
   * builds one and stores it, so later requests from the same loader reuse the cached classes and
   * methods.
   */
  public static ServletObjectFactory getServletObjectFactory(Object request)
  {
    //
    //  One factory per class loader of the request object
    //
    
    ClassLoader classLoader = request.getClass().getClassLoader();
    ServletObjectFactory cache = null; 
    cache = (ServletObjectFactory) sInterfaceCaches.getWeak(classLoader);
    if (cache == null)
    {
      cache = new ServletObjectFactory(classLoader);
      sInterfaceCaches.putWeak(classLoader, cache);
    }
    
    
    return cache;  
  }

  public ServletWrapper getServletWrapper(Object servlet) throws ClassNotFoundException
  {
    return new ServletWrapper(this, servlet); 
  }

  public ServletConfigWrapper getServletConfigWrapper(Object servletConfig) throws ClassNotFoundException
  {
    return new ServletConfigWrapper(this, servletConfig); 
  }

  public RequestWrapper getRequestWrapper(Object request) throws ClassNotFoundException
  {
    return new RequestWrapper(this, request); 
  }
  
  Class getInterface(String interfaceName) throws ClassNotFoundException
  {
    MethodCache cache = getInterfaceMethodCache(interfaceName); 
    
    if (cache == null)
    {
      throw new ClassNotFoundException();
    }

    return cache.fClazz; 
  }

  /**
   * A miss loads and initializes the class through fClassLoader and caches it. On
   * ClassNotFoundException the failure is logged at debug level and rethrown without caching, so
   * the next call tries again.
   */
  private MethodCache getInterfaceMethodCache(String interfaceName) throws ClassNotFoundException
  {
    Map<String,MethodCache> map =  fInterfaceCache;
    MethodCache result = null; 
    
    result = map.get(interfaceName);
    if (result == null)
    { 
      Class clazz = null;
      try
      {
        clazz = Class.forName(interfaceName, true, fClassLoader);
        result = new MethodCache(clazz);
      }
      catch (ClassNotFoundException ex)
      {
        AgentShim.handleDebug(fClassLoader + " cannot find " + interfaceName, ex);
        throw ex;
      }
      
      map.put(interfaceName, result);
    }
    return result;
  }
  
  /**
   * Both lookups propagate their exceptions unchanged, so a missing interface surfaces as
   * ClassNotFoundException and a missing method as NoSuchMethodException.
   */
  public Method getInterfaceMethod (String interfaceClassName, String methodName, Class[] parameterClasses) 
    throws ClassNotFoundException, SecurityException, NoSuchMethodException
  {
    MethodCache methodCache = getInterfaceMethodCache(interfaceClassName);
    return methodCache.getMethod(methodName, parameterClasses);
  }

  private static class MethodCache
  {
    private final Class fClazz;
    private final Map fMethods;
    
    public MethodCache(Class clazz)
    {
      fClazz = clazz;
      fMethods = new ConcurrentHashMap();
    }
    
    /**
     * Class.getMethod finds public methods only, inherited ones included. If it throws, nothing is
     * stored.
     */
    public Method getMethod(String methodName, Class[] parameterClasses) 
    throws SecurityException, NoSuchMethodException
    {
      MethodKey key = new MethodKey(methodName, parameterClasses);
      Method method = null; 
      
      method = (Method) fMethods.get(key);
      if (method == null)
      {
        method = fClazz.getMethod(methodName, parameterClasses);
        fMethods.put(key,method);
      }
      
      return method;
    }
    
  }
  private static class MethodKey 
  {
    private final String fMethodName;
    private final Class[] fParameterClasses;
    
    public MethodKey(String name, Class[] classes)
    {
      fMethodName = name;
      // The array is kept as given, not copied, so a caller must not change it after the key is
      // made or cached lookups stop matching.
      fParameterClasses = classes; 
    }
    
    @Override
    public boolean equals(Object obj)
    {
      MethodKey other = (MethodKey) obj;
      
      //
      //  Method names are compared by identity
      //  
      return fMethodName == other.fMethodName 
      && Arrays.equals(fParameterClasses, other.fParameterClasses); 
    }
    
    @Override
    public int hashCode()
    {
      // Hashes by name only, so overloads share a bucket and are told apart by equals comparing
      // the parameter arrays element by element.
      return fMethodName.hashCode();
    }
  }
}
