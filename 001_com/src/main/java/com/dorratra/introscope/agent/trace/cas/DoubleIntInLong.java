package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.atomic.AtomicLong;

/**
 * two ints packed into one atomic long: the first in the upper 4 bytes, the
 * second in the lower 4 bytes, each stored as its magnitude with the sign in
 * bit 31 of its half.
 */
public class DoubleIntInLong {
	/**
	 * Both halves change in a single compareAndSet, so a reader never sees one half updated
	 * without the other.
	 */
	private final AtomicLong value = new AtomicLong(0);
	/**
	 * the mask for the lower 4 bytes
	 */
	static final long SECOND_MASK = 0xFFFFFFFFL;
	/**
	 * the mask for the sign bit of a packed int
	 */
	static final long SIGN_MASK = 0x80000000L;
	/**
	 * the mask for the Upper 4 bytes
	 */
	static final long FIRST_MASK = 0xFFFFFFFF00000000L;

	public DoubleIntInLong(DoubleIntInLong valueAndCount2) {
		value.set(valueAndCount2.value.get());
	}

	public DoubleIntInLong() {
	}

	public void reset() {
		value.set(0L);
	}

	public void set(int first, final int second) {
		long firstLong = packReference(first);
		long secondLong = packReference(second);
		firstLong <<= 32;
		// Example: set(3, -5) packs -5 as 0x80000005 and stores 0x0000000380000005.
		value.set(firstLong + secondLong);
	}

	/**
	 * encode the integer as a long holding its magnitude, with the sign
	 * stored in bit 31.
	 * 
	 * @param ref
	 *            the integer that needs long encoding
	 * @return the long
	 */
	private long packReference(int ref) {
		long signBit = (ref >>> 31);
		// 1 for a non-negative value, -1 for a negative one.
		long sign = (signBit * -1) + (signBit ^ 1); //so if is 0 -> 1 , if 1 -> -1
		long result = (ref * sign);
		result += (signBit << 31);// add back the sign bit.
		return result;
	}

	public int getSecond() {
		long packedRef = value.get() & SECOND_MASK;
		return (int) unpackReference(packedRef);

	}

	public static int getSecond(long packedValue) {
		long packedRef = packedValue & SECOND_MASK;
		return (int) unpackReference(packedRef);
	}

	public int getFirst() {
		long packedRef = value.get() & FIRST_MASK;
		// The unsigned shift keeps a set sign bit in the upper half from spreading into the
		// result.
		packedRef >>>= 32;//shift down. check the unsigned operator 
		return (int) unpackReference(packedRef);
	}

	public static int getFirst(long packedValue) {
		long packedRef = packedValue & FIRST_MASK;
		packedRef >>>= 32;//shift down. check the unsigned operator 
		return (int) unpackReference(packedRef);
	}

	private static long unpackReference(long ref) {
		long sign = (ref & SIGN_MASK) >>> 31;
		sign = (sign * -1) + (sign ^ 1); //so if is 0 -> 1 , if 1 -> -1
		// The sign bit is removed first, so only the magnitude is multiplied by the sign.
		ref = ref - (ref & SIGN_MASK);//clear the nth bit
		ref = ref * sign;
		return ref;
	}

	/**
	 * increase with atomic incremental. Increase by 1 the value and the
	 * utilization count.
	 * 
	 * @return the new value
	 */
	public int increase() {
		// Compare-and-set loop: if another thread changed the value between the read and the swap,
		// recompute from a fresh read.
		while (true) {
			long currentValue = value.get();
			// The first half holds the running value, the second the number of updates.
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount++;
			currentCounterValue++;
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			firstLong <<= 32;
			if (value.compareAndSet(currentValue, firstLong + secondLong)) {
				return currentCounterValue;
			} else {
				continue;
			}
		}
	}

	/**
	 * decrease with atomic decremental. Decrease by 1 the value and increase
	 * by 1 the utilization count.
	 * 
	 * @return the new value
	 */
	public int decrease() {
		while (true) {
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount++;
			currentCounterValue--;
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			firstLong <<= 32;
			if (value.compareAndSet(currentValue, firstLong + secondLong)) {
				return currentCounterValue;
			} else {
				continue;
			}
		}
	}

	/**
	 * Here the first half is the minimum and the second the maximum. From the reset state [0;0],
	 * setMinMax(7) gives [0;7], because the minimum never rises above 0.
	 */
	public void setMinMax(int newValue) {
		while (true) {
			long currentValue = value.get();
			int currentMinimum = getFirst(currentValue);
			int currentMaximum = getSecond(currentValue);
			if (newValue > currentMaximum) {
				currentMaximum = newValue;
			}
			if (newValue < currentMinimum) {
				currentMinimum = newValue;
			}
			long firstLong = packReference(currentMinimum);
			long secondLong = packReference(currentMaximum);
			firstLong <<= 32;
			if (!value.compareAndSet(currentValue, firstLong + secondLong)) {
				continue;
			} else {
				return;
			}
		}
	}

	public int add(final int added) {
		while (true) {
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount++;
			currentCounterValue += added;
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			firstLong <<= 32;
			if (value.compareAndSet(currentValue, firstLong + secondLong)) {
				return currentCounterValue;
			} else {
				continue;
			}
		}
	}

	/**
	 * Adds mergedValue to the first half and mergedCount to the second in one atomic step.
	 */
	public int merge(final int mergedValue, final int mergedCount) {
		while (true) {
			long currentValue = value.get();
			int currentCounterValue = getFirst(currentValue);
			int currentCount = getSecond(currentValue);
			currentCount += mergedCount;
			currentCounterValue += mergedValue;
			long firstLong = packReference(currentCounterValue);
			long secondLong = packReference(currentCount);
			firstLong <<= 32;
			if (value.compareAndSet(currentValue, firstLong + secondLong)) {
				return currentCounterValue;
			} else {
				continue;
			}
		}
	}

	public String toString() {
		return "[" + getFirst() + ";" + getSecond() + "]";
	}

}
