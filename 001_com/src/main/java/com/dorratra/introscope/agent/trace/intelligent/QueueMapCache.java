package com.dorratra.introscope.agent.trace.intelligent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

    /**
     * Bounded FIFO cache: once the queue is pre-filled, each successful add evicts the head, so
     * the queue length stays fixed.
     */
    public class QueueMapCache<K, V> {

        ConcurrentLinkedQueue<K> queue = new ConcurrentLinkedQueue<K>();
        ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();
        final QueueObserver<K,V> observer;
        
        public interface QueueObserver<K, V> {
        	public void elementRemoved(K key, V val);
        	public void elementAdded(K key, V val);
        }
        
        public QueueMapCache(QueueObserver<K,V> observer) {
        	this.observer = observer;
        }
        
        /**
         * Pre-fills the queue with a placeholder key, so the first real adds evict placeholders
         * instead of real entries; size sets the capacity.
         */
        public void initializeQueue(K entry, int size) {
        	for (int i = 0; i < size; i++) {
        		queue.add(entry);
        	}
        }

        // return true if the value was added; the oldest queue entry is evicted to make room for it.
        // return false if the key is already present, so calling this twice for the same key is harmless.
        public boolean addToQueue(K guid, V val) {
            if (map.putIfAbsent(guid, val) == null)
            {
                // Evicts before enqueuing. If the queue is empty, poll() returns null, nothing is
                // evicted and the queue grows.
                removeFromQueue();
                queue.add(guid);
                if (observer != null){
                    observer.elementAdded(guid, val);
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        
        public V getValue(K guid) {
        	return map.get(guid);
        }

        /**
         * Changes only the map. A key never queued here is never evicted.
         */
        public void updateValue(K guid, V val) {
        	map.put(guid, val);
        }

        
        /**
         * Removes the head element from the queue, removes its value from the map
         * and notifies the observer.
         */
        public void removeFromQueue() {
            K guid = queue.poll();
            if (guid != null)
            {
                V val = map.remove(guid);
                if (observer != null){
                    observer.elementRemoved(guid, val);
                }
            }
        }

        public ArrayList<K> getMapEntries() {
            // Snapshot copy of the queued keys, including any remaining placeholders.
            return new ArrayList<K>(queue);
        }

        /**
         * The observer is not notified, and the queue is left empty until initializeQueue is
         * called again.
         */
        public void init() {
            queue.clear();
            map.clear();
        }
    }
