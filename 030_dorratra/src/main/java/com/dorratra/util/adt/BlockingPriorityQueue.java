package com.dorratra.util.adt;

import com.dorratra.util.IComparer;

import java.util.concurrent.Semaphore;

/**
 * A PriorityQueue whose dequeue waits for an element. The semaphore count is raised by insert()
 * and lowered only by an acquire, never by remove(), so a woken waiter may find the queue empty
 * and must loop.
 */
public class BlockingPriorityQueue extends PriorityQueue
{
    private Semaphore fBlockingSemaphore;
    
    public BlockingPriorityQueue(IComparer comparer)
    {
        super(comparer);
        fBlockingSemaphore = new Semaphore(0);
    }
    
    public BlockingPriorityQueue(IComparer comparer, int initialSize)
    {
        super(comparer, initialSize);
        fBlockingSemaphore = new Semaphore(0);

    }
    
    private Object getLock()
    {
        return this;
    }
	
	// every insert has to release one ticket on the semaphore so a blocked
	// dequeue can pick the object up
    @Override
    public void insert(Object dsp)
    {    		
    		synchronized (getLock())
    		{
    		    super.insert(dsp);
    		}
    		
    		// Released outside the lock and after the element is in the queue, so a waiter woken
    		// by it can find the element.
    		fBlockingSemaphore.release();
    }

		@Override
		public boolean remove(Object dsp)
		{
    		boolean rc;
    		
    		synchronized (getLock())
    		{
    			rc = super.remove(dsp);
    		}
			
			return rc;
		}

    /** Will block until there is an object available
     */
		@Override
		public Object dequeue()
		{
			Object theObject = null;
			
			while (theObject == null)
			{
				try
                {
                    fBlockingSemaphore.acquire();
                }
                catch (InterruptedException ie)
                {
                    // if we were interrupted, then we want to retry
                    // the acquire (but first release the ticket from
                    // the "other" interruption).
                    fBlockingSemaphore.release();
                }

				/*
				 *  only a thread that got past the semaphore can get in here;
				 *  if the queue turned out to be empty, go back to waiting.
				 */
				synchronized (getLock())
        		{
				    theObject = super.dequeue();
        		}
			}
			
			return theObject;
		}
		
        /**
         * Like dequeue(), but an interrupt while waiting leaves as InterruptedException instead of
         * being retried.
         */
        public Object interruptableDequeue()
            throws InterruptedException 
        {
            Object theObject = null;
            
            while (theObject == null)
            {
                fBlockingSemaphore.acquire();

                /*
                 *  only a thread that got past the semaphore can get in here;
                 *  if the queue turned out to be empty, go back to waiting.
                 */
                synchronized (getLock())
                {
                    theObject = super.dequeue();
                }
            }
            
            return theObject;
        }
}
