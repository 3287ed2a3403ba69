/*
 * Keeps one ISharedElement in an atomic slot that one thread at a time claims: get swaps the slot
 * to null and waits until it gets the element, and offer puts it back. update applies an IUpdater
 * between these two steps. read copies the claimed element into a fresh instance before resetting
 * and returning the original, so writers and the reader take turns on the same object.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure implements IRepository {
	
	private final AtomicReference<ISharedElement> sharedValue = new AtomicReference<ISharedElement>();
	
	private final ISharedElement kInstance;
    
    private volatile boolean fShutOff = false;
	
	public SharedDataStructure(ISharedElement instance)
	{
		kInstance = instance;
		sharedValue.set(kInstance);
	}
	
	public void offer(ISharedElement offered)
	{
		sharedValue.set(offered);
	}
	

	public String toString()
	{
		return Thread.currentThread().getName()+" value = "+sharedValue.get();
	}
	
	public ISharedElement get()
	{
		// Retries every millisecond while another thread holds the element; an interrupt is
		// swallowed and the loop goes on.
		while(true)
		{
			ISharedElement tryGet = sharedValue.getAndSet(null);
			if (tryGet != null)
			{
				return tryGet;
			}
			//keep trying to hog sharedValue.getAndSet until you get it, then return.
			
			try {Thread.sleep(1);} catch (InterruptedException ex) {}
		}
	}
	
	public void reset()
	{
		sharedValue.set(kInstance.getSharedElementInstance());
	}

	/**
	 * Returns a copy; the original is reset fully when consumed on read, otherwise only its min
	 * and max are reset, and it is then put back.
	 */
	public ISharedElement read()
	{
		ISharedElement tryGet = get();
		ISharedElement result = tryGet.getSharedElementInstance() ;
		result.merge(tryGet);
		if (tryGet.shouldBeConsumendOnRead())
		{
			tryGet.reset();
		}
		else
		{
			tryGet.resetMinMax();
		}
		offer(tryGet);
		return result;
	}	
	
	public ISharedElement read(ISharedElement result)
	{
		ISharedElement current = read();
		result.merge(current);
		return result;
	}

	
	public IRepository getInstance(ISharedElement instance)
	{
		return new SharedDataStructure(instance);
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		ISharedElement element = get();
		updater.update(element, value, startTime);
		offer(element);
	}

	public boolean hasNotChanged() {
		return false;
	}

    public boolean shouldBeHarvested() {
        return true;
    }
    
	public void update(IUpdater updater, long value, long startTime,
			long endTime) {
		update(updater, value, startTime,0);
	}

	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}
    public void cleanup(boolean b)
    {
        if (!b) reset();
    }
    
    public void setShutOff(boolean shutOff) {
        fShutOff = shutOff;
    }
    
    public boolean isShutOff() {
        return fShutOff;
    }
}
