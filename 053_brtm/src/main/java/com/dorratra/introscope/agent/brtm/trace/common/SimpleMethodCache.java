package com.dorratra.introscope.agent.brtm.trace.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;

import java.lang.reflect.Method;

/**
 * SimpleMethodCache
 * 
 * Used by PPAbstractTracer to invoke methods on arbitrary user object instances.
 * 
 * Resolves each method once by reflection, by name and argument classes, and keeps the
 * result in a per-index cache.
 *
 */

public class SimpleMethodCache extends AbstractMethodCache
{	
	
	/**
	 * m_methodCache
	 * 
	 * A cache of Methods that have been uniquely resolved for specific mindex.
	 */
	private Method m_methodCache[] = null;

	/**
	 * SimpleMethodCache:
	 * 
	 * @param size					The size of the method cache
	 * @param stMethodNames			The method names
	 * @param stOverrideClassNames	The override class names
	 */
	public SimpleMethodCache( int size, String stMethodNames[], String stOverrideClassNames[] )
	{
		// The cache size is independent of the name arrays, so every index used must be below size
		// and below the names length. The arrays are stored as given, not copied.
		m_methodCache = new Method[ size];
		m_methodNames = stMethodNames;
		m_overrideClassNames = stOverrideClassNames;
	}


	/**
	 * getMethod:
	 * 
	 * @param	object			The object for which the method signature is to be resolved
	 * @param	mindex			Index of the method to resolve
	 * @param	invocationData	The InvocationData for the probe call
	 * @param	_classArray		The classes of the arguments of the method
	 * @param	tracerClassName	The name of the Tracer 
	 * @return	The resolved method or null if not resolvable
	 * 
	 * Main workhorse of the PPAbstractTracer class.  Using our pre-built mappings of method indices and dispatch 
	 * conventions:
	 * 
	 * 1.	get a potential stored mapping in m_methodCache[]
	 * 2.	if none look up the sig for this object/iIndex pair
	 * 3.	note:	getMethodSignature() will take into account any override class name configured for the index
	 */
	@Override
	Method getMethod( Object object, int mindex, InvocationData invocationData, Class _classArray[], String tracerClassName )
	{
		if( object == null )
		{
			AgentShim.handleError( "Error: " + tracerClassName + ": object is null", null);
			return null;
		}

		// Each slot is keyed by index only. The first Method resolved for an index is reused for
		// every later object, so all objects passed with that index must be instances of the class
		// that first lookup used.
		Method znmethod = m_methodCache[ mindex];
		if( znmethod	==	null )
		{
			// A failed lookup leaves the slot null. It is retried, and reported again, on every
			// later call.
			znmethod = getMethodSignature( object, mindex, invocationData, _classArray, false);
			m_methodCache[ mindex ] = znmethod;
		}
		return znmethod;
	}

	
	/**
	 * getMethodForClass:
	 * 
	 * @param	objClass		The Class for which the method signature is to be resolved
	 * @param	mindex			Index of the method to resolve
	 * @param	invocationData	The InvocationData for the probe call
	 * @param	_classArray		The classes of the arguments of the method
	 * @param	tracerClassName	The name of the Tracer 
	 * @return	The resolved(mapped) method or null if not resolvable
	 * 
	 * Using our pre-built mappings of method indices:
	 * 
	 * 1.	get a potential stored mapping in m_methodCache[]
	 * 2.	if none look up the sig for this class/iIndex pair
	 */
	@Override
	Method getMethodForClass( Class objClass, int mindex, InvocationData invocationData, Class _classArray[], String tracerClassName )
	{
		if( objClass == null )
		{
			AgentShim.handleError( "Error: " + tracerClassName + ": classObj is null", null);
			return null;
		}

		Method znmethod = m_methodCache[ mindex];
		if( znmethod	==	null )
		{
			znmethod = getMethodSignatureForClass( objClass, mindex, invocationData, _classArray, false );
			m_methodCache[ mindex ] = znmethod;
		}
		return znmethod;
	}

	
	/**
	 * isMethodPresent:
	 * 
	 * @param	object			The object for which the method signature is to be resolved
	 * @param	mindex			Index of the method to resolve
	 * @param	_classArray		The classes of the arguments of the method
	 * @param	tracerClassName	The name of the Tracer 
	 * @return	True if it the method exists for the class of the object (by reflection)
	 * 
	 * Similar (shared) code with getMethod() above but silent, i.e., it doesn't report an error if it cannot resolve the signature
	 */
	@Override
	boolean isMethodPresent( Object object, int mindex, Class _classArray[], String tracerClassName )
	{
		if( object == null )
		{
			AgentShim.handleError( "Error: " + tracerClassName + ": object is null", null);
			return false;
		}

		// This fills the same slot as getMethod, so a successful check also primes later getMethod
		// calls. The null-object error above is reported even though the lookup below is silent.
		Method znmethod = m_methodCache[ mindex];
		if( znmethod	==	null )
		{
			znmethod = getMethodSignature( object, mindex, null, _classArray, true );
			m_methodCache[ mindex ] = znmethod;
		}

		if( znmethod != null )
		{
			return true;
		}
		return false;
	}



