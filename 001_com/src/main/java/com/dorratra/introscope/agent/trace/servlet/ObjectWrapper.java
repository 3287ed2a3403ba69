package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A generic implementation to wrap objects implementing the Servlet interfaces.
 */
public abstract class ObjectWrapper {

	static final Class[] kEmptyClassArray = new Class[0];
	static final Object[] kEmptyObjectArray = new Object[0];

	private final Object fObject;
	private final Class fInterfaceClass;

	private ServletObjectFactory fInterfaceCache;  // TODO: make final!

	/**
	 * Shared by every caller, so it must not be modified.
	 */
	static final Class[] kOneStringParameterClassArray = new Class[] {String.class};

	/**
	 * @param anInterfaceCache Factory for the interface classes.
	 * @param anObject The object implementing the interface.
	 */
	protected ObjectWrapper(ServletObjectFactory anInterfaceCache, Object anObject) throws ClassNotFoundException {
		fObject = anObject;
		Assertion.wilyAssert(anInterfaceCache != null);
		Assertion.wilyAssert(anObject != null);
		fInterfaceCache = anInterfaceCache;
		// getInterfaceClassName runs during construction, before subclass fields are initialized,
		// so overrides must return a value that does not depend on them.
		fInterfaceClass = anInterfaceCache.getInterface(this.getInterfaceClassName());
	}

	protected ServletObjectFactory getInterfaceCache() {
		return fInterfaceCache;
	}

	public Class getInterfaceClass() {
		return fInterfaceClass;
	}

	public Object getObject() {
		return fObject;
	}

	public String toString() {
		return "[ObjectWrapper:" + fObject.toString() + "]";
	}

	/**
	 * Subclasses should override to provide the expected interface.
	 * @return A String containing the fully-qualified name of the JDK interface.
	 */
	public abstract String getInterfaceClassName();

	protected Object invokeEmptyArgumentMethodOnObject(String methodName)
		throws
			SecurityException,
			IllegalArgumentException,
			ClassNotFoundException,
			NoSuchMethodException,
			IllegalAccessException,
			InvocationTargetException {
		return invokeMethodOnObject(methodName, kEmptyClassArray, kEmptyObjectArray);
	}


	/**
	 * The method is looked up by interface name on every call. An exception thrown by the target
	 * yields null, the same result as a method that returns null. Lookup and access failures still
	 * propagate.
	 */
	protected Object invokeMethodOnObject(String methodName, Class[] parameterClasses, Object[] parameterObjects)
		throws
			ClassNotFoundException,
			SecurityException,
			NoSuchMethodException,
			IllegalArgumentException,
			IllegalAccessException,
			InvocationTargetException {

		Object result = null;
		try {
			Assertion.wilyAssert(methodName != null);
			Method theMethod = fInterfaceCache.getInterfaceMethod(this.getInterfaceClassName(), methodName, parameterClasses);
			result = theMethod.invoke(fObject, parameterObjects);
		} catch (InvocationTargetException exception) {
			// an exception thrown by the invoked method is ignored; null is returned
		}
		return result;
	}

	protected Object[] getObjectArray(Object obj) { // helper method
		Object[] result = new Object[1];
		result[0] = obj;
		return result;
	}


	protected Class[] getOneStringParameterClassArray() {
		return kOneStringParameterClassArray;
	}


}
