/*
 * Static helpers that invoke methods and read or write fields by reflection, most of them routing
 * lookups through ReflectionLookupStore so resolved members come back cached and accessible.
 * Writes to final fields first try to clear the FINAL bit on the Field object through its internal
 * "modifiers" field and then use Field.set. If that step fails, the value is written directly into
 * memory through sun.misc.Unsafe at the field's offset. The final-field getters make the same
 * modifier change but do not check its result.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sun.misc.Unsafe;

public class ReflectionUtils
{
	//This class shouldn't be instantiable
	private ReflectionUtils()
	{ }
	
	/**
	 * Calls getMethod directly and skips the cache, so only public methods, inherited ones
	 * included, are found, and parameterTypes must match exactly.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
	throws
		NoSuchMethodException,SecurityException,IllegalArgumentException,IllegalAccessException,InvocationTargetException
	{
		Class clazz = object.getClass();
		
		Method method = clazz.getMethod(methodName, parameterTypes);
		
		method.setAccessible(true);
		
		return method.invoke(object, args);
	}
	
	/**
	 * getDeclaredField searches only clazz, so clazz must be the declaring class and not a
	 * subclass. Pass null for obj when the field is static.
	 */
	public static Object getFieldValueOfObject(Class clazz, Object obj, String fieldName)
	throws
		SecurityException,NoSuchFieldException,IllegalArgumentException,IllegalAccessException
	{
		
		Field privateField = clazz.getDeclaredField(fieldName);

		privateField.setAccessible(true);

		return privateField.get(obj);

	}
	
	/**
	 * formatToBeResourceSafe replaces these characters with '_', so "host:8080" becomes
	 * "host_8080".
	 */
	public static final char kIllegalResourceChars[] = {':'};

	public static Object invokeMethodOnObject(
			Object object, String methodName, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws IllegalAccessException,IllegalArgumentException,InvocationTargetException, ReflectionLookupException
	{
		
		Method method = ReflectionLookupStore.lookupMethod(object, methodName,publicModifier, feedback);
		// Invoked with no arguments, matching the no-parameter lookup above.
		return method.invoke(object);
	}
	
	public static Object invokeMethodOnObject(
			Object object, String methodName, String[] strings, Object[] args, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws IllegalAccessException,IllegalArgumentException,InvocationTargetException, ReflectionLookupException
	{
		
		// strings name the parameter types, and args supply values in the same order.
		Method method = ReflectionLookupStore.lookupMethod(object, methodName, strings, publicModifier, feedback);
		return method.invoke(object, args);
	}
	
	public static Object invokeMethodOnObject(Class classToInvoke,
			Object object, String methodName, String[] strings, Object[] args, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws IllegalAccessException,IllegalArgumentException,InvocationTargetException, ReflectionLookupException
	{
		
		// Looks up on classToInvoke rather than the object's runtime class, which reaches a
		// superclass's non-public method when publicModifier is false.
		Method method = ReflectionLookupStore.lookupMethodOnClass(classToInvoke, methodName, strings, publicModifier, feedback);
		return method.invoke(object, args);
	}
	
	public static Object invokeMethodOnClass(ClassLoader classLoader, String className,
			String methodName, String[] strings, Object[] objects, boolean publicModifier, IModuleFeedbackChannel feedback)
	throws ReflectionLookupException, IllegalAccessException,IllegalArgumentException,InvocationTargetException
	{
		Class loadedClass = ReflectionLookupStore.lookupClass(className, classLoader);
		Method method = ReflectionLookupStore.lookupMethodOnClass(loadedClass, methodName, strings, publicModifier, feedback);
		// Invoked with a null target, so the resolved method must be static.
		return method.invoke(null, objects);
	}
	
	public static String formatToBeResourceSafe(String value)
	{
		return StringUtils.replaceIllegalChars( value, kIllegalResourceChars, '_');
	}
	
	/**
	 * A missing method gives false because lookupMethod wraps lookup failures in
	 * ReflectionLookupException. On failure the debug dump of available methods is still sent to
	 * feedback.
	 */
	public static boolean checkMethodExists(Object object, String methodName, boolean publicModifier, IModuleFeedbackChannel feedback)
	{
		try
		{
			ReflectionLookupStore.lookupMethod(object, methodName, publicModifier, feedback);				
			return true;
		}
		catch( ReflectionLookupException e )
		{
			return false;
		}
	}

    public static Object getFieldValueFromClass(ClassLoader classLoader, Object callableObject, String className, String fieldName, boolean publicModifier)
	throws ReflectionLookupException, IllegalArgumentException, IllegalAccessException
    {
        Field field = ReflectionLookupStore.lookupField(classLoader, className, fieldName, publicModifier);
        if( null != field )
        {
            return field.get( callableObject );
        }
        return null;
    }

    public static Object getFieldValueFromClass(Object object, Class classInstance, String fieldName, boolean publicModifier)
	throws NoSuchFieldException, SecurityException, ReflectionLookupException, IllegalArgumentException, IllegalAccessException
    {
        Field field = ReflectionLookupStore.lookupField(classInstance, fieldName, publicModifier);
        if( null != field )
        {
            return field.get( object );
        }
        return null;
    }

	/**
	 * Clears FINAL only in this Field object's modifier bits, so a later Field.set on the same
	 * object accepts the write. Returns false when Field has no "modifiers" field or when access
	 * to it is refused.
	 */
	private static boolean hackFinalField(Field field)
	{
		field.setAccessible(true);
		try {
			Field modifiersField = Field.class.getDeclaredField("modifiers");
			modifiersField.setAccessible(true);
			modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
			return true;
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchFieldException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (IllegalAccessException e) {
			return false;
		} 
	}

	static void unsafeSetFinalStaticField(Field field, Object newValue) 
			throws NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException {
			
			// Fetches the Unsafe singleton from its private static field, then writes at the
			// static storage base plus the field's offset.
			Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Unsafe unsafe = (Unsafe) unsafeField.get(null);
		
			long offset = unsafe.staticFieldOffset(field);
			Object staticObject = unsafe.staticFieldBase(field);
		
			unsafe.getObject(staticObject, offset);
			unsafePut(unsafe, staticObject, offset, field.getType(), newValue);
		}
	
	static void unsafeSetFinalField(Object object, Field field, Object newValue) 
			throws NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException {
			
			Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Unsafe unsafe = (Unsafe) unsafeField.get(null);
		
			// An instance field is addressed by its offset within the given object.
			long offset = unsafe.objectFieldOffset(field);
		
			unsafePut(unsafe, object, offset, field.getType(), newValue);
		}

	/**
	 * Chooses the Unsafe put that matches the field type, and reference types get the value
	 * unchanged. Numeric fields accept any Number or a Character and narrow it, so Integer 300
	 * into a byte stores 44 and 'A' into an int stores 65. boolean and char fields need a Boolean
	 * or Character exactly, or the cast throws ClassCastException.
	 */
	private static void unsafePut(Unsafe unsafe, Object base, long offset, Class type, Object value)
	{
		if (!type.isPrimitive()) {
			unsafe.putObject(base, offset, value);
		} else if (type == boolean.class) {
			unsafe.putBoolean(base, offset, ((Boolean) value).booleanValue());
		} else if (type == char.class) {
			unsafe.putChar(base, offset, ((Character) value).charValue());
		} else {
			Number n = value instanceof Character
					? Integer.valueOf(((Character) value).charValue()) : (Number) value;
			if (type == byte.class) {
				unsafe.putByte(base, offset, n.byteValue());
			} else if (type == short.class) {
				unsafe.putShort(base, offset, n.shortValue());
			} else if (type == int.class) {
				unsafe.putInt(base, offset, n.intValue());
			} else if (type == long.class) {
				unsafe.putLong(base, offset, n.longValue());
			} else if (type == float.class) {
				unsafe.putFloat(base, offset, n.floatValue());
			} else {
				unsafe.putDouble(base, offset, n.doubleValue());
			}
		}
	}

	/**
	 * The modifier change's result is ignored, because setAccessible alone is enough for get.
	 */
	public static Object getFinalStaticField(Field field)
			throws IllegalArgumentException, IllegalAccessException {
		hackFinalField(field);
		return field.get(null);
	}

	public static void setFinalStaticField(Field field, Object value) 
			throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		// Falls back to the Unsafe write when the modifier bits could not be changed.
		if (hackFinalField(field)) {
			field.set(null, value);
		} else {
			unsafeSetFinalStaticField(field, value);
		}
	}

	public static Object getFinalField(Object object, Field field)
    		throws IllegalArgumentException, IllegalAccessException {
    	hackFinalField(field);
    	return field.get(object);
    }

	public static void setFinalField(Object object, Field field, Object value)
			throws IllegalArgumentException, IllegalAccessException, SecurityException,
			NoSuchFieldException {
		if (hackFinalField(field)) {
			field.set(object, value);
		} else {
			unsafeSetFinalField(object, field, value); 
		}
	}
}
