/*
 * Process-wide bit set of status flags. Callers set, clear and test bits under the class lock, so
 * concurrent updates do not lose bits.
 */
package com.ca.apm.parent.instrumentation.helper;

public class FilePersistenceServiceStatusHelper {
	private static int entryPointBitMask = 0;
	public static synchronized void setEntryPointBitMask(int mask){
		entryPointBitMask |= mask;
	}
	public static synchronized void clearEntryPointBitMask(int mask){
		entryPointBitMask &= (~mask);
	}
	public static synchronized boolean isMaskSet(int mask){
		return ((entryPointBitMask & mask) != 0);
	}
	
}
