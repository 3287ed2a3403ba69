package com.dorratra.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Copies of object arrays with an element added, inserted or removed, and moves within an array.
 * The methods that return a new array make it with the component type given, so the caller can
 * cast it to that array type.
 */
public class ArrayUtilities
{
	private ArrayUtilities()
	{
	}

	private static Object[] newArray(Class componentType, int length)
	{
		return (Object[]) Array.newInstance(componentType, length);
	}

	/**
	 * @return a new array with the elements of first followed by those of second
	 */
	public static Object[] append(Object[] first, Object[] second, Class componentType)
	{
		Object[] result = newArray(componentType, first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * @return a new array with the element added at the end
	 */
	public static Object[] addElementToObjectArray(Object[] array, Object element, Class componentType)
	{
		return insertElementIntoObjectArray(array, element, array.length, componentType);
	}

	/**
	 * @return a new array with the element at the given index and the later elements moved up one
	 */
	public static Object[] insertElementIntoObjectArray(Object[] array, Object element, int index, Class componentType)
	{
		Object[] result = newArray(componentType, array.length + 1);
		System.arraycopy(array, 0, result, 0, index);
		result[index] = element;
		System.arraycopy(array, index, result, index + 1, array.length - index);
		return result;
	}

	/**
	 * @return a new array without the element at the given index
	 */
	public static Object[] removeIndexedElementFromObjectArray(Object[] array, int index, Class componentType)
	{
		Object[] result = newArray(componentType, array.length - 1);
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/**
	 * @return a new array without the first element equal to the one given, or a copy of the
	 *         array if none is
	 */
	public static Object[] removeEqualedElementFromObjectArray(Object[] array, Object element, Class componentType)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (element == null ? array[i] == null : element.equals(array[i]))
			{
				return removeIndexedElementFromObjectArray(array, i, componentType);
			}
		}
		return mutateArray(array, componentType);
	}

	/**
	 * Moves the element at the index to the front of the array, in place; the elements before it
	 * move back one.
	 */
	public static void moveElementToFront(Object[] array, int index)
	{
		Object element = array[index];
		System.arraycopy(array, 0, array, 1, index);
		array[0] = element;
	}

	/**
	 * Moves the element at the index to the end of the array, in place; the elements after it move
	 * forward one.
	 */
	public static void moveElementToBack(Object[] array, int index)
	{
		Object element = array[index];
		System.arraycopy(array, index + 1, array, index, array.length - index - 1);
		array[array.length - 1] = element;
	}

	/**
	 * @return the same elements in a new array of the component type given
	 */
	public static Object[] mutateArray(Object[] array, Class componentType)
	{
		Object[] result = newArray(componentType, array.length);
		System.arraycopy(array, 0, result, 0, array.length);
		return result;
	}

	/**
	 * Copies the elements of source into destination, which must be at least as long.
	 */
	public static void arraycopy(Object[] source, Object[] destination)
	{
		System.arraycopy(source, 0, destination, 0, source.length);
	}

	/**
	 * @return the remaining elements of the enumeration in an array of the component type given
	 */
	public static Object[] getArrayFromEnumeration(Enumeration enumeration, Class componentType)
	{
		List elements = new ArrayList();
		while (enumeration.hasMoreElements())
		{
			elements.add(enumeration.nextElement());
		}
		return elements.toArray(newArray(componentType, elements.size()));
	}
}
