package com.dorratra.util.adt;

import com.dorratra.util.IComparer;

/**
 * A priority queue kept as a binary heap in an array. dequeue() returns the element that the
 * comparer orders first: the one for which IComparer_compare(element, other) is &lt;= 0 against
 * every other element. Not synchronized.
 */
public class PriorityQueue
{
    private static final int kDefaultInitialSize = 16;

    private final IComparer fComparer;
    private Object[] fHeap;
    private int fSize;

    public PriorityQueue(IComparer comparer)
    {
        this(comparer, kDefaultInitialSize);
    }

    public PriorityQueue(IComparer comparer, int initialSize)
    {
        fComparer = comparer;
        fHeap = new Object[Math.max(1, initialSize)];
        fSize = 0;
    }

    public void insert(Object element)
    {
        if (fSize == fHeap.length)
        {
            Object[] larger = new Object[fHeap.length * 2];
            System.arraycopy(fHeap, 0, larger, 0, fSize);
            fHeap = larger;
        }
        fHeap[fSize] = element;
        siftUp(fSize);
        fSize++;
    }

    /**
     * Removes and returns the first element.
     * @return the first element, or null when the queue is empty
     */
    public Object dequeue()
    {
        if (fSize == 0)
        {
            return null;
        }
        Object first = fHeap[0];
        removeAt(0);
        return first;
    }

    /**
     * Removes one occurrence of element, found with equals().
     * @return whether the element was in the queue
     */
    public boolean remove(Object element)
    {
        for (int i = 0; i < fSize; i++)
        {
            if (element == null ? fHeap[i] == null : element.equals(fHeap[i]))
            {
                removeAt(i);
                return true;
            }
        }
        return false;
    }

    private void removeAt(int index)
    {
        fSize--;
        Object last = fHeap[fSize];
        fHeap[fSize] = null;
        if (index < fSize)
        {
            fHeap[index] = last;
            siftDown(index);
            if (fHeap[index] == last)
            {
                siftUp(index);
            }
        }
    }

    private void siftUp(int index)
    {
        Object element = fHeap[index];
        while (index > 0)
        {
            int parent = (index - 1) / 2;
            if (fComparer.IComparer_compare(element, fHeap[parent]) >= 0)
            {
                break;
            }
            fHeap[index] = fHeap[parent];
            index = parent;
        }
        fHeap[index] = element;
    }

    private void siftDown(int index)
    {
        Object element = fHeap[index];
        int half = fSize / 2;
        while (index < half)
        {
            int child = 2 * index + 1;
            int right = child + 1;
            if (right < fSize && fComparer.IComparer_compare(fHeap[right], fHeap[child]) < 0)
            {
                child = right;
            }
            if (fComparer.IComparer_compare(element, fHeap[child]) <= 0)
            {
                break;
            }
            fHeap[index] = fHeap[child];
            index = child;
        }
        fHeap[index] = element;
    }
}
