package com.dorratra.introscope.agent.brtm.trace.common;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.lang.reflect.Method;

/**
 * AbstractMethodCache:
 * 
 * Used by PPAbstractTracer to invoke methods on arbitrary user object instances.
 * 
 * Concrete subclasses map method indices to method names (and optional override class names)
 * and resolve the matching Method by reflection.
 */

public abstract class AbstractMethodCache 
{		
	/*
	 * the book-of-record for all method names, indexed by method index
	 */
	protected String[] m_methodNames = null;
	
	
	protected String[] m_overrideClassNames = null;
	
	/**
	 * Returns the configured name for the index. An index outside m_methodNames throws
	 * ArrayIndexOutOfBoundsException.
	 */
	String getMethodName( int ichMethodIndex )
	{
		return m_methodNames[ichMethodIndex];
	}
	
	/**
	 * getMethodSignature calls this for every index it resolves, so the array must be non-null and
	 * cover each index used. A null or empty entry means the method is looked up on the object's
	 * own class.
	 */
	String getOverrideClassName( int ichMethodIndex )
	{
		return m_overrideClassNames[ichMethodIndex];
	}
	
	/**
	 * toString: 
	 * 
	 * Return our "method names".  Actually, just append a space to the end of the 
	 * sequence of names.  There's no good convenient way to parse this back out...
	 * 
	 * @return String containing our "method names"
	 */
	public String toString()
	{
		// With names {"a","b"} this yields "[MethodCache [a b ]]". Each name is followed by one
		// space, including the last. A null m_methodNames throws NullPointerException.
		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append( "[MethodCache [");
		for( int ii=0; ii<m_methodNames.length; ii++ )
		{
			aBuilder.append( m_methodNames[ii] );
			aBuilder.append( ' ');
		}
		aBuilder.append( "]]");
		return aBuilder.toString();
	}
	/**
	 * getMethod:
	 * 
	 * @param 	object				the instance onto which a retrieved method is to be invoked
	 * @param	ichMethodIndex		index of the method to retrieve
	 * @param	invocationData		invocationData instance at the current stage of the probe dispatch
	 * @param	_classarray			used to specify the Class of the parameters of the retrieved method
	 * @param	tracerClassName		the class name of the method - used for diagnostic purposes only
	 * @return	Method				the retreived Method matching these parameters
	 * 
	 * Abstract interface used to invoke abitrary arbitrary methods
	 */
	abstract Method getMethod( Object object, int ichMethodIndex, InvocationData invocationData, Class _classarray[], String tracerClassName );

	/**
	 * getMethodForClass:
	 * 
	 * @param 	objClass			The class for which a retrieved method is to be invoked
	 * @param	ichMethodIndex		index of the method to retrieve
	 * @param	invocationData		invocationData instance at the current stage of the probe dispatch
	 * @param	_classarray			used to specify the Class of the parameters of the retrieved method
	 * @param	tracerClassName		the class name of the method - used for diagnostic purposes only
	 * @return	Method				the retreived Method matching these parameters
	 * 
	 * Abstract interface used to invoke abitrary arbitrary static methods
	 */
	abstract Method getMethodForClass( Class objClass, int ichMethodIndex, InvocationData invocationData, Class _classarray[], String tracerClassName );

	
	/**
	 * isMethodPresent:
	 * 
	 * @param 	object				the instance onto which a retrieved method is to be invoked
	 * @param	ichMethodIndex		index of the method to retrieve
	 * @param	_classarray			used to specify the Class of the parameters of the retrieved method
	 * @param	tracerClassName		the class name of the method - used for diagnostic purposes only
	 * @return	boolean				true if the method exists for object, e.g., by reflection
	 */
	abstract boolean isMethodPresent( Object object, int ichMethodIndex, Class _classarray[], String tracerClassName );
	
}
