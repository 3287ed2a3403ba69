/*
 * Keeps one ISharedElement in an atomic slot with an overflow queue. get takes the slot's element
 * or makes a fresh one, and offer returns an element to an empty slot or queues it if the slot is
 * taken. read waits until it holds the slot's element, returns a merged copy that also takes in
 * everything queued, and puts the reset original back. fTouched records activity since the last
 * read for hasNotChanged and shouldBeHarvested.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class SharedDataStructure2 implements IInstanceFactoryRepository {
	
	private volatile boolean fTouched = false;
	private final AtomicReference<ISharedElement> sharedValue = new AtomicReference<ISharedElement>();
	private ConcurrentLinkedQueue<ISharedElement> concurrentElement = new ConcurrentLinkedQueue<ISharedElement>();
	
	
	private final ISharedElement kInstancer;
    
    private volatile boolean fShutOff = false;
	
	public SharedDataStructure2(ISharedElement instance)
	{
		kInstancer = instance;
		reset();
	}
	
	public void offer(ISharedElement offered)
	{
			fTouched = true;
			if (!sharedValue.compareAndSet(null, offered))
			{
				concurrentElement.offer(offered);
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
		//we need to read to get something, no data should not be the reason to break flow
		ISharedElement tryGet = null;
		// Spins without sleeping while a writer holds the element, until that writer's offer puts
		// one back.
		do
		{
			tryGet = sharedValue.getAndSet(null);  
		} while (tryGet == null);
		fTouched = false;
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
		// If a writer filled the slot meanwhile, its element is merged into the original before
		// retrying, so no update is lost.
		while (!sharedValue.compareAndSet(null, tryGet))
		{
			ISharedElement other = sharedValue.getAndSet(null);
			if (other != null)
			{
				tryGet.merge(other);
			}
		}
		//in case some changes made in concurrent queue and got tried to be set back, we will be here
		//to hopefully consolidate them
		ISharedElement polled;
		// Queued elements go into the returned copy, not the original, so each counts only in this
		// read.
		do
		{
			polled = concurrentElement.poll();
			if (polled == null)
			{
				break;
			}
			result.merge(polled);
		} while (true);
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
		return !fTouched;
	}

    public boolean shouldBeHarvested() {
        return (!kInstancer.shouldBeConsumendOnRead() || fTouched);
    }
    
	public void update(IUpdater updater, long value, long startTime,
			long endTime) {
		update(updater, value, startTime,0);
	}

	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}
	
	public ISharedElement getSharedElementInstance()
	{
		return kInstancer.getSharedElementInstance();
	}
	/**
	 * With b true, read has just refilled the slot, so offering its copy sends it to the queue, to
	 * be merged into the next read's result.
	 */
	public void cleanup(boolean b)
	{
		if (b)
		{
			offer(read());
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
