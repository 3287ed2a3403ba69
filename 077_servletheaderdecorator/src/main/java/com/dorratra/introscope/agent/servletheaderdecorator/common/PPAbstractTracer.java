/*
 * Static reflection helpers that let tracers call methods on objects by a cached method index
 * instead of by compile-time type. Each invoke helper resolves a Method through the shared
 * m_methodCache using the index and argument classes, invokes it on the target, and on any failure
 * reports through AgentShim.handleError and returns null, Boolean.FALSE or nothing rather than
 * throwing. getParameter reads probe arguments from InvocationData with bounds checks.
 * getMethodSignature and getMethodSignatureForClass turn an index into a Method by name,
 * optionally searching a configured override class. m_methodCache is static state that
 * PrivateMethodCache replaces, and it must be set before any helper runs.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Subclasses supply only getTracerName; every helper below is static and reads no instance state.
 */
public abstract class PPAbstractTracer extends
	ASingleInstanceTracerFactory
{
	/**
	 * Shared zero-length array, so no-argument lookups need no new array per call.
	 */
	public static final Class kEmptyClassArray[] = new Class[0];

	/**
	 * Shared zero-length argument array, paired with kEmptyClassArray for no-argument invocations.
	 */
	public static final Object kEmptyObjectArray[] = new Object[0];

	protected static final String kstClassName_HttpServletRequest = "javax.servlet.http.HttpServletRequest";
	protected static final String kstClassName_HttpServletResponse = "javax.servlet.http.HttpServletResponse";
	protected static final String kstClassName_HttpServletResponseWrapper = "javax.servlet.http.HttpServletResponseWrapper";

	public static final String kstTracerName = "PPAbstractTracer";

	public static final char kchMetricComponentSeparator = '|';

	/**
	 * Starts null and is replaced wholesale by PrivateMethodCache, never mutated here; every
	 * helper dereferences it, so a PrivateMethodCache must have been initialized first.
	 */
	protected static AbstractMethodCache		m_methodCache = null;

	public PPAbstractTracer(
		IAgent theAgent,
		AttributeListing theAttributes,
		ProbeIdentification theProbeIdentification,
		Object theWorkingData)
		throws AgentNotAvailableException
	{
		super(theAgent, theAttributes, theProbeIdentification, theWorkingData);
	}

	/**
	 * Get the name of the tracer.
	 */
	public abstract String getTracerName();

	/**
	 * Resolves a method by global index on the object's class, passing this class's name as the
	 * caller label for the cache's own reporting.
	 */
	protected static Method getMethodCached(
		Object object,
		int iMethodIndex,
		InvocationData invocationData,
		Class[] fArgumentClassArray)
	{
		return m_methodCache.getMethod(object, iMethodIndex,
			invocationData, fArgumentClassArray, "PPAbstractTracer");
	}

	/**
	 * Same lookup keyed by a Class, for callers that have a type but no instance.
	 */
	protected static Method getMethodCachedForClass(
		Class classObj,
		int iMethodIndex,
		InvocationData invocationData,
		Class[] fArgumentClassArray)
	{
		return m_methodCache.getMethodForClass(classObj, iMethodIndex,
			invocationData, fArgumentClassArray, "PPAbstractTracer");
	}

	/**
	 * Asks the cache whether the indexed method with these parameter types exists on the object,
	 * so callers can check before invoking.
	 */
	public static boolean isMethodPresent(Object object, int iMethodIndex,
	        Class[] aParameterClassArray)
	{
		return m_methodCache.isMethodPresent(object, iMethodIndex,
		        aParameterClassArray, "PPAbstractTracer");
	}
	
	/**
	 * Returns null in three cases: no parameters captured, index out of range, or a null argument.
	 * Only the first two are logged as errors.
	 */
	public static final Object getParameter(
		InvocationData invocationData,
		int iIndex)
	{
		if( !invocationData.hasInvocationParametersAvailable() )
		{
			AgentShim.handleError("Error: PPAbstractTracer: no parameters available.  Have you used the right tracer?", null);
			return null;
		}
		// Example: with 2 captured parameters, index 2 gives 2 <= 2 and is rejected, while 0 and 1
		// pass through.
		if( invocationData.getInvocationParameterCount() <= iIndex )
		{
			AgentShim.handleError("Error: PPAbstractTracer: there aren't that many parameters", null);
			return null;
		}

		Object oParamValue = 	invocationData.getInvocationParameterAsObject(iIndex);

		// A null argument is a legal value at the probe point, so it is only logged at debug
		// level.
		if( null == oParamValue )
		{
			AgentShim.handleDebug("PPAbstractTracer: param " + iIndex + " is null", null);
			return null;
		}

		return oParamValue;
	}

	/**
	 * Invokes the indexed no-argument method and returns its result. A null return is
	 * indistinguishable from a null target, a missing method or a failed call.
	 */
	public static Object getObjectResult(
		Object objThis,
		InvocationData invocationData,
		int iMethodIndex)
	{
		if (objThis == null)
			return null;

		Method method =	getMethodCached(objThis, iMethodIndex, invocationData,
				kEmptyClassArray);

		if (method == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer no "
					+ m_methodCache.getMethodName(iMethodIndex)
					+ " method found", null);
			return null;
		}
		else
		{
			try
			{
				// The empty argument array matches the empty parameter list used for the lookup.
				Object objResult = method.invoke(objThis, kEmptyObjectArray);
				
				return objResult;
			}
			catch (InvocationTargetException ite)
			{
				// Falls back to "Unknown" when there is no invocation data; otherwise names the
				// probe's class and method so the error can be traced to its probe point.
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				// Logs the exception the invoked method itself threw, not the reflection wrapper.
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe,
						ite.getTargetException());
			}
			catch (Exception e)
			{
				// Covers reflection failures such as IllegalAccessException, or
				// IllegalArgumentException when the argument does not fit the parameter type.
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}

		return null;
	}

	/**
	 * The lookup uses class1, not obj1's runtime class, so obj1 may be null or a subtype of the
	 * declared parameter type.
	 */
	protected static final void invoke1ArgReturnsVoid(
		Object objThis,
		InvocationData invocationData,
		int iMethodIndex,
		Object obj1,
		Class class1)
	{
		if (objThis == null)
			return;

		Class [] aClassArray = { class1 };
		Method method =	getMethodCached(objThis, iMethodIndex, invocationData, aClassArray);

		if (method == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer no "
					+ m_methodCache.getMethodName(iMethodIndex)
					+ " method found", null);
			return;
		}
		else
		{
			try
			{
				Object[] args = new Object[1];
				args[0] = obj1;
				
				method.invoke(objThis, args);
			}
			catch (InvocationTargetException ite)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe,
						ite.getTargetException());
			}
			catch (Exception e)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}
	}

	/**
	 * One-argument form that returns the result; null covers a null target, a missing method, a
	 * failed call and a genuine null result alike.
	 */
	public static final Object invoke1ArgReturnsObject(Object objThis,
			InvocationData invocationData, int iMethodIndex, Object obj1,
			Class class1)
	{
		if (objThis == null)
			return null;

		Class [] aClassArray = {class1};
		Method method =	getMethodCached(objThis, iMethodIndex, invocationData, aClassArray);

		if (method == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer no "
					+ m_methodCache.getMethodName(iMethodIndex)
					+ " method found", null);
			return null;
		}
		else
		{
			try
			{
				Object[] args = new Object[1];
				args[0] = obj1;
				
				Object objResult = method.invoke(objThis, args);
				
				return objResult;
			}
			catch (InvocationTargetException ite)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe,
						ite.getTargetException());
			}
			catch (Exception e)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}

		return null;
	}

	/**
	 * aClassArray selects the overload and args supplies the values. Their lengths must match the
	 * method's parameter count, or invoke throws IllegalArgumentException, which the generic
	 * handler logs.
	 */
	public static final void invokeReturnsVoid(
		Object objThis,
		InvocationData invocationData,
		int iMethodIndex,
		Object [] args,
		Class [] aClassArray )
	{
		if (objThis == null)
			return;

		Method method =	getMethodCached(objThis, iMethodIndex, invocationData, aClassArray);

		if (method == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer no "
					+ m_methodCache.getMethodName(iMethodIndex)
					+ " method found", null);
			return;
		}
		else
		{
			try
			{
				method.invoke( objThis, args );
			}
			catch (InvocationTargetException ite)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				Throwable reportMe = ite.getTargetException();
				// when an exception is thrown in an Initializer, it throws an ExceptionInInitializerError 
				// and makes the original exception the 'cause'
				if( reportMe instanceof ExceptionInInitializerError )
				{
					// getException can return null for an error built without a wrapped exception,
					// in which case handleError receives null.
					ExceptionInInitializerError eiie = (ExceptionInInitializerError)reportMe;
					reportMe = eiie.getException();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe,
						reportMe);
			}
			catch (Exception e)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}
	}

	/**
	 * Boolean.FALSE is returned for a null target, a missing method and any failed call, so
	 * callers cannot tell those apart from a real false.
	 */
	public static final Boolean invokeReturnsBoolean(
		Object objThis,
		InvocationData invocationData,
		int iMethodIndex,
		Object [] args,
		Class [] aClassArray )
	{
		if (objThis == null)
			return Boolean.FALSE;

		Method method =	getMethodCached(objThis, iMethodIndex, invocationData, aClassArray);

		if (method == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer no "
					+ m_methodCache.getMethodName(iMethodIndex)
					+ " method found", null);
			return Boolean.FALSE;
		}
		else
		{
			try
			{
				Object	objResult =	method.invoke( objThis, args );
				
				Boolean	boolResult = Boolean.FALSE;
				try
				{
					// A non-Boolean result is logged and FALSE is kept. A null result casts
					// without error, so this method can return null rather than FALSE.
					boolResult = (Boolean)objResult;
				}
				catch( ClassCastException cce2 )
				{
					String sDescribeMe2 = "Unknown";
					if( null != invocationData )
					{
						ProbeIdentification pid2 = invocationData.getProbeInformation().getProbeIdentification();
						sDescribeMe2 = pid2.getProbeClassName() + " " + pid2.getProbeMethodName();
					}
					AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex)
						+ ": invalid return value (expected boolean):" + sDescribeMe2, cce2);
				}
				
				return( boolResult );
			}
			catch (InvocationTargetException ite)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				Throwable reportMe = ite.getTargetException();
				// when an exception is thrown in an Initializer, it throws an ExceptionInInitializerError 
				// and makes the original exception the 'cause'
				if( reportMe instanceof ExceptionInInitializerError )
				{
					ExceptionInInitializerError eiie = (ExceptionInInitializerError)reportMe;
					reportMe = eiie.getException();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe,
						reportMe);
			}
			catch (Exception e)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}
		
		return Boolean.FALSE;
	}

	/**
	 * General form with any argument list and an Object result; every failure path returns null.
	 */
	public static final Object invokeReturnsObject(
		Object objThis,
		InvocationData invocationData,
		int iMethodIndex,
		Object [] args,
		Class [] aClassArray )
	{
		if (objThis == null)
			return null;

		Method method =	getMethodCached(objThis, iMethodIndex, invocationData, aClassArray);

		if (method == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer no "
					+ m_methodCache.getMethodName(iMethodIndex)
					+ " method found", null);
			return null;
		}
		else
		{
			try
			{
				Object	objResult =	method.invoke( objThis, args );
				
				return( objResult );
			}
			catch (InvocationTargetException ite)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				Throwable reportMe = ite.getTargetException();
				// when an exception is thrown in an Initializer, it throws an ExceptionInInitializerError 
				// and makes the original exception the 'cause'
				if( reportMe instanceof ExceptionInInitializerError )
				{
					ExceptionInInitializerError eiie = (ExceptionInInitializerError)reportMe;
					reportMe = eiie.getException();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe,
						reportMe);
			}
			catch (Exception e)
			{
				String sDescribeMe = "Unknown";
				if( null != invocationData )
				{
					ProbeIdentification pid = invocationData.getProbeInformation().getProbeIdentification();
					sDescribeMe = pid.getProbeClassName() + " " + pid.getProbeMethodName();
				}
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while accessing "
						+ m_methodCache.getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}
		
		return null;

	}

	/**
	 * Chooses the class to search: the configured override class for this index when one is set,
	 * else the object's runtime class. Example: with no override, a call on a response object
	 * searches its own concrete class.
	 */
	static final Method getMethodSignature(Object object, int iMethodIndex,
			InvocationData invocationData, Class[] fArgumentClassArray,
			boolean fThrowException)
	{
		if (object == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer: object is null", null);
			return null;
		}

		// A null and a zero-length override name both mean no override.
		if (m_methodCache.getOverrideClassName(
				iMethodIndex) != null && m_methodCache.getOverrideClassName(iMethodIndex).length() > 0)
		{
			// Look the method up on the configured override class, loaded
			// through the target object's class loader.
			ClassLoader classLoader = object.getClass().getClassLoader();

			Class overriddenClass = null;
			
			try
			{
				// initialize=true runs the override class's static initializers. A null class
				// loader, as for bootstrap classes, makes Class.forName use the bootstrap loader.
				overriddenClass = Class.forName(m_methodCache.getOverrideClassName(iMethodIndex), true, classLoader);
			}
			catch (ClassNotFoundException e1)
			{
				// A missing override class yields null; the object's own class is not tried as a
				// fallback.
				AgentShim.handleError("BRT: PPAbstractTracer: getMethodSignature: Unable find "
								+ m_methodCache.getOverrideClassName(iMethodIndex),
						e1);

				return null;
			}

			return getMethodSignatureForClass(overriddenClass, iMethodIndex,
					invocationData, fArgumentClassArray, fThrowException);
		}
		else
		{
			return getMethodSignatureForClass(object.getClass(),
					iMethodIndex, invocationData, fArgumentClassArray,
					fThrowException);
		 }
	}

	/**
	 * Class.getMethod finds only public methods, including inherited ones, with exactly these
	 * parameter types. When fThrowException is true, lookup failures are not logged. In both cases
	 * failure returns null and no exception escapes.
	 */
	static final Method getMethodSignatureForClass(Class classObj,
			int iMethodIndex, InvocationData invocationData,
			Class[] fArgumentClassArray, boolean fThrowException)
	{
		if (classObj == null)
		{
			AgentShim.handleError("Error: PPAbstractTracer: classObj is null", null);
			return null;
		}

		Method method = null;
		// The name comes from the cache's table at the global index, so the index must lie within
		// that table.
		String sMethodName = m_methodCache.getMethodName(iMethodIndex);

		try
		{
			method = classObj.getMethod(sMethodName,
					fArgumentClassArray);
		}
		catch (Exception e)
		{
			String sDescribeMe = "Unknown";
			if (null != invocationData)
			{
				ProbeIdentification pid = invocationData.getProbeInformation()
						.getProbeIdentification();
				sDescribeMe = pid.getProbeClassName() + " "
						+ pid.getProbeMethodName();
			}

			// The probe description is built even when the message is then suppressed.
			if (!fThrowException)
			{
				AgentShim.handleError("Error: PPAbstractTracer a problem occurred while getting signature of method: "
						+ sMethodName + " at probe point: "
						+ sDescribeMe, e);
			}
			return null;
		}

		if (method == null)
		{
			if (!fThrowException)
			{
				AgentShim.handleError("Error: PPAbstractTracer no "
					+ sMethodName + " method found", null);
			}
			return null;
		}
		else
		{
			return method;
		}
	}
}
