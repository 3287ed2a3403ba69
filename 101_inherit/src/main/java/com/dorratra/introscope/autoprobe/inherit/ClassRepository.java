/*
 * Snapshots the loaded classes into a map from class name to the classes carrying that name and
 * answers name lookups from it; lookups reflect the classes loaded when the map was last built.
 */
package com.dorratra.introscope.autoprobe.inherit;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.Map;

//This class builds the Class Maps up front and is used later on to fetch the classes
public class ClassRepository
{
	/**
	 * A list per name, since the same name can be loaded by more than one class loader.
	 */
	private Map fClassMapping = new OneToManyMap();
	private Instrumentation fInstrumentation;

	public ClassRepository(Instrumentation in)
	{
		fInstrumentation = in;
		generateClassMappings();
	}
	
	public void generateClassMappings()
	{
		Class[] allClasses = fInstrumentation.getAllLoadedClasses();
		for (int i = 0; i < allClasses.length; i++)
		{
			Class cls = allClasses[i];
			if (cls != null && !cls.isArray() && !cls.isPrimitive())
			{
				fClassMapping.put(cls.getName(), cls);
			}
		}		
	}

	public boolean hasMultipleClasses(String className)
	{
		List classList = (List) fClassMapping.get(className);
		if (classList == null)
			return false;
		else
		{
			// Exactly one class gives false; two or more give true, and no entry gives false.
			if (classList.size() == 1)
				return false;
		}
		return true;
	}
	
	public Class getMatchingClass(String className)
	{
		List classList = (List) fClassMapping.get(className);
		if (classList == null)
			return null;
		
		// Returns the first class stored, which is the first in getAllLoadedClasses order.
		return (Class) classList.get(0);
	}
	
	public List getMatchingClasses(String className)
	{
		return (List) fClassMapping.get(className);
	}
}
