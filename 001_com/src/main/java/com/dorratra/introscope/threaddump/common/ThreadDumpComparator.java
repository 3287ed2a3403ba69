package com.dorratra.introscope.threaddump.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Compares two dumps, always treating the earlier one as the source.
 */
public class ThreadDumpComparator {
	private final WilyThreadDump fSource;
	private final WilyThreadDump fComparison;
	
	public ThreadDumpComparator(WilyThreadDump threadDump1, WilyThreadDump threadDump2) {
		// With equal timestamps threadDump2 becomes the source.
		if(threadDump1.getTimestamp() < threadDump2.getTimestamp()) {
			fSource = threadDump1;
			fComparison = threadDump2;
		} else {
			fSource = threadDump2;
			fComparison = threadDump1;
		}		
	}
	
	/**
	 * Combines thread ids from Source and Comparison and compares the thread
	 * states of both dumps against each other.  A thread is reported if its
	 * states differ or if it exists in only one of the two dumps.
	 * 
	 * @return A sorted array of the changed thread ids
	 */
	public long[] getChangedThreadIDs() {
		long[] allThreadIDs = getSupersetOfThreadIDs();
		List changedIDs = new ArrayList();
		
		for(int i = 0; i < allThreadIDs.length; ++i) {
			WilyThreadInfo sourceThread = fSource.getThreadInfo(allThreadIDs[i]);
			WilyThreadInfo compareThread = fComparison.getThreadInfo(allThreadIDs[i]);
			
			// A thread present in only one dump counts as changed, whatever its state.
			if(sourceThread == null || compareThread == null) {
				changedIDs.add(new Long(allThreadIDs[i]));
			} else if(!sourceThread.statesAreEqual(compareThread)) {
				changedIDs.add(new Long(allThreadIDs[i]));
			}
		}
		
		return toSortedLongArray(changedIDs);
	}
	
	/**
	 * @return A superset of PIDs of all the threads in all dumps, sorted by PID.
	 */
	public long[] getSupersetOfThreadIDs() {
		long[] sourceIDs = fSource.getThreadIDs();
		long[] compareIDs = fComparison.getThreadIDs();
		// The set removes ids that appear in both dumps, so each id is checked once.
		Set set = new HashSet();
		
		for(int i = 0; i < sourceIDs.length; ++i)
			set.add(new Long(sourceIDs[i]));

		for(int i = 0; i < compareIDs.length; ++i)
			set.add(new Long(compareIDs[i]));

		return toSortedLongArray(set);
	}
	
	/**
	 * @param collection A collection of Java's Long object
	 * @return A sorted array of longs based on the contents of the collection
	 */
	private long[] toSortedLongArray(Collection collection) {
	    long[] returnValue = new long[collection.size()];
	    int i = 0;
	    for (Iterator it = collection.iterator(); it.hasNext();)
	        returnValue[i++] = ((Long) it.next()).longValue();
	    Arrays.sort(returnValue);
	    return returnValue;
	}
}
