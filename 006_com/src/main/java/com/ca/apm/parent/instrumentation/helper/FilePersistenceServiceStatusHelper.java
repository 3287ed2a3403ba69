package com.ca.apm.parent.instrumentation.helper;

/**
 * 
 * Indicates that file persistence service is enabled and active
 *
 */

public class FilePersistenceServiceStatusHelper {

	private static int entryPointBitMask = 0;
	
	/**
	 * Sets the given entry point bits in the mask.
	 * @param bitMask
	 */
	public static synchronized void setEntryPointBitMask(int bitMask) {
		// Bits accumulate, so setting 0b0100 on 0b0001 leaves 0b0101.
		entryPointBitMask |= bitMask;
	}
	
	public static synchronized void clearEntryPointBitMask(int bitMask) {
		// Only the given bits are cleared and all others stay set.
		entryPointBitMask &= ~bitMask;
	}
	
	/**
	 * Returns true if any of the given bits is set for the Entry Points
	 * @param bitMask
	 */
	public static synchronized boolean isMaskSet(int bitMask) {
		// True when any requested bit is set, for example mask 0b0101 checked with 0b0110.
		if ((entryPointBitMask & bitMask) != 0) {
			return true;
		}
		return false;
	}
}
