package com.dorratra.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Makes an object when it is asked for, e.g. a window when it is first shown.
 */
public interface IObjectFactory
{
	public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException;
}
