package com.dorratra.introscope.agent.brtm.trace.common;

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
 * PPAbstractTracer:
 * 
 * Base tracer factory providing static helpers that invoke methods, resolved and cached through a
 * SimpleMethodCache, on arbitrary objects.  Invocation errors are reported through AgentShim and
 * result in a default return value instead of an exception.
 */
public abstract class PPAbstractTracer extends ASingleInstanceTracerFactory
{	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Constants
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * kstTracerName
	 * 
	 * The tracerName "PPAbstractTracer".
	 */
	public static final String kstTracerName = "PPAbstractTracer";
	
	
	/**
	 * The static helpers below always put PPAbstractTracer.kstTracerName in their messages. They
	 * never use this value, because a static method cannot call it.
	 */
	public abstract String getTracerName();

	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Class Constants
	/////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * kstClassName_ResponseWrapperFactory
	 * 
	 * The class name for BRTM trace framework BrtmWrapperFactory probe 
	 */
	protected static final String kstClassName_ResponseWrapperFactory = "com.dorratra.introscope.agent.brtm.wrapper.BrtmWrapperFactory";

	/**
	 * kstClassName_HttpServletRequest
	 * 
	 * The class name of the javax.servlet.http.HttpServletRequest interface.
	 * 
	 * Currently set to "javax.servlet.http.HttpServletRequest". 
	 */
	protected static final String kstClassName_HttpServletRequest = "javax.servlet.http.HttpServletRequest";

	/**
	 * kstClassName_HttpServletResponse
	 * 
	 * The class name of the javax.servlet.http.HttpServletResponse Interface
	 * 
	 * Currently set to "javax.servlet.http.HttpServletResponse". 
	 */
	protected static final String kstClassName_HttpServletResponse = "javax.servlet.http.HttpServletResponse";

	/**
	 * kstClassName_HttpServletResponseWrapper:
	 * 
	 * The class name of the javax.servlet.http.HttpServletResponseWrapper class
	 * 
	 * Currently set to "javax.servlet.http.HttpServletResponseWrapper".
	 */
	protected static final String kstClassName_HttpServletResponseWrapper = "javax.servlet.http.HttpServletResponseWrapper";
	
	/**
	 * kEmptyObjectArray
	 * 
	 * An empty Object[] array.
	 */
	public	static final Object	kEmptyObjectArray[]	= new Object[0];

	/**
	 * kEmptyClassArray:
	 * 
	 * An empty Class [] array.
	 */
	public	static final Class	kEmptyClassArray[]	= new Class[0];
	
	public static final char kchMetricComponentSeparator = '|';

	/**
	 * PPAbstractTracer:
	 * 
	 * Constructor used by subclasses.
	 * 
	 * @param	agent				The agent
	 * @param	configAttributes	The configuration attributes
	 * @param	probeIdentification	The probe identifier
	 * @param	instrumentationLog	The instrumentation log
	 * @throws	AgentNotAvailableException
	 */
	public PPAbstractTracer( IAgent agent, AttributeListing configAttributes, ProbeIdentification probeIdentification, Object instrumentationLog )
	   throws AgentNotAvailableException
	{
		super( agent, configAttributes, probeIdentification, instrumentationLog );
	}
	

	/**
	 * getMethodCached:
	 * 
	 * The main workhorse for the PPAbstractTracer class.  All of the public static invoke routines below depend upon this method 
	 * to retrieve from the cache the correct method (e.g., the getClass() and getMethod() are found already cached).
	 * 
	 * @param	object			The object for which the method is to be invoked
	 * @param	mindex			The index of the method being invoked
	 * @param	invocationData	The InvocationData of the IMethodTracer calling the method
	 * @param	_classArray		The array of parameter classes and their order
	 * @param	methodCache		The method cache for this method
	 * @return	The Method for this method
	 */
	protected static Method getMethodCached( Object object, int mindex, InvocationData invocationData, Class _classArray[], SimpleMethodCache methodCache  )
	{
		// kstTracerName is passed only to label error messages. The cached Method comes back
		// without being checked against the class of object.
		return methodCache.getMethod( object, mindex, invocationData, _classArray, kstTracerName );
	}
	
