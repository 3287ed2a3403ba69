package com.dorratra.isengard.util.reflect;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * @Title: ReflectionUtils.java 
 *
 * @Description: Provides utilities for reflection.
 */
public class ReflectionUtils {
	/**
	 * Disabled.
	 */
	private ReflectionUtils() {
	}

	/**
	 * Finds an appropriate constructor given a list of classes.
	 * @param clazz The class to find a constructor for.
	 * @param classParam Classes whose types must match in order.
	 * @return The constructor found.
	 * @throws NoSuchMethodException The constructor could not be found.
	 */
	public static <T> Constructor<T> findConstructor(Class<T> clazz, Class<?> classParam[]) throws NoSuchMethodException {
		Constructor<T> foundConstructor = null;
		
		// Find an appropriate constructor
		Constructor<T> testConstructor[] = (Constructor<T>[]) clazz.getConstructors();
		// Stops at the first public constructor that fits. getConstructors returns them in no
		// fixed order, so when several fit, which one is chosen is not guaranteed.
		for (int idx = 0, l = testConstructor.length; idx < l && foundConstructor == null; idx++) {
			Constructor<T> thisTestConstructor = testConstructor[idx];
			Class<?> paramTypes[] = thisTestConstructor.getParameterTypes();
			
			// Now check if the classes are the same
			boolean foundMatch = false;
			// An empty classParam matches only a no-argument constructor.
			if (paramTypes.length == classParam.length) {
				int numParamTypeMatches = 0;
				for (int count = 0; count < classParam.length; count++) {
					// Each declared parameter must accept the given class, so a subclass fits a
					// supertype parameter. A primitive parameter such as int never accepts
					// Integer.class.
					if (paramTypes[count].isAssignableFrom(classParam[count])) {
						numParamTypeMatches++;
					} else {
						break;
					}
				}
				
				// Now try and find out if all the classes match
				if (numParamTypeMatches == paramTypes.length) {
					foundMatch = true;
				}
			}
			
			// If we found a match, set the match
			if (foundMatch) {
				foundConstructor = thisTestConstructor;
			}
		}
		
		// Now throw an exception if we didn't find a constructor
		if (foundConstructor == null) {
			List<String> paramClasses = new ArrayList<String>(classParam.length);
			for (Class<?> aClass : classParam) {
				paramClasses.add(aClass.getName());
			}
			throw new NoSuchMethodException("Could not find constructor for class: " + (clazz.getName() + " taking parameters of type: " + paramClasses));
		}
		
		return foundConstructor;
	}
}
