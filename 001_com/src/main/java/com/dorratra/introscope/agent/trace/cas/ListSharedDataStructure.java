/*
 * Collects ISharedElement data from many threads through a lock-free queue plus a published value.
 * Writers call update, which takes a pending element from get (or a fresh one from the prototype)
 * and applies the IUpdater. Then offer merges every other pending element into it and both queues
 * and publishes it. Readers take the published value with read, which puts a fresh instance in its
 * place.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class ListSharedDataStructure implements IRepository {

    private volatile boolean fShutOff = false;
    
	/**
	 * Pending updates handed out by {@link #get()} and returned by {@link #offer(ISharedElement)}.
	 */
	private final ConcurrentLinkedQueue offeredUpdates = new ConcurrentLinkedQueue();
	private final AtomicReference sharedValue = new AtomicReference();
	
	/**
	 * Prototype supplying fresh elements; with the no-arg constructor it is null, and reset then
	 * publishes null.
	 */
	private final ISharedElement kInstancer;
	
	
	public ListSharedDataStructure(ISharedElement instance)
	{
		kInstancer = instance;
		reset();
	}
	
	public ListSharedDataStructure()
	{
		this(null);
	}
	
	public void offer(ISharedElement offered)
	{
		// Drains the queue into offered, so with pending elements A and B, offered absorbs both
		// before it is queued and published.
		while (true)
		{
			ISharedElement other = (ISharedElement)offeredUpdates.poll();
			if (other == null)
			{
				/*
				 * Once all pending updates are merged in, the element is queued again and
				 * published as the shared value.
				 */
				offeredUpdates.add(offered);
				sharedValue.set(offered);
				return;
			}
			offered.merge(other);
		}
	}
	
	public String toString()
	{
		return Thread.currentThread().getName()+" value = "+sharedValue.get();
	}
	
	public ISharedElement get()
	{
		ISharedElement result = (ISharedElement)offeredUpdates.poll();
		if (result == null)
		{
			// nothing pending, so give back a new instance.
			return kInstancer.getSharedElementInstance(); 
		}
		return result;
	}
	
	/**
	 * Swaps in a fresh instance and merges the taken value into the caller's result, so the
	 * repository starts over.
	 */
	public ISharedElement read(ISharedElement result)
	{
		ISharedElement current = (ISharedElement)sharedValue.getAndSet(kInstancer.getSharedElementInstance());
		result.merge(current);
		return result;
	}		
	
	/*
	 * reading is a cheap operation, because the updating threads have already done the merging.
	 */
	public ISharedElement read()
	{
		ISharedElement result = (ISharedElement)sharedValue.get();
		reset();
		return result;
	}

	public void reset()
	{
		sharedValue.set(kInstancer == null ? null : kInstancer.getSharedElementInstance());
	}
	
	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		ISharedElement element = get();
		updater.update(element, value, startTime);
		offer(element);
	}

	public boolean hasNotChanged() {
		return false;
	}

	public void update(IUpdater updater, long value, long startTime,
			long endTime) {
		update(updater, value, startTime, 0);
	}

	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

    public boolean shouldBeHarvested() {
        return true;
    }
    
    /**
     * With offerBack true only the pending queue is dropped; otherwise only the published value is
     * replaced with a fresh instance.
     */
    public void cleanup(boolean offerBack)
    {
        if (offerBack)
        {
            offeredUpdates.clear();
        }
        else
        {
            reset();
        }
    }

    public void setShutOff(boolean shutOff) {
        fShutOff = shutOff;
    }
    
    public boolean isShutOff() {
        return fShutOff;
    }
}
