/*
 * Collects ISharedElement data, counters included, through one atomic slot whose holder alone uses
 * the element. Writers (update, increase, decrease) take the slot's element or a fresh one from
 * the prototype, change it and offer it back. Offer merges in any element another writer stored
 * meanwhile, so concurrent changes combine rather than overwrite. read merges the held element
 * into the caller's result, resets it and offers it back.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure3 implements ICounterRepository {
	
	private final AtomicReference<ISharedElement> sharedValue = new AtomicReference<ISharedElement>();

	private static final int[] sleepTimes = new int[]{30,50, 170, 370, 190, 10};   
	private static final int sizeSleep = 5;
	private int sleepCount = 0;
	
	private final ISharedElement kInstancer;
	
	private volatile boolean fTouched;
    
    private volatile boolean fShutOff = false;
	
	public SharedDataStructure3(ISharedElement instance)
	{
		kInstancer = instance;
		reset();
	}
	
	/**
	 * Example: A holds an element with count 3 and the slot is empty; B increases a fresh element
	 * by 2 and stores it; A's compareAndSet fails, so A takes B's element, merges to 5 and stores
	 * that.
	 */
	public void offer(ISharedElement offered)
	{
		//merge whatever is stored into the offered element until the slot is free
		while(!sharedValue.compareAndSet(null, offered))
		{
			fTouched = true;
			ISharedElement tryGet = null;
	    	// Spins because another writer may empty the slot between the failed compareAndSet and
	    	// this swap.
	    	do
	    	{
	    		tryGet = sharedValue.getAndSet(null);
	    	} while (tryGet == null);
			offered.merge(tryGet);
		}
	}
	

	public String toString()
	{
		return Thread.currentThread().getName()+" value = "+sharedValue.get();
	}
	
	public ISharedElement get()
	{
		fTouched = true;
		ISharedElement tryGet = sharedValue.getAndSet(null);
		if (tryGet != null)
		{
			return tryGet;
		} 
		return kInstancer.getSharedElementInstance();
	}
	
	public void reset()
	{
		fTouched = true;
		sharedValue.set(kInstancer.getSharedElementInstance());
	}

	public ISharedElement read()
	{
		ISharedElement result = kInstancer.getSharedElementInstance();
		return read(result);
	}	
	
	public ISharedElement read(ISharedElement result)
	{
		//we need to read to get something, no data should not be the reason to break flow
		ISharedElement tryGet = null;
		do
		{
			tryGet = sharedValue.getAndSet(null);  
		} while (tryGet == null);
		// Cleared before the offer below, so a collision during that offer marks the repository
		// touched again.
		fTouched = false;
		
		result.merge(tryGet);
		if (tryGet.shouldBeConsumendOnRead())
		{
			tryGet.reset();
		}
		else
		{
			tryGet.resetMinMax();
		}
		// Offering back also folds in any element a writer stored while the slot was empty.
		offer(tryGet);
		return result;
	}
	
	
	public IRepository getInstance(ISharedElement instance)
	{
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) 
    {
		fTouched = true;
		ISharedElement element = sharedValue.getAndSet(null);
		if (element == null)
		{
			element = kInstancer.getSharedElementInstance();
		}
		updater.update(element, value, startTime);
		offer(element);
	}

	public boolean hasNotChanged() {
		return !fTouched;
	}

	public void update(IUpdater updater, long value, long startTime, long endTime) 
    {
		update(updater, value, startTime,0);
	}

	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

	/**
	 * Harvest when the element is not consumed on read, or when it was touched since the last
	 * read.
	 */
	public boolean shouldBeHarvested() {
	    return (!kInstancer.shouldBeConsumendOnRead() || fTouched);
    }
    
	public void increase(long value)
    {
        fTouched = true;
        ISharedElement element = sharedValue.getAndSet(null);
        if (element == null)
        {
            element = kInstancer.getSharedElementInstance();
        }
        element.increase(value);
        offer(element);
    }

    
	public void decrease(long value) 
    {
        fTouched = true;
        ISharedElement element = sharedValue.getAndSet(null);
        if (element == null)
        {
            element = kInstancer.getSharedElementInstance();
        }
        element.decrease(value);
        offer(element);
        
    }
	public ISharedElement getSharedElementInstance()
	{
		return kInstancer.getSharedElementInstance();
	}

	public void cleanup(boolean offerBack)
    {
        if (!offerBack) reset();
    }    
    
    public void setShutOff(boolean shutOff) {
        fShutOff = shutOff;
    }
    
    public boolean isShutOff() {
        return fShutOff;
    }
}
