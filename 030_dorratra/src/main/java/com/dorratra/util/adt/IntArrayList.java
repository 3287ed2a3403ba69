package com.dorratra.util.adt;

import java.util.NoSuchElementException;

/**
 * IntArrayList - a growable list of primitive ints, which avoids the
 * auto-boxing of every value that an ArrayList of Integers would need.
 */
public class IntArrayList
{
	/**
	 * Initial capacity for the no-arg constructor. The array doubles when full: 32, then 64, then
	 * 128.
	 */
	public static final int kDefaultCapacity = 32;
	
	/**
	 * interface for the object (to match the general list iteration method)
	 */
	public static interface IntListIterator
    {
    	public boolean hasNext();
    	
    	public boolean hasPrevious();
    	
    	public int next();
    	
    	public int previous();
    }
    
    /**
     * backing array
     */
    private int[] fList;
    
    /**
     * pointer that holds current index
     */
    private int fCurrentIndex;
    
    /** default c'tor.
	 */
	public IntArrayList()
	{
		this(kDefaultCapacity);
	}

	/** c'tor with the initial capacity of the array
	 * @param size - the init size of the array.
	 * @throws IllegalArgumentException - if the initial size is negative.	
	 */
	public IntArrayList(int size)
	{
		if (size < 0)
		{
			throw new IllegalArgumentException("illegal initial capacity: " + size);
		}
		
		// we automatically bump it to size 2 so there's room to "grow" right away
		if (size < 2)
		{
			// A length of 0 would stay 0 when doubled, so add() could never grow the array. 2
			// keeps doubling meaningful.
			size = 2;
		}
		
		fList = new int[size];
	}
    
    
    
    /**
     * add to the array, growing it if it is full. Not synchronized.
     * @param toAdd the value to add
     *
     */
    public void add(int toAdd)
    {
    	// do we need to resize the array?
    	if (fCurrentIndex == fList.length)
    	{
    		// yes, so let's grow the array!
    		increaseListCapacity();
    	}
    	
    	// add the item...
    	fList[fCurrentIndex++] = toAdd;
    }
    
    /**
     * used to increase the array max size.
     *
     */
    private void increaseListCapacity()
    {
    	//create a new array of the next capacity
    	int[] newList = new int[fList.length * 2];
    	
    	//copy the old list
    	System.arraycopy(fList, 0, newList, 0, fList.length);
    	
    	//set the new list reference
    	fList  = newList;
    	
    }
    
    /**
     * return the size of the int array
     * @return - result
     */
    public int size()
    {
    	// fCurrentIndex is both the element count and the next slot add() writes.
    	return fCurrentIndex;
    }
    
    /**
     * 
     * @param index - to get from the array
     * @return - the value at the index
     */
    public int get(int index)
    {
    	// Only the upper bound is checked here. A negative index fails on the array access with
    	// ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException.
    	if (index >= fCurrentIndex)
    	{
    		throw new IndexOutOfBoundsException("illegal index:" + index);
    	}
    	return fList[index];
    }
    
    
    /**
     * iterator interface over instance
     * @param index - the point where to start
     * @return - list iterator of index
     */
    public IntListIterator listIterator(int index)
    {
    	// index may equal size(), giving an iterator at the end whose previous() still works.
    	if ((index < 0) || (index > fCurrentIndex))
    	{
    		throw new IndexOutOfBoundsException("illegal index: " + index);
    	}
    	
    	// The iterator keeps the current array and size. Later adds are not seen by it, and after
    	// a growth it reads the old array.
    	return (new IntListIteratorImpl(index, fList, fCurrentIndex));
    }
    
    /**
     * implementation for the int array iterator
     *
     */
    private static class IntListIteratorImpl  implements IntListIterator
    {
    	private final int[] fList;
    	
    	private final int fListSize;
    	
    	private int fCurrentIndex;
    	
    	public IntListIteratorImpl(int startIndex, int[] list, int listSize)
    	{
    		// create the data structure
    		fList  = list;
    		fListSize = listSize;
    		fCurrentIndex = startIndex;
    	}
    	
    	/** 
    	 * hasNext method
    	 */
    	@Override
    	public boolean hasNext()
    	{
        	if (fCurrentIndex < fListSize)
        	{
        		return true;
        	}
        	return false;    		
    	}
    	
    	/** 
    	 * hasPrevious method
    	 */
    	@Override
    	public boolean hasPrevious()
    	{
        	if (fCurrentIndex > 0)
        	{
        		return true;
        	}
        	return false;    		
    	}
    	
    	/** 
    	 * next method
    	 */
    	@Override
    	public int next()
    	{
    		// Bounded by the size at creation, not fList.length, so spare capacity is never read.
    		if (fCurrentIndex == fListSize)
    		{
    			throw new NoSuchElementException();
    		}
    		
    		// get current and increment the index
    		return fList[fCurrentIndex++];
    	}
    	
    	/** 
    	 * previous method
    	 */
    	@Override
    	public int previous()
    	{
    		if (fCurrentIndex == 0)
    		{
    			throw new NoSuchElementException();
    		}
    		
    		//decrement the pointer
    		return fList[--fCurrentIndex];
    	}
    	
    		
    }

}
