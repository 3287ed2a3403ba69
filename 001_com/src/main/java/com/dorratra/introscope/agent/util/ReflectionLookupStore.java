/*
 * Resolves classes, methods and fields by reflection and keeps each result in one of three shared
 * static maps, keyed by class loader, class name and member signature, so a repeated lookup skips
 * the reflective search. Each map is fetched lazily from the agent's concurrent map factory on
 * first use. When no agent is available the getter returns null, and lookups still work but cache
 * nothing. Entries are held through weak references, so a collected class or member reads as a
 * miss and is looked up again. Failures are wrapped in ReflectionLookupException, and failed
 * method lookups first send the class's public methods to the feedback channel.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ReflectionLookupStore
{
	/**
	 * Shared zero-length array used as the parameter list for no-argument lookups, so
	 * resolveParameterStrings gets a non-null array and returns an empty Class array.
	 */
	private static final String[] EMPTY_STRING = new String[0];
	
	/**
	 * Null until the matching getter first succeeds. Values are weak references, so a hit must
	 * still check get() for null before use.
	 */
	private static Map<String, WeakReference<Method>> methodReflectionCache;
    private static Map<String, WeakReference<Class>> classReflectionCache;
    private static Map<String, WeakReference<Field>> fieldReflectionCache;

    /**
     * Creates the method cache on first use under the name "GenericMethodCache". When the agent is
     * not available it returns null and stores nothing, so a later call tries again.
     */
    private static Map<String, WeakReference<Method>> getMethodReflectionCache()
    {
        if( null == methodReflectionCache )
        {
            try
            {
                methodReflectionCache = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedMap("GenericMethodCache");
            }
            catch (AgentNotAvailableException e1)
            {
                return null;
            }
        }
        return methodReflectionCache;
    }

    /**
     * Same lazy pattern as the method cache, under "GenericClassCache"; returns null while the
     * agent is unavailable.
     */
    private static Map<String, WeakReference<Class>> getClassReflectionCache()
    {
        if (null == classReflectionCache)
        {
            try
            {
                classReflectionCache = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedMap("GenericClassCache");
            }
            catch (AgentNotAvailableException e1)
            {
                return null;
            }
        }
        return classReflectionCache;
    }

    /**
     * Same lazy pattern, under "GenericFieldCache"; returns null while the agent is unavailable.
     */
    private static Map<String, WeakReference<Field>> getFieldReflectionCache()
    {
        if( null == fieldReflectionCache)
        {
            try
            {
                fieldReflectionCache = AgentShim.getAgent().IAgent_getConcurrentMapFactory().getConcurrentCappedMap("GenericFieldCache");			
            }
            catch( AgentNotAvailableException e)
            {
                return null;
            }
            
        }
        return fieldReflectionCache;
    }
	
	/**
	 * Builds the member part of a method cache key from the method name and parameter type names.
	 */
	private static String getMethodKeyName(String methodName, Object[] parameterTypes)
	{
		// Example: methodName "put" with {String.class, "java.lang.String"} gives
		// "put(java.lang.String;java.lang.String;)". A null array gives "put()", the same as an
		// empty one. Class objects and their fully qualified names produce the same text, so the
		// String-based and Class-based overloads share cache entries.
		StringBuilder name = new StringBuilder(methodName).append('(');
		if (parameterTypes != null)
		{
			for (Object parameterType : parameterTypes)
			{
				name.append(parameterType instanceof Class ? ((Class) parameterType).getName() : String.valueOf(parameterType)).append(';');
			}
		}
		return name.append(')').toString();
	}

	public static Method lookupMethod(Object instance, String name, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws ReflectionLookupException
	{
		
		// Passes EMPTY_STRING, so only a method with no parameters can match.
		return lookupMethod(instance, name, EMPTY_STRING, publicModifier, feedback);
	}

	public static Method lookupMethod(Object instance, String name, String[] strings, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws ReflectionLookupException
	{
		// instance must be non-null, and the lookup runs against its runtime class rather than any
		// declared type.
		return lookupMethodOnClass(instance.getClass(), name, strings, publicModifier, feedback);
	}
	
	/**
	 * Parameter type names are resolved only on a cache miss, through lookupClass with the target
	 * class's own loader. publicModifier picks getMethod, which finds public methods including
	 * inherited ones, or getDeclaredMethod, which finds any access level but only on this class.
	 * The key leaves out publicModifier, so both kinds of result share one entry.
	 */
	public static Method lookupMethodOnClass(Class className, String methodName, String[] strings, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws ReflectionLookupException
	{
		// Declared outside the try so the catch block can list the resolved types; it stays null
		// if resolution itself failed.
		Class[] arguments = null;
		try 
		{
	        // getClassLoader returns null for bootstrap classes, and getCacheKey then leaves out
	        // the loader prefix.
	        String key = getCacheKey(className.getClassLoader(), className.getName(), getMethodKeyName(methodName, strings));
	        Map<String, WeakReference<Method>> cache = getMethodReflectionCache();
	        // A null cache means the agent is unavailable, and this is treated as a miss.
	        WeakReference<Method> weakRefMethod = (cache == null ? null : cache.get(key));
	        Method method = (weakRefMethod == null ? null : weakRefMethod.get());
	        if( null == method )
	        {
	            // A null strings array fails here with a NullPointerException, which the catch
	            // turns into ReflectionLookupException.
	            arguments = resolveParameterStrings(strings, className.getClassLoader());
	            if (publicModifier)
	            {
	                method = className.getMethod(methodName, arguments);
	                StringBuilder argumentsBuffer = new StringBuilder();
	                if (arguments != null) 
	                {
	                    for (Class argumentClass : arguments) 
	                    {
	                        argumentsBuffer.append(argumentClass.getName());
	                        argumentsBuffer.append(";");
	                    }
	                }							
	                
	            } 
	            else 
	            {
	                method = className.getDeclaredMethod(methodName, arguments);
	                StringBuilder argumentsBuffer = new StringBuilder();
	                if (arguments != null) 
	                {
	                    for (Class argumentClass : arguments) 
	                    {
	                        argumentsBuffer.append(argumentClass.getName());
	                        argumentsBuffer.append(";");
	                    }
	                }						
	            }
	            // Made accessible before caching, so every cached Method can be invoked without
	            // further access checks.
	            method.setAccessible(true);
	            if (cache != null) cache.put(key, new WeakReference<Method>( method ) );
	        }
			return method;
		} 
		catch (Exception e) 
		{
			// Any failure lands here, including an unresolvable parameter class name or a security
			// error.
			StringBuilder argumentsBuffer = new StringBuilder();
			if (arguments != null) 
			{
				for (Class argumentClass : arguments) 
				{
					argumentsBuffer.append(argumentClass.getName());
					argumentsBuffer.append(";");
				}
			}
			
			StringBuilder methodsBuffer = new StringBuilder();
			// getMethods lists only public members, inherited ones included, so non-public
			// declared methods are absent from this dump.
			Method[] methods = className.getMethods();
			for (Method method : methods) 
			{
				methodsBuffer.append(method.toString());
				methodsBuffer.append(";");
			}
			// Reported at debug level, while the Class-array overload reports at error level.
			// feedback must be non-null.
			feedback.debug("Available methods on class " + className.getName() + ": " + methodsBuffer.toString());
			throw new ReflectionLookupException("Error looking up method " + methodName + " on " + className + " with parameters " + argumentsBuffer.toString(), e);
		}
	}
	
	/**
	 * Uses the same cache and key format as the String-named overload, so a method found here is a
	 * hit there for matching fully qualified names.
	 */
	public static Method lookupMethodOnClass(Class className, String methodName, Class[] arguments, boolean publicModifier,
			IModuleFeedbackChannel feedback, boolean useCaching) throws ReflectionLookupException {
		try {
	        String key = getCacheKey(className.getClassLoader(), className.getName(), getMethodKeyName(methodName, arguments));
	        Map<String, WeakReference<Method>> cache = getMethodReflectionCache();
	        WeakReference<Method> weakRefMethod = (cache == null ? null : cache.get(key));
	        Method method = (weakRefMethod == null ? null : weakRefMethod.get());
	        if (null == method) {
				if (publicModifier) {
					method = className.getMethod(methodName, arguments);
				} else {
					method = className.getDeclaredMethod(methodName, arguments);
				}
	            method.setAccessible(true);
	            if (cache != null) cache.put(key, new WeakReference<Method>( method ));
			}
			return method;
		} catch (Exception e) {
			StringBuffer argumentsBuffer = new StringBuffer();
			if (arguments != null) {
				for (Class argumentClass : arguments) {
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
			throw new ReflectionLookupException("Error looking up method " + methodName + " on " + className + " with parameters " + argumentsBuffer.toString(),
					e);
		}
	}

	public static Method lookupMethod(Object instance, String methodName, Class[] parameterTypes, boolean publicModifier,
			IModuleFeedbackChannel feedback, boolean useCaching) throws ReflectionLookupException {
		return lookupMethodOnClass(instance.getClass(), methodName, parameterTypes, publicModifier,
				feedback, useCaching);
	}

	/**
	 * Resolves each name in order through lookupClass without initialization, so result[i] matches
	 * strings[i]. Names must be ones Class.forName accepts, such as "java.lang.String" or "[I".
	 * Primitive keywords such as "int" are not accepted.
	 */
	public static Class[] resolveParameterStrings(String[] strings,
			ClassLoader classloader) throws ReflectionLookupException 
	{
		Class[] classNames = new Class[strings.length];
		for (int i=0; i<strings.length; i++) 
		{
			String className = strings[i];
			classNames[i] = lookupClass( className, classloader);
		}
		return classNames;
	}

	/**
	 * Loads without running static initializers. The key includes the loader, so the same name
	 * under two loaders gives two entries. A null loader means the bootstrap loader for
	 * Class.forName.
	 */
	public static Class lookupClass(String className, ClassLoader classloader) throws ReflectionLookupException
	{
		try 
		{	        
	        String key = getCacheKey(classloader, className);
	        Map<String, WeakReference<Class>> cache = getClassReflectionCache();
	        WeakReference<Class> weakRefClass = (cache == null ? null : cache.get(key));
	        Class lookupClass = (weakRefClass == null ? null : weakRefClass.get());
	        if( null == lookupClass )
	        {
				// note that we do not initialize the class
				lookupClass = Class.forName(className, false, classloader);
	            if (cache != null) cache.put(key, new WeakReference<Class>( lookupClass ) );
	        }
			return lookupClass;
		} 
		catch (Exception e) 
		{
			throw new ReflectionLookupException("Error looking up class " + className, e );
		}
	}	

	static String getCacheKey(ClassLoader classloader, String className) 
	{
        return getCacheKey(classloader, className, null);
    }

    static String getCacheKey(ClassLoader classloader, String className, String methodOrFieldName) 
    {
        StringBuilder key = new StringBuilder();
        if( null != classloader )
        {
            // The loader is identified by its class name and its hashCode in hex. A loader of
            // class a.B with hash 0x1f gives "a.B#1f#com.x.Foo#bar()".
            key.append(classloader.getClass().getName()).append("#").append(Integer.toHexString(classloader.hashCode())).append("#");
        }
        key.append(className);
        // A null or empty member name leaves only loader and class, which is the format the class
        // cache uses.
        if( null != methodOrFieldName && !methodOrFieldName.isEmpty())
        {
            key.append("#").append(methodOrFieldName);
        }
        return key.toString();
    }

	/**
	 * Shares the class cache with the two-argument lookupClass. On a hit the cached Class is
	 * returned as it is, so initialize only takes effect when this call does the loading.
	 */
	public static Class<?> lookupClass(String className, ClassLoader classLoader, boolean initialize) throws ReflectionLookupException {
		try {	        
	        String key = getCacheKey(classLoader, className);
	        Map<String, WeakReference<Class>> cache = getClassReflectionCache();
	        WeakReference<Class> weakRefClass = (cache == null ? null : cache.get(key));
	        Class lookupClass = (weakRefClass == null ? null : weakRefClass.get());
	        if( null == lookupClass )
	        {
	        	lookupClass = Class.forName(className, initialize, classLoader);
	            if (cache != null) cache.put(key, new WeakReference<Class>( lookupClass ) );
	        }
			return lookupClass;
		} catch (Exception e) {
			throw new ReflectionLookupException("Error looking up class " + className, e );
		}
	}

	/**
	 * Resolves the class through the cache, then delegates. Every exception, including
	 * NoSuchFieldException, is wrapped with the field and class names.
	 */
	public static Field lookupField(ClassLoader classLoader, String className, String fieldName, boolean publicModifier)
			throws ReflectionLookupException {
		try {
			Class searchClass = lookupClass(className, classLoader);
			return lookupField(searchClass, fieldName, publicModifier);
		} catch (Exception e) {
			throw new ReflectionLookupException("Error looking up field " + fieldName + " on class " + className,
					e);
		}
	}

	/**
	 * Throws raw reflection exceptions instead of wrapping them. getField finds public fields
	 * including inherited ones, and getDeclaredField finds fields of any access on this class
	 * only. The key uses only the field name, so both modes share one entry.
	 */
	static Field lookupField(Class classInstance, String fieldName, boolean publicModifier)
			throws ReflectionLookupException, NoSuchFieldException, SecurityException {
		String key = getCacheKey(classInstance.getClassLoader(), classInstance.getName(), fieldName);
        Map<String, WeakReference<Field>> cache = getFieldReflectionCache();
        WeakReference<Field> weakRefField = (cache == null ? null : cache.get(key));
        Field lookupField = (weakRefField == null ? null : weakRefField.get());
        if( null == lookupField )
        {        
			if( publicModifier )
			{
				lookupField = classInstance.getField(fieldName);
			}
			else
			{
				lookupField = classInstance.getDeclaredField(fieldName);
			}
			lookupField.setAccessible(true);
			if (cache != null) cache.put(key, new WeakReference<Field>( lookupField ) );
        }
		return lookupField;
	}
}
