package com.dorratra.util;

import com.dorratra.util.adt.primitive.ObjIntHashMap;
import com.dorratra.util.adt.primitive.ObjIntMapEntry;
import com.dorratra.util.adt.primitive.PrimitiveObjIntMap;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/****
 * Thread safe index of String and int
 */
public class StringIndexer
{
    private final AtomicInteger       id          = new AtomicInteger(0);
    private final PrimitiveObjIntMap<String> map = new ObjIntHashMap<String>();
    
    /***
     * Adds string to index (if missing) and returns the index value for the string
     * @param aString
     * @return
     */
    public synchronized int addAndGetID(String aString)
    {
        // 0 means absent: IDs start at 1, so a stored ID is never 0.
        int existingId = map.getPositiveInt(aString);
        if (existingId != 0) return existingId;
        
        // IDs are 1, 2, 3... in first-add order. A removed string gets a new ID if added again,
        // and freed IDs are never reused.
        int result = id.incrementAndGet();
        // The key stored is the interned string.
        aString = aString.intern ();
        
        map.putPositiveInt(aString, result);
        
        return result;
    }
    
    /***
     * Return ID for string if exists, do not add
     * @param aString
     * @return
     */
    public synchronized int getIDIfExists(String aString)
    {
        int existingId = map.getPositiveInt(aString);
        
        return existingId;
    }
    
    /***
     * Remove aString from map and return id if exists
     * @param aString
     * @return
     */
    public synchronized int removeAndGetID(String aString)
    {
        Integer existingId = map.remove(aString);
        
        // Returns 0 when the string was not indexed.
        return existingId == null ? 0 : existingId;
    }
    
    /***
     * Returns String indexed to the id
     * @param aInt
     * @return
     */
    @SuppressWarnings("unchecked")
    public synchronized String getStringForID(int aInt)
    {
        // A linear scan over all entries, so cost grows with the number of strings indexed.
        for (Iterator itr = map.iterator();itr.hasNext();)
        {
            ObjIntMapEntry<String> entry = (ObjIntMapEntry<String>) itr.next();
            
            if (entry.getValue () == aInt) return entry.getKey ();
        }
        
        return null;
    }
}
