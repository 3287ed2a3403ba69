package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

/**
 * Lightweight base class to be extended by gatherers of value of countable 
 * duration such as an exception. Instead of pointing to a datastructure and implementing all calls directly this class 
 * will construct its own engine to gather the data
 * 
 */
public class CountMetricGathererWrapper extends MetricGathererWrapper {

	/**
	 * Shared by every factory instance; a write through an instance from getFactory lands in this
	 * one counter, not in a per-element counter.
	 */
	private static final HCFluctuatingCounter kNullEngine = new HCFluctuatingCounter();
	private final HCFluctuatingCounter engine;
	
	/**
	 * Both factories use the one-argument constructor, so both share kNullEngine; instances that
	 * hold real data come from getSharedElementInstance.
	 */
	private static final CountMetricGathererWrapper kConsumedInstancer = new CountMetricGathererWrapper(true);
	private static final CountMetricGathererWrapper kNonConsumedInstancer = new CountMetricGathererWrapper(false);
	
	/**
	 * Always returns one of the two static instances, never a new object.
	 */
	public static CountMetricGathererWrapper getFactory(boolean shouldBeConsumed) {
		return shouldBeConsumed ? kConsumedInstancer : kNonConsumedInstancer;
	}
	
	private CountMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
		this(shouldBeConsumedOnRead, true);
	} //CountMetricGathererWrapper
	
	private CountMetricGathererWrapper(boolean shouldBeConsumedOnRead, boolean isOnlyInstancer) {
		super(shouldBeConsumedOnRead);
		// Factory instances share kNullEngine; each shared element gets its own counter.
		this.engine = 	isOnlyInstancer ? kNullEngine : new HCFluctuatingCounter();			
		
	} //CountMetricGathererWrapper
	
	/**
	 * This counts as a data point: it replaces the value, widens min/max and adds one to the
	 * count.
	 */
	public void setValue(long value) {
		getEngine().setValueUnsync(value);
		
	} //setValue
	
	public long getValue() {
	
		return getEngine().getValue();
	}
	
	private HCFluctuatingCounter getEngine() {
		return engine;
		
	} //getEngine
	
	/**
	 * Always null; per-element instances come from getSharedElementInstance.
	 */
	public IGathererElement getInstance() {
		return null;
	} //getInstance

	public final ISharedElement getSharedElementInstance() {
		// Each call builds a new wrapper with its own counter and keeps this wrapper's
		// consume-on-read flag.
		return new CountMetricGathererWrapper(shouldBeConsumendOnRead(), false);
		
	} //getSharedElementInstance
	
 
	public long getCount() {
		return getEngine().fCount;
	}

	
	public long getMaximum() {
		return getEngine().fMaximum;
	}


	public long getMinimum() {
		return getEngine().fMinimum;
	}

	protected void specificCombine(ISharedElement offered) {
		getEngine().		
				add(offered.getValue(), 
						offered.getCount(), 
						offered.getMinimum(), 
						offered.getMaximum());
		
	} //specificCombine
	
	protected void forceSpecificCombine(ISharedElement offered) {
		getEngine().		
				forceAdd(offered.getValue(), 
						offered.getCount(), 
						offered.getMinimum(), 
						offered.getMaximum());
	} //forceSpecificCombine
	
	public void reset() {
		getEngine().reset();
		
	} //reset

	public void combineValue(long l) {
		getEngine().add(l);
	} //combineValue	
	
	/**
	 * Unsynchronized counter instantiated for each shared instance of the wrapper.
	 */
	public static class HCFluctuatingCounter {
		long fValue; //most recent value found (for accumulation)
		long fCount; //the count of combined values (for average)
		long fMinimum; //the smallest known value
		long fMaximum; //the largest known value
		
		/**
		 * Adds one element to this counter
		 * <p>
		 * Adds value to this element&#8217;s accumulated value, increments data point 
		 * count, and updates min/max values accordingly. Does nothing if count is zero.
		 */
		public void add(long value, long count, long min, long max) {
			// An offered element with count zero carries no data; skipping it keeps its zero
			// min/max from replacing real bounds. forceAdd applies it regardless.
			if(count == 0) {
				//nothing to do 
				return;
			}
			
			forceAdd(value, count, min, max);
		} //add
		
		/**
		 * When fCount is zero, the offered min and max replace the bounds outright; afterwards the
		 * bounds are widened to cover the running total. Example: empty counter, forceAdd(5,1,5,5)
		 * gives value 5, min 5, max 5, count 1; then forceAdd(-8,1,-8,-8) gives value -3, min -8,
		 * max 5, count 2.
		 */
		public void forceAdd(long value, long count, long min, long max) {
		
			fValue += value; //accumulate	
			
			//Use data point count to determine if any data has been added;
			//do not just check for previous min/max of zero.
			if ((fCount == 0) || min < fMinimum) {				
				fMinimum = min;
			}
			
			// Compares the accumulated total, not the offered value.
			if (fValue < fMinimum) {
				fMinimum = fValue;
			}

			if ((fCount == 0) || max > fMaximum) {			
				fMaximum = max;
			}

			if (fValue > fMaximum) {
				fMaximum = fValue;
			}

			// Updated last because the checks above use fCount == 0 to detect the first data.
			fCount += count;
		} //forceAdd
		

		/**
		 * Zero count makes the next add or setValue treat its data as the first point.
		 */
		public void reset() {
			fValue = 0L;
			fCount = 0L;
			fMinimum = 0L;
			fMaximum = 0L;
			
		}

		/**
		 * The snapshot is a separate object; later changes to this counter do not reach it.
		 */
		public HCFluctuatingCounter getBookmark() {
			//return bookmark
			HCFluctuatingCounter result = new HCFluctuatingCounter();
			
			result.fCount = fCount;
			result.fValue = fValue;
			result.fMinimum = fMinimum;
			result.fMaximum = fMaximum;
			
			return result;
		}

		public long getValue() {
			return fValue;
		}
		
		public long getMinimum() {
			return fMinimum;
		}
		
		public long getMaximum() {
			return fMaximum;
		}		

		protected void directSetIntValue(long l) {
			fValue = l;
		}

		protected void directSetIntMinimum(long l) {
			fMinimum = l;
		}

		protected void directSetIntMaximum(long l) {
			fMaximum = l;
		}

		/**
		 * Goes through setValueUnsync, so the new total counts as one data point. Example: value
		 * 4, add(3) sets value 7 and count + 1.
		 */
		public void add(long delta) {
			setValueUnsync(getValue() + delta);
		} //add
		
		/**
		 * Each step counts as a data point; increase only moves the maximum, decrease only the
		 * minimum.
		 */
		public void increase() {

			fValue++;
			fCount++;
			if (this.fValue > getMaximum()) {				
				directSetIntMaximum(this.fValue);
			} //if not getMax
			 
			

		} //increase
		
		public void decrease() {

			fValue--;
			fCount++;
			
			if (this.fValue < getMinimum()) {
				directSetIntMinimum(this.fValue);
			} 
		} //decrease
		

		/**
		 * Bounds are synced before the count is incremented so fCount == 0 still marks the first
		 * point.
		 */
		void setValueUnsync(long l) {
			directSetIntValue(l);
			syncSinglePointBounds(l);

			incrementDataPointCountNonSync();
		}
		
		/**
		 * Updates the non-sync min and max through a comparison between the min and max 
		 * values with the newly changed value
		 * depend on the count value to determine whether the min and max value
		 * has been initialized
		 * 
		 * @param pNewValue
		 */
		protected void syncSinglePointBounds(long pNewValue)
		{
			if(fCount > 0)
			{
				if (pNewValue > fMaximum)
					fMaximum = pNewValue;
	
				if (pNewValue < fMinimum)
					fMinimum = pNewValue;
			}
			else
			{
				
				// On the first point both bounds are set to the value. Example: first
				// value 7 gives min 7, max 7.
				fMinimum = pNewValue;
				fMaximum = pNewValue;
			}
		}
		
		/**
		 * Increments the non-sync data point count by one.
		 */
		protected final void incrementDataPointCountNonSync()
		{
			fCount++;
		}
		
		/**
		 * Increments the non-sync data point count by the given count
		 */
		protected final void incrementDataPointCountNonSync(long pDeltaCount)
		{
			fCount += pDeltaCount;
		}
		

		public String toString() {
			// Order is value;count;max;min, with max before min.
			return fValue + ";" + fCount + ";" + fMaximum + ";" + fMinimum;
		}

	}//HCFluctuatingCounter


	/**
	 * Time goes to the superclass; the value is added as a delta that counts as one data point.
	 */
	public void merge(long argEnd, long l) {
		super.combineTime(l);
		getEngine().add(argEnd);
	}

	public void merge(int caught, long gatherDur) {
		super.combineTime(gatherDur);
		getEngine().add(caught);
	}

	protected void decrease() {
		getEngine().decrease();		
	}

	protected void increase() {
		getEngine().increase();
	} //increase

	@Override
	public String toString() {
		return super.toString() + ';' + getEngine().toString();
		
	} //toString

	@Override
	public void resetMinMax() {
		// The count is cleared too, so the next setValue treats its value as the first point;
		// fValue is kept.
		getEngine().fMinimum = 0;
		getEngine().fMaximum = 0;
		getEngine().fCount = 0;
	}

	

	
} //CountMetricGathererWrapper
