/*
 * Resolves classes by name and class loader for the current thread while a class is being
 * instrumented. setInstrumentedClass records the class and its loader in thread locals and adds
 * the class to an aged cache reached through the deep inheritance helper. findClass looks a name
 * up in that cache, then checks the recorded class's direct superclass or interfaces, then asks
 * the thread's IClassRedefinitionDelegate. Hits and delegate misses are cached under a key of
 * loader identifier plus class name. unsetInstrumentedClass clears the class and loader but leaves
 * the delegate and helper in place.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.IClassName;

public class ThreadLocalClassHelper
  {
    /**
     * All four slots are per thread, so each thread sees only the class, loader, delegate and
     * helper that it set itself.
     */
    private static ThreadLocal threadTransformClass = new ThreadLocal();
    /**
     * Holds the delegate set by setInstrumentationHelper; findClass checks its type again with
     * instanceof before casting.
     */
    private static ThreadLocal kInstrumentationHandle = new ThreadLocal();
    private static ThreadLocal threadTransformClassloader = new ThreadLocal();
    /**
     * Caches the helper found by getDeepInheritanceHelper, whose class cache backs findClass and
     * setInstrumentedClass.
     */
    private static ThreadLocal kDeepInheritanceHelper = new ThreadLocal();
    
    public static Class getClass( IClassName name )
      {
        // Returns the recorded class only when its name equals the given name's
        // reflection-friendly form; any other name, or no recorded class, gives null.
        Class localClass = (Class)threadTransformClass.get();
        if( localClass != null )
          {
            boolean isEqual = localClass.getName().equals(
              name.getReflectionFriendlyQualifiedNameString() );

            if( isEqual )
              {
                return localClass;
              }
          }
        return null;
      }

    public static void setInstrumentedClass(Class instrumentedClass, ClassLoader loader)
      {
        threadTransformClass.set(instrumentedClass);
        threadTransformClassloader.set( loader );
        // A null class still clears both thread-local slots above but adds nothing to the cache.
        if( instrumentedClass != null )
          {
            IAgedMap map = getCache();
            if( map != null )
              {
            	// The key is the loader identifier followed directly by the class name, e.g.
            	// nullLoader and com.x.Foo give nullLoadercom.x.Foo; findClass builds its keys the
            	// same way.
            	String key = getLoaderIdentifier( loader ) + instrumentedClass.getName();
                map.addAged(key, instrumentedClass);
              }
          }
      }

    public static void unsetInstrumentedClass()
      {
        // Only the class and loader are cleared; the delegate and deep inheritance helper stay set
        // for later work on this thread.
        threadTransformClass.set(null);
        threadTransformClassloader.set(null);
      }

    public static void setInstrumentationHelper(
      IClassRedefinitionDelegate delegate )
      {
        kInstrumentationHandle.set( delegate );
      }

    private static IAgedMap getCache()
      {
        IOldDeepInheritanceHelper old = getDeepInheritanceHelper();
        if( old != null )
          {
            return old.getClassCache();
          }
        return null;
      }

    private static String getLoaderIdentifier( ClassLoader loader )
      {
    	if(loader != null)
    	{
    		// Appending the hash code tells apart loaders whose toString texts are equal; a null
    		// loader maps to the fixed text nullLoader.
    		return loader.toString() + ";" + loader.hashCode();
    	}
    	else
    	{
    		return "nullLoader";
    	}
    		
      }
    
    /**
     * gets a class from the cache 
     * @param name - name of the class
     * @param interfaceOnly - is the class an interface
     * @return the class that matches the name and loader 
     */
    public static Class findClass(String name, boolean interfaceOnly)
    {
    	// Uses the loader recorded by setInstrumentedClass; before any set or after
    	// unsetInstrumentedClass it is null, so the lookup uses the nullLoader key.
    	ClassLoader loader = (ClassLoader)threadTransformClassloader.get();
        return findClass( name, loader, interfaceOnly );
    }
    
    /**
     * gets a class from the cache 
     * @param name - name of the class
     * @param loader - loader of the class
     * @param interfaceOnly - is the class an interface
     * @return the class that matches the name and loader 
     */
    public static Class findClass( String name, ClassLoader loader, boolean interfaceOnly )
      {
    	String loaderIdentifier;
        // The lookup order is cache, then the recorded class, then the delegate; a Boolean.FALSE
        // in the cache marks an earlier delegate miss.
        IAgedMap map = getCache();
        Object result = null;
        loaderIdentifier = getLoaderIdentifier(loader);
        
        if(map != null)
        {
        	result = map.getAged(loaderIdentifier + name);
        }
        if( result == null )
          {
            // Thread-local hits are cached too, so a later lookup for the same loader and name
            // stops at the cache.
            result = getClassFromThreadLocal( name, interfaceOnly );
            if(result == null)
            {
	            Object handle = kInstrumentationHandle.get();
	            // The delegate is asked only when one was set on this thread; without one, a miss
	            // returns null and nothing is cached.
	            if( handle != null && (handle instanceof IClassRedefinitionDelegate) )
	              {
		            IClassRedefinitionDelegate delegate = (IClassRedefinitionDelegate)handle;
		            result = delegate.getInstrumentableClass(name, loader);
		            if( result != null)
		            {
		            	if(map != null)
		            	{
		            		map.addAged( loaderIdentifier + name, result);
		            	}
		            }
		            else
		            {
		            	// remember the miss so the delegate is not asked again
		            	if(map != null)
		            	{
		            		map.addAged( loaderIdentifier + name, Boolean.FALSE);
		            	}
		            }		            	
	              }
            }
            else if(map != null)
            {
            	map.addAged( loaderIdentifier + name, result);
            }
          }
        else if( result instanceof Boolean )
          {
            // A cached miss still retries the class recorded now, which may differ from the one
            // recorded when the miss was stored; the delegate is not asked again.
            result = getClassFromThreadLocal(name, interfaceOnly);
            if( result == null )
              {
                return null;
              }
            // The map is non-null here because the Boolean came from it, and the hit replaces the
            // miss marker.
            map.addAged( loaderIdentifier + name, result );
          }
            
        return (Class)result;
      }

    private static Class getClassFromThreadLocal(String name, boolean interfaceOnly)
      {
        // Depending on interfaceOnly, only the direct superclass or the directly implemented
        // interfaces of the recorded class are checked, compared in Class.getName form.
        Object localClass = threadTransformClass.get();
        if( localClass == null )
          {
            return null;
          }
        else if( interfaceOnly == false )
          {
            Class superClass = ((Class)localClass).getSuperclass();
            if(superClass != null && superClass.getName().equals( name ))
            {
                return superClass;
            }
          }
        else
        {
            Class interfaces[] = ((Class)localClass).getInterfaces();
            int len = name.length();
            for( int i = 0; i < interfaces.length; i++ )
            {
            	String intf = interfaces[i].getName();
            	// The length test rejects most names cheaply before equals runs.
            	if(intf != null && intf.length() == len && intf.equals(name))
            	{
            		return interfaces[i];
            	}
            }
        }
        return null;
      }

    public static IOldDeepInheritanceHelper getDeepInheritanceHelper()
      {
        Object helper = kDeepInheritanceHelper.get();
        if( helper == null )
          {

            // The helper is looked up once per thread and then kept; if the lookup chain throws
            // any Throwable or yields null, nothing usable is stored, callers get null and skip
            // the cache, and the next call tries again.
            try
              {
                Object found = AgentShim.getAgent()
                    .IAgent_getTransformerAdministrator()
                    .getDynamicInstrumentationTransformer()
                    .getDynamicInstrumentationService()
                    .getDeepInheritanceHelper();
                helper = found;
                kDeepInheritanceHelper.set( helper );
              }
            catch( Throwable e )
              {
              }
          }

        if( helper != null )
          {
            return (IOldDeepInheritanceHelper)helper;
          }
        return null;
      }
  }
