/*
 * Thin helpers that find a method or field by reflection and then invoke or read it. Most of them
 * go through ReflectionLookupStore, which caches each member and makes it accessible;
 * invokeMethodOnObject with explicit Class types and getFieldValueOfObject call the reflection API
 * directly and cache nothing.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils
{
	private ReflectionUtils()
	{
	}

	/**
	 * Searches the runtime class with getMethod, so only public methods, inherited ones included,
	 * are found.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] paramTypes, Object[] args) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		Class clazz = object.getClass();
		Method method = clazz.getMethod(methodName, paramTypes);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	/**
	 * Uses getDeclaredField on clazz itself, so a field inherited from a superclass needs that
	 * superclass passed; obj may be null for a static field.
	 */
	public static Object getFieldValueOfObject(Class clazz, Object obj, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		Field fld = clazz.getDeclaredField(fieldName);
		fld.setAccessible(true);
		return fld.get(obj);
	}

	/** Characters that formatToBeResourceSafe replaces with '_'. */
	public final static char[] kIllegalResourceChars = { ':' | 0 };

	public static Object invokeMethodOnObject(Object object, String methodName, boolean publicModifier, IModuleFeedbackChannel feedback) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, ReflectionLookupException
	{
		Method method = ReflectionLookupStore.lookupMethod(object, methodName, publicModifier, feedback);

		// Only the no-argument method is looked up, so it is invoked with no arguments.
		return method.invoke(object);
	}

	public static Object invokeMethodOnObject(Object object, String methodName, String[] strings, Object[] args, boolean publicModifier, IModuleFeedbackChannel feedback) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, ReflectionLookupException
	{
		Method method = ReflectionLookupStore.lookupMethod(object, methodName, strings, publicModifier, feedback);
		return method.invoke(object, args);
	}

	/**
	 * Looks up on classToInvoke rather than the object's runtime class, e.g. to reach a method
	 * declared on a superclass when publicModifier is false.
	 */
	public static Object invokeMethodOnObject(Class classToInvoke, Object object, String methodName, String[] strings, Object[] args, boolean publicModifier, IModuleFeedbackChannel feedback) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, ReflectionLookupException
	{
		Method method = ReflectionLookupStore.lookupMethodOnClass(classToInvoke, methodName, strings, publicModifier, feedback);
		return method.invoke(object, args);
	}

	public static Object invokeMethodOnClass(ClassLoader classLoader, String className, String methodName, String[] strings, Object[] objects, boolean publicModifier, IModuleFeedbackChannel feedback) throws ReflectionLookupException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
	{
		Class bxAttributes = ReflectionLookupStore.lookupClass(className, classLoader);

		Method method = ReflectionLookupStore.lookupMethodOnClass(bxAttributes, methodName, strings, publicModifier, feedback);

		// The null target means the method must be static; for an instance method Method.invoke
		// throws NullPointerException.
		return method.invoke(null, objects);
	}

	public static String formatToBeResourceSafe(final String inName)
	{
		return StringUtils.replaceIllegalChars(inName, kIllegalResourceChars, '_');
	}
	
	/**
	 * Only the no-argument form of the method is checked. A lookup failure yields false, but a
	 * null object throws NullPointerException, which is not caught here.
	 */
	public static boolean checkMethodExists(Object object, String methodName, boolean publicAccessModifier, IModuleFeedbackChannel feedback)
	{
		try 
		{
			ReflectionLookupStore.lookupMethod(object, methodName, publicAccessModifier, feedback);
		}
		catch ( ReflectionLookupException e )
		{
			return false;
		}
		return true;
	}
	
	/**
	 * callableObject may be null when the field is static; className is resolved with classLoader
	 * through the cached class lookup.
	 */
	public static Object getFieldValueFromClass( ClassLoader classLoader, Object callableObject, String className, String fieldName, boolean isPublic) throws ReflectionLookupException, IllegalArgumentException, IllegalAccessException 
	{
		Field field = ReflectionLookupStore.lookupField(classLoader, className, fieldName, isPublic);
		if ( field != null )
		{
			return field.get(callableObject);
		}
		else
		{
			return null;
		}
	}
	
	public static Object getFieldValueFromClass( Object object, Class classInstance, String fieldName, boolean isPublic) throws NoSuchFieldException, SecurityException, ReflectionLookupException, IllegalArgumentException, IllegalAccessException 
	{
		Field field = ReflectionLookupStore.lookupField(classInstance, fieldName, isPublic);
		if ( field != null )
		{
			return field.get(object);
		}
		else
		{
			return null;
		}
	}
	
}