	/**
	 * getMethodSignature:
	 * 
	 * @param object			The object
	 * @param mindex			The index of the method to resolve
	 * @param invocationData	The InvocationData for the probe call
	 * @param _classArray		The classes of the arguments of the method
	 * @param silent			The silent flag
	 * @return	The resolved(mapped) method or null if not resolvable
	 */
	Method getMethodSignature( Object object, int mindex, InvocationData invocationData, Class _classArray[], boolean silent )
	{
		if( object == null )
		{
			AgentShim.handleError( "Error: SimpleMethodCache: object is null", null);
			return null;
		}

		// A null or empty override name means the method is resolved on the object's own class.
		if( ( getOverrideClassName( mindex ) == null ) || getOverrideClassName( mindex ).length() <= 0 )
		{
			return getMethodSignatureForClass( object.getClass(), mindex, invocationData, _classArray, silent );
		}
		else
		{
			// the configured override class, loaded through the object's class loader, is used
			// instead of the object's own class
			ClassLoader classLoader = object.getClass().getClassLoader();
			Class overriddenClass = null;
			try
			{
				// initialize=true runs the override class's static initializer on first load. Only
				// ClassNotFoundException is caught, and it is reported even when silent is set.
				overriddenClass = Class.forName( getOverrideClassName( mindex ), true, classLoader );
			}
			catch (ClassNotFoundException e)
			{
				AgentShim.handleError( "BRT: getMethodSignature: Unable find " + getOverrideClassName( mindex ), e);
				return null;
			}

			return getMethodSignatureForClass(
					overriddenClass,
					mindex,
					invocationData,
					_classArray,
					silent );
		}
	}
	
	
	/**
	 * getMethodSignatureForClass:
	 * 
	 * @param	classObj		The Class for which the method signature is to be resolved
	 * @param	mindex			The index of the method to resolve
	 * @param	invocationData	The InvocationData for the probe call
	 * @param	_classArray		The classes of arguments to the method
	 * @param	silent			The silent flag
	 * @return	The resolved(mapped) method or null if not resolvable
	 */
	Method getMethodSignatureForClass( Class classObj, int mindex, InvocationData invocationData, Class _classArray[], boolean silent )
	{
		if( classObj == null )
		{
			AgentShim.handleError( "Error: SimpleMethodCache: classObj is null", null);
			return null;
		}

		Method zmethod = null;
		String methodName = getMethodName( mindex );
		try
		{
			// getMethod finds only public methods, including inherited ones, with exactly these
			// parameter types. A null _classArray is treated as an empty one.
			zmethod = classObj.getMethod( methodName, _classArray );
		}
		catch (Exception e)
		{
			String classMethodName = "Unknown";
			if( invocationData != null )
			{
				ProbeIdentification probeIdentification = invocationData.getProbeInformation().getProbeIdentification();
				classMethodName = probeIdentification.getProbeClassName() + " " + probeIdentification.getProbeMethodName();
			}

			// silent suppresses only this message. The probe name is still computed.
			if( !silent )
			{
				AgentShim.handleError( 
						"Error: SimpleMethodCache a problem occurred while getting signature of method: " + methodName + 
						" at probe point: " + classMethodName, e );
			}

			return null;
		}

		if( zmethod == null )
		{
			if( !silent )
			{
				AgentShim.handleError( "Error: SimpleMethodCache no " + methodName + " method found", null);
			}
			return null;
		}

		return zmethod;
	}

}