	/**
	 * getObjectResult:
	 * 
	 * Call the method mapped to mindex and defined on object 'target' with no arguments (invoke with kEmptyClassArray and kEmptyObjectArray).  
	 * 
	 * Return the object as the result.  The method probably should also have a return type of Object, though it can actually be anything (yes, this means 
	 * that primitive types will be auto-boxed by the virtual machine).  
	 * 
	 * The caller is responsible for checking that the returned object is of a type it can process.
	 * 
	 * @param	target			The object for which the method is to be invoked
	 * @param	invocationData	The InvocationData of the IMethodTracer calling the method
	 * @param	mindex			The index of the method being invoked
	 * @param	methodCache		The method cache for this method
	 * @return	The Object result of the method OR null if an error occurs on invocation
	 */
	public static Object getObjectResult( Object target, InvocationData invocationData, int mindex, SimpleMethodCache methodCache  )
	{
		// A null target returns null and reports nothing, so callers cannot tell this case apart
		// from a method that returned null.
		if( target == null )
		{
			return null;
		}

		// The empty class array means only a public no-argument method, declared or inherited, can
		// match.
		Method aMethod = PPAbstractTracer.getMethodCached( target, mindex, invocationData, kEmptyClassArray, methodCache );
		if( aMethod == null )
		{
			// A missing method is reported with no throwable and leaves the invocation flags
			// unchanged. Only a failed invoke clears them.
			AgentShim.handleError( 
					"Error: " + kstTracerName + " no " + methodCache.getMethodName( mindex ) + 
					" method found", null);
			return null;
		}

		try
		{
			// A primitive return value comes back boxed, and a void method yields null.
			return aMethod.invoke( target, kEmptyObjectArray );
		}
		catch (InvocationTargetException ite )
		{
			// The probe class and method are used only in the message. The label stays "Unknown"
			// when there is no invocationData.
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			// The reported cause is the target's own exception, not the reflective wrapper.
			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( mindex ) + 
					": " + classMethodName, 
					ite.getTargetException() );
			if( invocationData != null )
			{
				// Each invoke failure seen with invocationData clears both the stub flag and the
				// reentrancy-overwrite flag before returning.
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}
			return null;
		}
		catch (Exception e )
		{
			// This catches reflective failures such as IllegalAccessException and
			// IllegalArgumentException, the latter for a wrong argument count or type. An Error
			// thrown by invoke itself is not an Exception, so it propagates.
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( mindex ) + 
					": " + classMethodName, 
					e );
			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}
			return null;
		}
	}

	/**
	 * invoke1ArgReturnsVoid: 
	 * 
	 * Call a specific method defined on an arbitrary Object using a 1 argument signature.
	 * 
	 * Note:  the caller is responsible for converting any primitives such as boolean to Boolean 
	 * because this new Object type will be seen by the class loader to type match for .class Method.invoke()
	 * 
	 * @param targetObject	The object for which the method is to be invoked
	 * @param invocationData	The InvocationData of the IMethodTracer calling the method
	 * @param mindex			The index of the method being invoked
	 * @param arg1				The single argument for the method being invoked
	 * @param argClass		The Class of the argument in the cached...Invoke signature 
	 * @param methodCache	the method cache with a mapping of indices to methods
	 */
	protected final static void invoke1ArgReturnsVoid( 
			Object targetObject, InvocationData invocationData, int mindex, Object arg1, Class argClass, SimpleMethodCache methodCache )
	{
		// A null target returns without any report.
		if( targetObject == null )
		{
			return;
		}

		// argClass must be the exact declared parameter type, because getMethod neither widens nor
		// matches supertypes. A primitive boolean parameter needs Boolean.TYPE with a Boolean
		// arg1, which invoke unboxes.
		Class classArray[] = { argClass };
		Method aMethod = PPAbstractTracer.getMethodCached( targetObject, mindex, invocationData, classArray, methodCache );
		if( aMethod == null )
		{
			AgentShim.handleError( 
					"Error: " + kstTracerName + " no " + methodCache.getMethodName( mindex ) + 
					" method found", null);
			return;
		}

		try
		{
			// A fresh array is built on every call, so nothing is shared between callers.
			Object args[] = new Object[1];
			args[0] = arg1;
			aMethod.invoke( targetObject, args );
			return;
		}
		catch (InvocationTargetException ite )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			// Unlike the catch below, an exception thrown by the target here leaves the stub and
			// reentrancy flags unchanged.
			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( mindex ) + 
					": " + classMethodName, 
					ite.getTargetException() );
			return;
		}
		catch (Exception e )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( mindex ) + 
					": " + classMethodName, 
					e );
			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}
			return;
		}
	}

	/**
	 * invokeReturnsVoid:
	 * 
	 * Call a specific method defined on an arbitrary Object using a completely arbitrary defined arg signature.
	 * 
	 * Note:  the caller is responsible for converting any primitives such as boolean to Boolean because this 
	 * new Object type will be seen by the class loader to type match the target method .class for .invoke()
	 * 
	 * @param targetObject		the object for which the method is to be invoked
	 * @param invocationData	The InvocationData of the IMethodTracer calling the method
	 * @param mindex 		index of the method to invoke in the cache
	 * @param _objectArray	the array of Objects as params to the method
	 * @param _classArray	the array of Class types of the arguments to the method
	 * @param methodCache	the Method Cache for the classes on which the method is defined.
	 */
	public final static void invokeReturnsVoid(
			Object targetObject, InvocationData invocationData, int mindex, Object _objectArray[], Class _classArray[], SimpleMethodCache methodCache)
	{
		if( targetObject == null )
		{
			return;
		}

		// _objectArray must match _classArray in length and in order. A mismatch is reported
		// through the Exception branch as an IllegalArgumentException.
		Method aMethod = PPAbstractTracer.getMethodCached( targetObject, mindex, invocationData, _classArray, methodCache );
		if( aMethod == null )
		{
			AgentShim.handleError( 
					"Error: " + kstTracerName + " no " + methodCache.getMethodName( mindex ) + 
					" method found", null);
			return;
		}

		try
		{
			aMethod.invoke( targetObject, _objectArray );
			return;
		}
		catch (InvocationTargetException ite )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			// An ExceptionInInitializerError raised inside the target is unwrapped so the
			// initializer's own exception is reported. If it wraps nothing, null is reported.
			Throwable theThrowable = ite.getTargetException();

			if( theThrowable instanceof java.lang.ExceptionInInitializerError )
			{
				theThrowable = ((java.lang.ExceptionInInitializerError)theThrowable).getException();
			}

			AgentShim.handleError( "Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( mindex ) + ": " + classMethodName, theThrowable );
			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}
			return;
		}
		catch( Exception e )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			AgentShim.handleError( "Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( mindex ) + ": " + classMethodName, e );
			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}
			return;
		}
	}

	/**
	 * invokeReturnsBoolean:
	 * 
	 * Call a specific method defined on an Object using a completely arbitrary defined arg signature.
	 * 
	 * Returns a Boolean separate from the primitive boolean.
	 * 
	 * @param	targetObject		the object for which the method is to be invoked
	 * @param	invocationData		The InvocationData of the IMethodTracer calling the method
	 * @param	iMethodIndex		index of the method to invoke in the cache
	 * @param	_objectArray		the array of Objects as params to the method
	 * @param	_classArray			the array of Class types of the arguments to the method
	 * @param	methodCache			the Method Cache for the classes on which the method is defined.
	 * @return	Object				the Boolean representing "true" or "false"
	 */
	public final static Boolean invokeReturnsBoolean( 
			Object targetObject, InvocationData invocationData, int iMethodIndex, Object _objectArray[], Class _classArray[], SimpleMethodCache methodCache )
	{
		// A null target yields FALSE, which looks the same as a method that really returned false.
		if( targetObject == null ) 
		{
			return Boolean.FALSE;
		}

		Method aMethod = PPAbstractTracer.getMethodCached( targetObject, iMethodIndex, invocationData, _classArray, methodCache );
		if( aMethod == null )
		{
			AgentShim.handleError( 
					"Error: " + kstTracerName + " no " + methodCache.getMethodName( iMethodIndex ) + 
					" method found", null);
			return Boolean.FALSE;
		}

		try
		{
			// Side effects of the call have already happened before the result type is checked.
			Object retObj = aMethod.invoke( targetObject, _objectArray );

			/*
			 * Note:  the returned Object will be a boxed Boolean if the return type of the method
			 * is a primitive boolean.
			 */
			Boolean retBoolean = Boolean.FALSE;
			try
			{
				// A null result, such as from a void method, passes the cast. This method can
				// therefore return null even though every error path returns FALSE.
				retBoolean = (Boolean)retObj;
			}
			catch( ClassCastException e )
			{
				// The result was neither a Boolean nor null. The failure is reported, the flags
				// are cleared, and FALSE is returned.
				String classMethodName = "Unknown";
				if( invocationData != null )
				{
					ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
					classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
				}
				AgentShim.handleError( "Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( iMethodIndex ) + ": invalid return value (expected boolean):" + classMethodName, e );

				if( invocationData != null )
				{
					invocationData.IMethodTracer_setShouldStub( false );
					invocationData.IMethodTracer_setReentrancyOverwrite( false );
				}
			}
			return retBoolean;
		}
		catch (InvocationTargetException ite )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			Throwable theThrowable = ite.getTargetException();

			if( theThrowable instanceof java.lang.ExceptionInInitializerError )
			{
				theThrowable = ((java.lang.ExceptionInInitializerError)theThrowable).getException();
			}

			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( iMethodIndex ) + 
					": " + classMethodName, theThrowable );

			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}

			return Boolean.FALSE;
		}
		catch( Exception e )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( iMethodIndex ) + 
					": " + classMethodName, e );

			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}

			return Boolean.FALSE;
		}
	}

	/**
	 * invokeReturnsObject:
	 * Call a specific method defined on an Object using a completely arbitrary defined arg signature.
	 * 
	 * It could be that the type of the returned Object is an Object where you expected to get
	 * a boxed primitive(Boolean) - so cast carefully...
	 * 
	 * @param	targetObject		the object for which the method is to be invoked
	 * @param	invocationData		The InvocationData of the IMethodTracer calling the method
	 * @param	iMethodIndex		index of the method to invoke in the cache
	 * @param	_objectArray		the array of Objects as params to the method
	 * @param	_classArray			the array of Class types of the arguments to the method
	 * @param	methodCache			the Method Cache for the classes on which the method is defined.
	 * @return	Object				the Object returned by the method
	 */
	public final static Object invokeReturnsObject(
			Object targetObject, InvocationData invocationData, int iMethodIndex, Object _objectArray[], Class _classArray[], SimpleMethodCache methodCache)
	{
		// A null target, a missing method and an invocation failure all return null, the same as a
		// method that returned null.
		if( targetObject == null )
		{
			return null;
		}

		Method aMethod = PPAbstractTracer.getMethodCached( targetObject, iMethodIndex, invocationData, _classArray, methodCache );
		if( aMethod == null )
		{
			AgentShim.handleError( 
					"Error: " + kstTracerName + " no " + methodCache.getMethodName( iMethodIndex ) + " method found", null);
			return null;
		}

		try
		{
			// A primitive return value is boxed, so a boolean method gives a Boolean.
			return aMethod.invoke( targetObject, _objectArray );
		}
		catch (InvocationTargetException ite )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			Throwable theThrowable = ite.getTargetException();

			if( theThrowable instanceof java.lang.ExceptionInInitializerError )
			{
				theThrowable = ((java.lang.ExceptionInInitializerError)theThrowable).getException();
			}

			AgentShim.handleError( 
					"Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( iMethodIndex ) + 
					": " + classMethodName, theThrowable );

			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}

			return null;
		}
		catch( Exception e )
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}
			AgentShim.handleError( "Error: " + kstTracerName + " a problem occurred while accessing " + methodCache.getMethodName( iMethodIndex ) + ": " + classMethodName, e );

			if( invocationData != null )
			{
				invocationData.IMethodTracer_setShouldStub( false );
				invocationData.IMethodTracer_setReentrancyOverwrite( false );
			}

			return null;
		}
	}
}
