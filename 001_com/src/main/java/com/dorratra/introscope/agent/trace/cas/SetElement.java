/*
 * Pairs a key with an ITransactionElement so the pair can be stored and found by key. hashCode and
 * equality depend only on the key, while navigation, depth, validity and touch-time calls go to
 * the wrapped element. Subscriber, filter-bit, feature-indicant and app-map-stamp calls are
 * answered here with null, zero or nothing, and publish or remove notices throw when assertions
 * are enabled.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.wilyassert.Assertion;

import java.util.Iterator;

public class SetElement implements ITransactionElement {

	final Object key;
	public final ITransactionElement element;
	final int hashcode;
	
	public SetElement(Object key, ITransactionElement element)
	{
		this.key = key;
		this.element = element;
		// The key's hash is computed once here, so the key must be non-null, and a key that could
		// change must not change while the element sits in a hash-based collection.
		hashcode = this.key.hashCode();
	}
	
    public int hashCode() {
        return hashcode;
    }

    /**
     * Two SetElements are equal when their keys are identical or equal, whatever they wrap; any
     * other type, including String, is unequal.
     */
    public boolean equals(Object o)
    {
    	if (o==this) { return true; }
        if (o == null)
        {
        	return false;
        }
        if (o instanceof SetElement)
        {
        	SetElement e = (SetElement)o;
        	if (e.key == key)
        	{
        		return true;
        	}
        	return e.key.equals(key);
        	
        }
        else if (o instanceof String)
        {
        }
    	return false;
    }

    /**
     * Lets a bare key match this element without being wrapped first; identity is tested before
     * equals.
     */
    public boolean equalsObject(Object otherKey)
    {
    	if (otherKey == key) { return true; }
    	return otherKey.equals(key);
    }

    
    public String toString()
    {
    	return "["+key+"]"+element;
    }

	public ITransactionElement getParent() {
		return element.getParent();
	}

	public Iterator iterateChildren() {
		return element.iterateChildren();
	}

	public int countChildren() {
		return element.countChildren();
	}

	public ITransactionElement goToChild(
			Object childKey,
			ITransactionElementProvider elementProvider) {
		return element.goToChild(childKey, elementProvider);
	}

	public boolean isLastInTransaction() {
		return element.isLastInTransaction();
	}

	public ITransactionElement goToChildEndTransaction(
			Object childKey,
			int tracerIndex,
			IStackElement currentData,
			ITransactionElementProvider elementProvider) {
		return element.goToChildEndTransaction(childKey, tracerIndex, currentData, elementProvider);
	}

	public ITransactionElement goToChildStartTransaction(
			Object childKey,
			int tracerIndex,
			IStackElement currentData,
			ITransactionElementProvider elementProvider) {
		return element.goToChildStartTransaction(childKey, tracerIndex, currentData, elementProvider);
	}

	/**
	 * Does nothing; termination is not passed on to the wrapped element.
	 */
	public void terminateTransaction(String key) {
	}

	public boolean hasChildren() {
		return element.hasChildren();
	}

	public ITransactionElement goToChild(
			Object keyToNextStep,
			IStackElement currentData,
			ITransactionElementProvider elementProvider) {
		return element.goToChild(keyToNextStep, currentData, elementProvider);
	}

	/**
	 * The wrapper reports no subscribers of its own, so callers get null rather than the wrapped
	 * element's subscribers.
	 */
	public IErrorSubscriber getErrorSubscriber()
	{
		return null;
	}
	
	public IStallSubscriber getStallSubscriber()
	{
		return null;
	}
	
	public IFaultSubscriber getFaultSubscriber()
	{
		return null;
	}

	public ITransactionElement touch(long currentSystemTime)
    {
            return element.touch(currentSystemTime);
    }

	public ITransactionElement touch()
    {
            return element.touch();
    }
	

	public void markReadTime(long currentSystemTime)
    {
            element.markReadTime(currentSystemTime);
    }

	public boolean wasTouchedSinceLastReadTime()
    {
            return element.wasTouchedSinceLastReadTime();
    }

	public ITransactionElement getElement() {
		return element;
	}

	public ITransactionElement getNextOnEndTransaction() {
		return element.getNextOnEndTransaction();
	}

	public long getFilterEnablerBit() {
		return 0;
	}

	public long lastTouched() {
		return element.lastTouched();
	}

	/**
	 * With assertions enabled a call here throws to signal misuse; otherwise it is ignored.
	 */
	public void notifyPublished() {
		if (Assertion.isEnabled())
		{
			throw new IllegalArgumentException("this method should not be called on a SetElement");
		}
	}

	public void notifyRemoved() {
		if (Assertion.isEnabled())
		{
			throw new IllegalArgumentException("this method should not be called on a SetElement");
		}
	}

	public boolean isNotValid() {
		return element.isNotValid();
	}

	public short getDepth() 
	{
		return element.getDepth();
	}

	public void resetAppMapStamp() {}

	public int getAgentFeatureIndicant() {
		return 0;
	}

	public void setAgentFeatureIndicant(int agentFeatureIndicant) {
	}

}
