package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Walks up the parents of a stack element or transaction element. Every walk is bounded by a
 * maximum depth, so a corrupted (cyclic) parent chain ends the walk instead of looping forever; a
 * walk that reaches the bound just stops.
 */
public final class StackRecursionHelper {

	/**
	 * The most parent steps a walk takes; follows the agent's maximum traceable stack depth.
	 */
	public static volatile int kMaxRecursive = 4096;

	private StackRecursionHelper() {
	}

	public static void initializeMaxRecursionHelper(short maxDepth) {
		kMaxRecursive = maxDepth;
	}

	/**
	 * Calls the callback on the element and then on each of its parents, until the callback
	 * returns true.
	 * 
	 * @return the element the callback stopped at, or null if it never did
	 */
	public static IStackElement staticSafeRecurseAccessParent(IStackElement data,
			IStackElementCallbackOnRecursion callback) {
		return staticSafeRecurseAccessParent(data, callback, kMaxRecursive);
	}

	public static IStackElement staticSafeRecurseAccessParent(IStackElement data,
			IStackElementCallbackOnRecursion callback, int maxDepth) {
		IStackElement pivot = data;
		int depth = 0;
		while (pivot != null && depth++ <= maxDepth) {
			if (callback.doOnElement(pivot)) {
				return pivot;
			}
			pivot = pivot.getParent();
		}
		return null;
	}

	/**
	 * Calls the callback on the element and on every one of its parents, whatever it returns.
	 * 
	 * @return how many elements the callback returned true for
	 */
	public static int staticSafeRecurseAccessAll(IStackElement data, IStackElementCallbackOnRecursion callback,
			int maxDepth) {
		IStackElement pivot = data;
		int depth = 0;
		int count = 0;
		while (pivot != null && depth++ <= maxDepth) {
			if (callback.doOnElement(pivot)) {
				count++;
			}
			pivot = pivot.getParent();
		}
		return count;
	}

	/**
	 * Calls the callback on the transaction element and then on each of its parents, until the
	 * callback returns true.
	 * 
	 * @return the element the callback stopped at, or null if it never did
	 */
	public static ITransactionElement staticSafeRecurseAccessParent(ITransactionElement element,
			ITransactionElementCallbackOnRecursion callback, int maxDepth) {
		ITransactionElement pivot = element;
		int depth = 0;
		while (pivot != null && depth++ <= maxDepth) {
			if (callback.doOnElement(pivot)) {
				return pivot;
			}
			pivot = pivot.getParent();
		}
		return null;
	}
}
