package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A least-recently-used cache.  The key of put() and get() are Object's and
 * therefore this collection does not deal with "primitive" types, but with 
 * objects only.  This does not mean that the type cannot be a 
 * "wrapped" value (i.e. java.lang.Integer), it just means that
 * the put/get methods do not have an unique signature that works
 * well with using "int" instead.
 * 
 * When the cache is full, the least recently used entry is evicted to make
 * room for a new one.
 */
public class Cache
{
    // the maximum number of entries (-1 for no maximum)
    private final int fMaxSize;
    /**
     * When true, put() also records value to key in fReverseLookup so reverseGet() works. A value
     * put under several keys maps to the last of them.
     */
    private final boolean fUniqueValues;
    
    // the actual data structure
    private final HashMap fLookup;
    private final HashMap fReverseLookup;
    /**
     * Cached shallow copy of fLookup for keySnapshot(); null means stale. Every change to the key
     * set must set it to null. get() only reorders the list and leaves it.
     */
    private HashMap fSnapshot;
    
    // the optimized linked list of all the items in the cache.
    // fFirst is the least recently used item
    // fLast is the most recently used item
    private ValueWrapper fFirst;
    private ValueWrapper fLast;
    
    /**
     * Default is no max size, no reverse lookup available
     */
    public Cache()
    {
        // Unbounded and without reverse lookup, so reverseGet() throws IllegalStateException.
        this(-1, false);
    }
    
    /**
     * Constructor declaring the max size of the cache.
     * <h2>throws</h2>
     * <ul>
     * <li>IllegalArgumentException - if the max size is &lt; -1</li>
     * </ul>
     * 
     * @param maxSize 
     * The maximum number of entries to keep in the cache at one time
     */
    public Cache(int maxSize)
    {
        this(maxSize, false);
    }
    
    /**
     * 
     * @param maxSize
     * Max size of cache (-1 for no max size)
     * @param uniqueValues
     * Are the values in the cache unique?
     * @throws IllegalArgumentException - if the max size is &lt; -1
     */
    public Cache(int maxSize, boolean uniqueValues)
    {
        // 0 is allowed and makes put() do nothing; -1 means unbounded.
        if (maxSize < -1)
        {
            throw new IllegalArgumentException("the cache size must be at least " +
                                               "zero (or -1 if no max size)");
        }
        
        fMaxSize = maxSize;
        fUniqueValues = uniqueValues;
        
        fLookup = new HashMap();
        fReverseLookup = new HashMap();
        fSnapshot = null;
        fFirst = null;
        fLast = null;
    }
    
    /** flush the cache.
     */
    public synchronized void clear()
    {
        // first make sure we notify of all items going away
        for (Iterator it = fLookup.values().iterator(); it.hasNext();)
        {
            objectRemoved(((ValueWrapper)it.next()).fValue);
        }
        
        // now we can clear the cache
        fLookup.clear();
        fReverseLookup.clear();
        fSnapshot = null;
        fFirst = null;
        fLast = null;
    }
    
    /**
     * Get a snapshot of the current keys.  Changes to the cache are NOT
     * reflected in the returned set (changes to the cache will cause a new
     * snapshot to be created the next time it is needed).
     * 
     * Rather than creating a copy each time this call is made, a new copy
     * is made only if the cache has changed since the last snapshot.
     * 
     * @return
     * A set of the keys of the map
     */
    public synchronized Set keySnapshot()
    {
        // the snapshot is reset whenever the collection is changed
        if (fSnapshot == null)
        {
            // A shallow clone: keys and wrappers are shared, but later puts and removes do not
            // change its key set.
            fSnapshot = (HashMap)fLookup.clone();
        }
        
        return fSnapshot.keySet();
    }
    
    public synchronized int size()
    {
        return fLookup.size();
    }
    
