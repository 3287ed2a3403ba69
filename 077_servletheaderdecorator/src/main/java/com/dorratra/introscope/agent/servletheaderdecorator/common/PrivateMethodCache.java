/*
 * Extends the shared method table in PPAbstractTracer so that each user gets its own block of
 * indices. The static initializer installs an empty SimpleMethodCache. Each constructor, under a
 * global lock, builds a new cache holding the old names followed by the added ones and records
 * where its block starts. Instance methods translate block-local indices into global ones with
 * getActualIndex, look methods up and invoke them through the shared cache, and report failures
 * under the caller's name.
 */
package com.dorratra.introscope.agent.servletheaderdecorator.common;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrivateMethodCache 
{
	/**
	 * Runs once when this class is initialized and overwrites whatever
	 * PPAbstractTracer.m_methodCache held, giving the first constructor zero-length tables to copy
	 * from.
	 */
	static
	{
		PPAbstractTracer.m_methodCache = new com.dorratra.introscope.agent.servletheaderdecorator.common.SimpleMethodCache(0,new String[0], new String[0]);
	};
	
	/**
	 * Serializes constructors so that two concurrent extensions cannot read the same old length
	 * and drop each other's names. Lookups do not take this lock.
	 */
	static Object g_PMCLockObj = new Object();
	
	/**
	 * Global index of this instance's local slot 0.
	 */
	private int m_startIndex;
		
	public PrivateMethodCache( int sizeToAdd, String[] moreMethodNames, String[] moreOverrideClassNames)
	{
		synchronized( g_PMCLockObj )
		{
			// Example: a table of 3 names extended by sizeToAdd 2 grows to 5, the new names land
			// at 3 and 4, and m_startIndex becomes 3.
			int oldNumberOfMethods = PPAbstractTracer.m_methodCache.m_methodNames.length;
			int newNumberOfMethods = oldNumberOfMethods + sizeToAdd;
			
			// Both added arrays must hold at least sizeToAdd entries, or System.arraycopy throws
			// IndexOutOfBoundsException before the cache is replaced.
			String[] theNewMethodNames = new String[ newNumberOfMethods ];
			
			// copy already-present methods into the destination
			System.arraycopy(PPAbstractTracer.m_methodCache.m_methodNames, 0, theNewMethodNames, 0, oldNumberOfMethods);
			
			// copy the methods we need to add to the destination
			System.arraycopy( moreMethodNames, 0, theNewMethodNames, oldNumberOfMethods, sizeToAdd );

			// Override names are copied into the same positions as the method names, so index i in
			// both tables describes one method.
			String[] theNewOverrideClassNames = new String[ newNumberOfMethods ];
			
			System.arraycopy(PPAbstractTracer.m_methodCache.m_overrideClassNames, 0, theNewOverrideClassNames, 0, oldNumberOfMethods);
			System.arraycopy( moreOverrideClassNames, 0, theNewOverrideClassNames, oldNumberOfMethods, sizeToAdd );
			
			// Earlier instances keep valid indices because their entries stay at the same
			// positions in the new tables.
			PPAbstractTracer.m_methodCache = new com.dorratra.introscope.agent.servletheaderdecorator.common.SimpleMethodCache( newNumberOfMethods, theNewMethodNames, theNewOverrideClassNames);
			
			m_startIndex = oldNumberOfMethods;
		}
		
	}

	/**
	 * Example: with m_startIndex 3, local index 1 maps to global index 4. No range check is made
	 * against sizeToAdd.
	 */
	public int getActualIndex(int iIndexInOurCache)
	{
		return m_startIndex + iIndexInOurCache;
	}
	
	/**
	 * Local-index wrapper over the shared cache lookup; the caller name is passed through for the
	 * cache's reporting.
	 */
	public Method getMethod(Object objTarget, int iIndexInOurCache, InvocationData invocationData, Class [] aClassArray, String sCallerName)
	{
		int iIndexInTotalCache = getActualIndex(iIndexInOurCache);
		
		Method theMethodToReturn = PPAbstractTracer.m_methodCache.getMethod(objTarget, iIndexInTotalCache, invocationData, aClassArray, sCallerName);
		
		return theMethodToReturn;
	}
	
	public String getMethodName(int iIndexInOurCache)
	 {
	 	return PPAbstractTracer.m_methodCache.getMethodName( getActualIndex(iIndexInOurCache) );
	 }

	/**
	 * Same flow as PPAbstractTracer.invoke1ArgReturnsObject, but with a local index,
	 * invocationData as the first argument, and sCallerName in every message.
	 */
	public Object invoke1ArgReturnsObject(
		InvocationData invocationData,
		int iMethodIndex,
		Object objThis,
		Object obj1,
		Class class1,
		String sCallerName)
	{
		if (objThis == null)
		{
			return null;
		}

		Class [] aClassArray = { class1 };
		Method method =	getMethod(objThis, iMethodIndex, invocationData, aClassArray, sCallerName);

		if (method == null)
		{
			AgentShim.handleError("Error: " + sCallerName + " no "
					+ getMethodName(iMethodIndex)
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
				AgentShim.handleError("Error: " + sCallerName + " a problem occurred while accessing "
						+ getMethodName(iMethodIndex) + ": " + sDescribeMe,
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
				AgentShim.handleError("Error: " + sCallerName + " a problem occurred while accessing "
						+ getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}

		return null;
	}	

	/**
	 * Local-index counterpart of PPAbstractTracer.invokeReturnsVoid, including the unwrapping of
	 * ExceptionInInitializerError.
	 */
	public void invokeReturnsVoid(
		InvocationData invocationData,
		int iMethodIndex,
		Object objThis,
		Object [] args,
		Class [] aClassArray,
		String sCallerName )
	{
		if (objThis == null)
		{
			return;
		}

		Method method =	getMethod(objThis, iMethodIndex, invocationData, aClassArray, sCallerName);

		if (method == null)
		{
			AgentShim.handleError("Error: " + sCallerName + " no "
					+ getMethodName(iMethodIndex)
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
					ExceptionInInitializerError eiie = (ExceptionInInitializerError)reportMe;
					reportMe = eiie.getException();
				}
				AgentShim.handleError("Error: " + sCallerName + " a problem occurred while accessing "
						+ getMethodName(iMethodIndex) + ": " + sDescribeMe,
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
				AgentShim.handleError("Error: " + sCallerName + " a problem occurred while accessing "
						+ getMethodName(iMethodIndex) + ": " + sDescribeMe, e);
			}
		}
	}

	/**
	 * Declares checked exceptions but catches all of them and returns null. Unlike the other
	 * helpers, it has no null-target check, and most handlers log only a fixed message without the
	 * exception.
	 */
	public Object getObjectResult(
		InvocationData invocationData,
		Object objThis,
		int iMethodIndex,
		String sCallerName)
		throws IllegalArgumentException, IllegalAccessException,
			   InvocationTargetException,SecurityException,NoSuchMethodException
	{
		try 
		{
			Method method =	getMethod(objThis, iMethodIndex, invocationData, new Class[0], sCallerName);

			// If the lookup returned null, this call throws NullPointerException, which the final
			// handler logs and prints.
			return method.invoke(objThis);
		} 
		catch (IllegalArgumentException e) 
		{
			AgentShim.handleError("getObjectResult: IllegalArgumentException",null);
		} 
		catch (IllegalAccessException e) 
		{
			AgentShim.handleError("getObjectResult: IllegalAccessException",null);
		} 
		catch (InvocationTargetException e) 
		{
			AgentShim.handleError("getObjectResult: InvocationTargetException",null);
		} 
		catch (SecurityException e) 
		{
			AgentShim.handleError("getObjectResult: SecurityException",null);
		}
		catch (Exception ex) 
		{
			AgentShim.handleError("getObjectResult: Exception" + ex,null);
			ex.printStackTrace();
		} 
		return null;
	}
}
