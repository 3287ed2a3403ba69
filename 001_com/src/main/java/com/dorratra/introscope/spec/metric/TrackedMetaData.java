/*
 * Holds a persistent integer ID, where kInvalidID (-1) means not persistent, and the widest span
 * of seconds passed to noticeExists. The start and end begin at inverted extremes so the first
 * notice sets both.
 */
package com.dorratra.introscope.spec.metric;

public abstract class TrackedMetaData
{
    public static final int kInvalidID = -1;
    
    private transient volatile int  fPersistentID;
    private transient       int  fLastSeenStart;     // In seconds.
    private transient       int  fLastSeenEnd;       // In seconds.
    
    public TrackedMetaData(int persistentID)
    {
        fPersistentID = persistentID;
        
        // With these sentinels, noticeExists(10, 20) on a fresh instance yields start 10 and end
        // 20.
        fLastSeenStart = Integer.MAX_VALUE;
        fLastSeenEnd   = Integer.MIN_VALUE;
    }
    
    public final boolean isPersistent () { return (fPersistentID != kInvalidID); }
    public final int     getPersistentID () { return fPersistentID; }
    
    public final void    setPersistentID (int id) { fPersistentID = id; }
    
    public final int     getLastSeenStartTimeSec() { return fLastSeenStart; }
    public final int     getLastSeenEndTimeSec() { return fLastSeenEnd; }

    /**
     * Only widens the span: after (10, 20), a call with (15, 30) leaves start 10 and moves end to
     * 30.
     */
    public final void    noticeExists (int startTimeSec, int endTimeSec)
    {
        if (startTimeSec < fLastSeenStart) fLastSeenStart = startTimeSec;
        if (endTimeSec > fLastSeenEnd) fLastSeenEnd = endTimeSec;
    }
}