    /**
     * Get some value from the cache for the associated key.
     * 
     * @param key
     * The key to lookup
     * 
     * @return
     * The value stored in the cache (or null if not found)
     */
    public synchronized Object get(Object key)
    {
        ValueWrapper wrapper = (ValueWrapper)fLookup.get(key);

        // no object?
        if (wrapper == null)
        {
            return null;
        }

        // need to do some aging...
        updateItem(wrapper);

        // updateItem() moved the wrapper to fLast, so this key is now the last in line for
        // eviction.
        return wrapper.fValue;
    }

    
    /**
     * Inserts or replaces the value for key and makes it the most recently used. With fMaxSize 3
     * and three keys held, putting a fourth first evicts fFirst, notifying objectRemoved(), and
     * then links the new wrapper at fLast.
     */
    public synchronized void put(Object key, Object value)
    {
        // don't cache anything if the size if 0
        if (fMaxSize == 0) return;
        
        // check if we need to remove something due to *cache size*
        if ( (fMaxSize != -1) && size() == fMaxSize)
        {
            // SNAPSHOT: is updated since we remove an item
            fSnapshot = null;
            
            // the least recently used item
            ValueWrapper removedWrapper = removeItem();
            
            // removeItem() has already unlinked the wrapper. remove() drops it from both maps and
            // calls objectRemoved(), and its second unlink does nothing.
            if (removedWrapper != null)
            {
                // remove the item
                remove(removedWrapper.fKey);
            }
        }
        
        // is the key already in the cache?
        ValueWrapper keyWrapper = (ValueWrapper)fLookup.get(key);
        
        // is there a key wrapper?  if so, remove it from the list, since
        // it is replaced by a new one.
        if (keyWrapper != null)
        {
            // SNAPSHOT: is updated due to removal of dup key item
            fSnapshot = null;
            
            // A replaced value is unlinked but not passed to objectRemoved(); the new wrapper
            // overwrites it in fLookup below.
            removeItem(keyWrapper);
            
            if (fReverseLookup.get(keyWrapper.fValue) == keyWrapper.fKey)
            {
                fReverseLookup.remove(keyWrapper.fValue);
            }
        }
        
        // add the new object to the list
        keyWrapper = new ValueWrapper(key, value);
        fLookup.put(key, keyWrapper);
        
        // SNAPSHOT: is updated since we add an item
        fSnapshot = null;
        
        // now add the wrapper itself
        addItem(keyWrapper);        
        
        if (fUniqueValues)
        {
            fReverseLookup.put(value, key);
        }
    }
  
    
    
    /** This is a Call-Back method called when a value is removed from the
     * cache (either on removal or on size overflow).  By default nothing
     * is done; subclasses can override it.
     * 
     * @param value
     * The value that is being removed from the cache
     */
    protected void objectRemoved(Object value)
    {
    }
    
    
    /** remove the key/value pair from the map.
     * 
     * @param key
     * The key to remove from the map
     * 
     * @return
     * If the key/value pair exists in the cache, the value associated with it
     * will be returned, null otherwise.
     */
    public synchronized Object remove(Object key)
    {
        // remove the object
        ValueWrapper wrapper = (ValueWrapper)fLookup.remove(key);
        
        // no object?
        if (wrapper == null)
        {
            return null;
        }
        
        // SNAPSHOT: is updated since we remove an item
        fSnapshot = null;

        // need to do some aging...
        removeItem(wrapper);
        
        // Done on every removal. When fUniqueValues is false the reverse map is never filled, so
        // this finds nothing.
        fReverseLookup.remove(wrapper.fValue);
        
        // and finally, send out the notification for special processing
        objectRemoved(wrapper.fValue);

        return wrapper.fValue;
    }
    
    
    /** Do a lookup of the value and return the key that has that value.
     * <p>
     * The get limitations & notes also pertain to this reverse get lookup.
     * 
     * @param value
     * Used to find the key
     * 
     * @return
     * The key that is associated with the value
     * 
     * @throws IllegalStateException - if the values are not unique
     */
    public synchronized Object reverseGet(Object value)
    {
        if (!fUniqueValues)
        {
            throw new IllegalStateException("can only do a reverse cache" +
                                            " lookup when the values are" +
                                            " unique");
        }
        
        Object key = fReverseLookup.get(value);
        
        // now we need to do the standard aging for the key (to mark the value)
        // as "used".  We do this just to mirror the "get" case above
        if (key != null)
        {
            // now do the aging part
            ValueWrapper wrapper = (ValueWrapper)fLookup.get(key);
            
            // Aging only applies while the key is still present; the key is returned either way.
            if (wrapper != null)
            {
                updateItem(wrapper);
            }
        }
        
        return key;
    }
    
    
    
    
    // ---- LINKED LIST MANAGEMENT
    
