/*
 * Provides bounded collections that keep the elements with the largest values. create picks an
 * implementation by capacity: zero or less gives a heap that discards everything, 1 gives a
 * single-slot heap, and more gives a deduplicating priority queue. Every insert returns the
 * element it discarded, which is either the new element or one it evicted, and returns null when
 * nothing was discarded.
 */
package com.dorratra.introscope.agent.filter.sampling;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

final class StatisticalHeap {

	private static final StatisticalElement[] NO_ELEMENTS = new StatisticalElement[0];

	/**
	 * Inserting always hands back the new element, so nothing is ever kept.
	 */
	private static final IStatisticalHeap EMPTY = new IStatisticalHeap() {
		@Override
		public StatisticalElement[] toArray() {
		    return NO_ELEMENTS;
		}
		@Override
		public StatisticalElement insert(StatisticalElement e) {
			return e;
		}		
	};
	
	/**
	 * Priority queue that keeps up to capacity elements with the largest values, at most one per id.
	 */
	static final class PriorityQueueHeap extends PriorityQueue<StatisticalElement> implements IStatisticalHeap {
		private static final long serialVersionUID = 8686067490548928875L;
		
		private final int capacity;
		private final Map<String, StatisticalElement> deduping;
		
		PriorityQueueHeap(int capacity) {
			super(capacity, StatisticalElement.COMPARATOR);
			this.capacity = capacity;
			deduping = new HashMap<String, StatisticalElement>(capacity); 
		}
		
		@Override
		public synchronized StatisticalElement insert(StatisticalElement e) {
            if (size() < capacity) {
                StatisticalElement duplicateOf = deduping.get(e.id);
                if (duplicateOf == null) {
                    add(e);
                    deduping.put(e.id, e);
                    return null;
                }
                // Below capacity, a duplicate id survives only if its value is strictly larger,
                // and the older element is then returned as discarded.
                if (e.value <= duplicateOf.value) {
                    return e;  
                }
                remove(duplicateOf); //remove duplicate
                deduping.put(e.id, e);
                add(e);
                return duplicateOf;
            }

            StatisticalElement discarded;
            // The head is the smallest value because of the ascending comparator.
            if (e.value <= this.peek().value) {
                return e;  //return new element as discarded (element is not added since it is smaller than smallest one in queue)
            }
            
            StatisticalElement duplicateOf = deduping.get(e.id);
            
            if (duplicateOf == null) {
                discarded = poll();  //remove smallest element
                deduping.remove(discarded.id);
                add(e);
                deduping.put(e.id, e);
            }
            else {
                // An element larger than the minimum can still be rejected when the same id
                // already holds an equal or larger value.
                if (e.value <= duplicateOf.value) {
                    return e;  //return new element as discarded (element is not added since it is smaller than the same one in queue)
                }
                    
                remove(duplicateOf);
                discarded = duplicateOf;
                add(e);
                deduping.put(e.id, e);
            }
			return discarded;
		}
		
		@Override
		public synchronized StatisticalElement[] toArray() {
			// The array follows the queue's internal heap layout, not sorted order.
			return super.toArray(new StatisticalElement[size()]);
		}
	}
	
    static final class SingleElementHeap implements IStatisticalHeap {

        /**
         * Despite its name, this field keeps the largest value seen so far, and ids are not
         * deduplicated.
         */
        private StatisticalElement small; //smallest value to the moment
        
        @Override
        public synchronized StatisticalElement insert(StatisticalElement e) {
            if (small == null) {
                small = e;
                return null;
            }
            // For example, holding 5, inserting 3 returns 3, and inserting 9 keeps the 9 and
            // returns the 5.
            if (e.value <= small.value) {
                return e;
            }
            StatisticalElement discarded = small;
            small = e;
            return discarded;
        }

        @Override
        public synchronized StatisticalElement[] toArray() {
            if (small == null) {
                return NO_ELEMENTS;
            }
            return new StatisticalElement[]{small};
        }
        
    }
    
	static final IStatisticalHeap create(int capacity) {
		if (capacity <= 0) {
			return EMPTY;
		}
	    if (capacity == 1) {
	        return new SingleElementHeap();
	    }
		return new PriorityQueueHeap(capacity);
	}
}
