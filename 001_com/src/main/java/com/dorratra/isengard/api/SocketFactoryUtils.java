/*
 * Instantiates a socket factory class by reflection, choosing among its public constructors one
 * that takes either a feedback channel alone or IndexedProperties followed by a feedback channel.
 * For the one-argument form, the three socket settings named by the constants are copied from the
 * properties into JVM system properties just before construction.
 */
package com.dorratra.isengard.api;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Constructor;

public class SocketFactoryUtils
{
	public static final String kReuseSocketAddrPropertyName = "introscope.enterprisemanager.serversockets.reuseaddr";
	public static final String kSocketReceiveBufferSizePropertyName = "introscope.enterprisemanager.sockets.receivebuffersize";
	public static final String kSocketAbortiveClosePropertyName = "introscope.enterprisemanager.sockets.abortiveclose";
	
	private SocketFactoryUtils()
	{
		super();
	}
	
	/**
	 * Constructors are tried in the order getConstructors returns them, and the loop stops at the
	 * first one that yields an instance. Exceptions thrown by newInstance propagate to the caller
	 * unchanged.
	 */
	public static <T> T createSocketFactory(Class<T> clazz, IndexedProperties props, IModuleFeedbackChannel feedback) throws Exception
	{
		Constructor[] constructors = clazz.getConstructors();
		T factory = null;
		
		// Check if any constructor matches our factory criteria.
		for(int i=0; factory == null && i < constructors.length; i++)
		{
			Constructor<T> constructor = constructors[i];
			
			if(isSocketFactoryConstructorNoProperties(constructor))
			{
				// This constructor takes no properties, so pass the socket settings on as system properties.
				System.setProperty(kReuseSocketAddrPropertyName, String.valueOf(props.getBooleanProperty(kReuseSocketAddrPropertyName)));
				System.setProperty(kSocketAbortiveClosePropertyName, String.valueOf(props.getBooleanProperty(kSocketAbortiveClosePropertyName)));
				System.setProperty(kSocketReceiveBufferSizePropertyName, String.valueOf(props.getIntProperty(kSocketReceiveBufferSizePropertyName)));

				// Try to create the factory.
				factory = constructor.newInstance(feedback);
			}
			else if(isSocketFactoryConstructorWithProperties(constructor))
			{
				// Try to create the factory.
				factory = constructor.newInstance(props, feedback);
			}
		}
		
		// Throw an exception if we don't find a valid constructor.
		if(factory == null)
		{
			throw new Exception("No appropriate constructor found for socket factory named " + clazz);
		}
		
		return factory;
	}
	
	private static boolean isSocketFactoryConstructorNoProperties(Constructor<?> constructor)
	{
		Class[] paramTypes = constructor.getParameterTypes();
		
		// isAssignableFrom accepts a parameter declared as IModuleFeedbackChannel or any subtype
		// of it.
		if(paramTypes.length == 1 && IModuleFeedbackChannel.class.isAssignableFrom(paramTypes[0]))
		{
			return true;
		}
		
		return false;
	}
	
	private static boolean isSocketFactoryConstructorWithProperties(Constructor<?> constructor)
	{
		Class[] paramTypes = constructor.getParameterTypes();
		
		// Parameter order matters: properties first and feedback second, matching the
		// newInstance(props, feedback) call.
		if(paramTypes.length == 2 && IndexedProperties.class.isAssignableFrom(paramTypes[0]) && IModuleFeedbackChannel.class.isAssignableFrom(paramTypes[1]))
		{
			return true;
		}
		
		return false;
	}
}