    // add the wrapper to the list
    private void addItem(ValueWrapper wrapper)
    {
        // initialize, or connect
        if (fFirst == null)
        {
            // The caller must pass an unlinked wrapper. Only fPrev is set here, so a leftover
            // fNext would survive at the tail.
            fFirst = wrapper;
            fLast = wrapper;
        }
        else
        {
            // <wrapper> <-- last --> this
            
            wrapper.fPrev = fLast;
            
            // the old last item
            if (fLast != null)
            {
                fLast.fNext = wrapper;
            }
            
            // the new last!
            fLast = wrapper;
        }
    }
    
    // update the item in the queue by removing it and
    // then adding it to the most-recent spot
    private void updateItem(ValueWrapper wrapper)
    {
        // first, remove it from it's current spot
        removeItem(wrapper);
        
        // now add it again (to the end)
        addItem(wrapper);
    }
    
    // remove the item from the front...
    // return the object that was removed
    private ValueWrapper removeItem()
    {
        // Evicts from the least recently used end; null when the list is empty.
        ValueWrapper wrapper = fFirst;
        
        // nothing to remove
        if (wrapper == null)
        {
            return null;
        }
        
        // first, remove it from it's current spot
        removeItem(wrapper);
        
        return wrapper;
    }
    
    // remove the item from the list.  This code has to deal with
    // these cases:
    // <--> node-of-1-item
    // <next-prev> (front)
    // <prev-next> (end)
    // <prev-next, prev-next> (middle)
    private void removeItem(ValueWrapper wrapper)
    {
        // first, special check to determine location
        if (wrapper.fPrev == null)
        {
            // front of list, but is there an end?
            if (wrapper.fNext == null)
            {
                // first and only (a wrapper that is already unlinked
                // leaves the list alone)
                if (fFirst == wrapper)
                {
                    fFirst = null;
                    fLast = null;
                }
            }
            else
            {
                // there is one after us
                fFirst = wrapper.fNext;
                fFirst.fPrev = null;
            }
        }
        else if (wrapper.fNext == null)
        {
            // not first, so reference to end
            fLast = wrapper.fPrev;
            
            fLast.fNext = null;
        }
        else
        {
            // pure middle
            wrapper.fNext.fPrev = wrapper.fPrev;
            wrapper.fPrev.fNext = wrapper.fNext;
        }
        
        
        // remove the references to "prev/next" and allow GC
        // to find sub-list
        wrapper.fPrev = null;
        wrapper.fNext = null;
    }
    
    // this is a simple class that manages the linked list
    private static class ValueWrapper implements ICacheable
    {
        /**
         * fKey is kept so a list node taken off the front can be removed from fLookup by key.
         */
        public Object fKey;
        public Object fValue;
        
        // NOT exposed, just used for the linked list of cache refs
        public ValueWrapper fPrev;
        public ValueWrapper fNext;
        
        public ValueWrapper(Object key, Object value)
        {
            fKey = key;
            fValue = value;
            
            // initially, not in the list
            fPrev = null;
            fNext = null;
        }
        
        @Override
        public void ICacheable_addedToCache(NotifyingCache cache)
        {
            // Forwards the notification only when the stored value is itself ICacheable; other
            // values are ignored.
            if (fValue instanceof ICacheable)
            {
                ((ICacheable)fValue).ICacheable_addedToCache(cache);
            }
        }


        @Override
        public void ICacheable_removedFromCache(NotifyingCache cache)
        {
            if (fValue instanceof ICacheable)
            {
                ((ICacheable)fValue).ICacheable_removedFromCache(cache);
            }
            
        }
    }
}
