/*
 * Creates the concurrent map factory and the concurrent linked queue factory by reflection from
 * fixed class names, so neither class is referenced at compile time in this file. Each public
 * getter passes its class name, error text and method label to getConcurrentFactory, which loads
 * the class, picks a no-argument constructor when props is null or a (feedback, props) constructor
 * otherwise, and instantiates it. Every checked reflection failure is reported as an error plus a
 * debug entry on feedback and becomes a null return, which the getters pass on unchanged.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ConcurrentFactoryLoader {
	
	/**
	 * These names are resolved only at run time, so renaming or moving either class leaves this
	 * file compiling but makes every matching getter return null.
	 */
	private static final String kConcurrentMapFactoryClassName = "com.dorratra.util.adt.ConcurrentMapFactory";
	private static final String kConcurrentLinkedQueueFactoryClassName = "com.dorratra.util.adt.ConcurrentLinkedQueueFactory";
	
	
	// Get the concurrent map factory
	public static IConcurrentMapFactory getConcurrentMapFactory (IModuleFeedbackChannel feedback)
	{
		// A null props selects the no-argument constructor; if the loaded class did not implement
		// the interface, the cast below would throw ClassCastException, which is not caught here.
		Object concurrentMapFactoryObject = getConcurrentFactory (feedback, null, 
					ConcurrentFactoryLoader.kConcurrentMapFactoryClassName,
					"Error while loading ConcurrentMapFactory.",
					"getConcurrentMapFactory()");
		
		if (concurrentMapFactoryObject != null)
		{
			return (IConcurrentMapFactory)concurrentMapFactoryObject;
		}
		return null;
	}

	// Get the concurrent map factory, constructed with the feedback channel and the indexed properties
	// (with null properties, the no-arg constructor is used)
	public static IConcurrentMapFactory getConcurrentMapFactory (IModuleFeedbackChannel feedback, IndexedProperties props)
	{
		Object concurrentMapFactoryObject = getConcurrentFactory (feedback, props, 
					ConcurrentFactoryLoader.kConcurrentMapFactoryClassName,
					"Error while loading ConcurrentMapFactory.",
					"getConcurrentMapFactory()");
		
		if (concurrentMapFactoryObject != null)
		{
			return (IConcurrentMapFactory)concurrentMapFactoryObject;
		}
		return null;
	}
	
	// Get the concurrent linked queue factory
	public static IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory(IModuleFeedbackChannel feedback, IndexedProperties props)
	{
		Object concurrentLinkedQueueFactoryObject = getConcurrentFactory (feedback, props,
					ConcurrentFactoryLoader.kConcurrentLinkedQueueFactoryClassName, 
					"Error while loading ConcurrentLinkedQueueFactory.",
					"getConcurrentLinkedQueueFactory()");
		
		if (concurrentLinkedQueueFactoryObject != null)
		{
			return (IConcurrentLinkedQueueFactory)concurrentLinkedQueueFactoryObject;
		}
		return null;
	}
	
	public static IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory(IModuleFeedbackChannel feedback)
	{
		Object concurrentLinkedQueueFactoryObject = getConcurrentFactory (feedback, null,
				ConcurrentFactoryLoader.kConcurrentLinkedQueueFactoryClassName, 
				"Error while loading ConcurrentLinkedQueueFactory.",
				"getConcurrentLinkedQueueFactory()");
	
		if (concurrentLinkedQueueFactoryObject != null)
		{
			return (IConcurrentLinkedQueueFactory)concurrentLinkedQueueFactoryObject;
		}
		return null;
	}
	
	private static Object getConcurrentFactory(IModuleFeedbackChannel feedback, IndexedProperties props, String candidateFactoryClassName, String errorMsg, String returnFunction)
	{
		Object concurrentFactoryObject;
		Class<?> concurrentFactoryClass = null;
		Constructor<?> constructor = null;
		
		try{
			// Class.forName loads through this class's loader and runs static initialization;
			// errors raised there are not among the exceptions caught below.
			concurrentFactoryClass = Class.forName(candidateFactoryClassName);
		}
		catch (ClassNotFoundException e)
		{
			feedback.error(errorMsg);				
			feedback.debug(returnFunction, e);
			return null;
		}
			
		try{
			if (props == null)
			{
				constructor = concurrentFactoryClass.getConstructor();
			}
			else
			{
				// With props, the class must declare a public constructor taking exactly
				// (IModuleFeedbackChannel, IndexedProperties); getConstructor finds only public
				// constructors, so any other signature ends in NoSuchMethodException.
				constructor = concurrentFactoryClass.getConstructor(new Class[] {IModuleFeedbackChannel.class, IndexedProperties.class});
			}
		}
		catch (SecurityException e)
		{
			feedback.error(errorMsg);				
			feedback.debug (returnFunction, e);
			
			return null;
		}
		catch (NoSuchMethodException e)
		{
			feedback.error(errorMsg);				
			feedback.debug (returnFunction, e);
			
			return null;					
		}
			
		try{
			if (props == null)
			{
				concurrentFactoryObject = constructor.newInstance(new Object[] {});
			}
			else
			{
				concurrentFactoryObject = constructor.newInstance(new Object[] {feedback, props});
			}

			return concurrentFactoryObject;
		}
		catch (IllegalArgumentException e)
		{
			feedback.error(errorMsg);				
			feedback.debug (returnFunction, e);
		}
		catch (InstantiationException e)
		{
			feedback.error(errorMsg);				
			feedback.debug (returnFunction, e);
		}
		catch (IllegalAccessException e)
		{
			feedback.error(errorMsg);				
			feedback.debug (returnFunction, e);
		}
		catch (InvocationTargetException e)
		{
			feedback.error(errorMsg);				
			feedback.debug (returnFunction, e);
		}

		// Reached only when instantiation failed, after that failure was reported.
		return null;
	}
}
