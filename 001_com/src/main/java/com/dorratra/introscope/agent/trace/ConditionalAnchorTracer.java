/*
 * Tracks, per thread, which caller class and method pairs are currently open as anchors.
 * startTrace adds one to a count keyed by this probe's callingClass and callingMethod parameters,
 * and finishTrace takes one away, dropping entries that reach zero. The static existsAnchor lets
 * other code ask whether the current thread has such a pair open. All of this state lives in a
 * ThreadLocal AnchorMap, so each start must be paired with a finish on the same thread.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;
import java.util.WeakHashMap;

public class ConditionalAnchorTracer extends ASingleInstanceTracerFactory implements ITracer {

	/**
	 * A mutable box, so a count held as a map value can change in place without being put back
	 * into the map.
	 */
	private static final class MutableInteger {
		private int i;

		public MutableInteger(int initVal) {
			i = initVal;
		}

		public void inc() {
			i++;
		}

		public void dec() {
			i--;
		}

		public int getValue() {
			return i;
		}
		
		public void clear() {
			i = 0;
		}
	}

	/**
	 * A two-level map from class name to method name to an open-call count.
	 */
	private static final class AnchorMap {
		final Map classMap; 
		{
			classMap = new WeakHashMap();
		}
		/**
		 * The first call for a pair stores a count of 1 and each later call adds one, so two
		 * nested starts of the same pair leave it at 2.
		 */
		protected void addCallingClassMethod(String callingClassParameter, String callingMethodParameter) {
			Map methodMap;
			methodMap = (Map) classMap.get(callingClassParameter);
			if (methodMap == null) {
				methodMap = new WeakHashMap();
				classMap.put(callingClassParameter, methodMap);
			}
			MutableInteger numberOfCallingMethodsInStack;
			numberOfCallingMethodsInStack = (MutableInteger) methodMap.get(callingMethodParameter);
			if (numberOfCallingMethodsInStack == null) {
				numberOfCallingMethodsInStack = new MutableInteger(1);
				methodMap.put(callingMethodParameter, numberOfCallingMethodsInStack);
			} else {
				numberOfCallingMethodsInStack.inc();
			}
		}

		/**
		 * Pairs that were never added are ignored. A count reaching zero removes the method entry,
		 * and then the class entry once its method map is empty. For example, a count of 2 needs
		 * two calls before the pair disappears.
		 */
		protected void removeCallingClassMethod(String callingClassParameter, String callingMethodParameter) {
			MutableInteger numberOfCallingMethodsInStack;
			Assertion.wilyAssert(false);
			Map methodMap = (Map) classMap.get(callingClassParameter);
			if (methodMap == null) {
				return;
			}
			Assertion.wilyAssert(false);
			MutableInteger counter;
			counter = (MutableInteger) methodMap.get(callingMethodParameter);
			if (counter == null) {
				return;
			}
			counter.dec();
			if (counter.getValue() == 0) {
				// remove method entry from class map
				methodMap.remove(callingMethodParameter);
				if (methodMap.size() == 0) {
					// remove class entry from map
					classMap.remove(callingClassParameter);
				}
			}
		}

		/**
		 * @param callingClassParameter
		 * @param callingMethodParameter
		 * @return true if an anchor is recorded for the calling class and method,
		 	false otherwise
		 */
		protected boolean existAnchor(String callingClassParameter, String callingMethodParameter) {
			// The presence of an entry is enough, because entries whose count drops to zero are
			// removed rather than kept at zero.
			MutableInteger numberOfCallingMethodsInStack;
			Map methodMap = (Map) classMap.get(callingClassParameter);
			if (methodMap != null) {
				numberOfCallingMethodsInStack = (MutableInteger) methodMap.get(callingMethodParameter);
				if (numberOfCallingMethodsInStack != null) {
					return true;
				}
			}
			return false;
		}
	} 
	
	/**
	 * Each thread lazily gets its own AnchorMap, so the maps are never touched by two threads and
	 * need no locking.
	 */
	private static ThreadLocal fMethodClassAnchors = new ThreadLocal() {
		protected Object initialValue() {
			return new AnchorMap();
		}
	};

	public ConditionalAnchorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Reads the same two parameter names as startTrace, so the decrement lands on the entry that
	 * the matching start incremented.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String callingClassParameter = getParameter("callingClass");
		String callingMethodParameter = getParameter("callingMethod");
		getMap().removeCallingClassMethod(callingClassParameter, callingMethodParameter);		
	}

	private static AnchorMap getMap() {
		AnchorMap result;
		result = (AnchorMap) fMethodClassAnchors.get();
		return result;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String callingClassParameter = getParameter("callingClass");
		String callingMethodParameter = getParameter("callingMethod");
		getMap().addCallingClassMethod(callingClassParameter, callingMethodParameter);		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
	/**
	 * Static and reads only the calling thread's map, so it sees anchors opened on that thread
	 * alone.
	 */
	public static boolean existsAnchor(String className, String method) {
		AnchorMap anchors;
		anchors = getMap();
		return anchors.existAnchor(className, method);
	}

}
