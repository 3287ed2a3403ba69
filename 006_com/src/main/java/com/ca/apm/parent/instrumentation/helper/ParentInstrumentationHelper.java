/*
 * Keeps one process-wide queue of parent-instrumentation candidates in a static ConcurrentHashMap
 * from a string key to a String array of method details. An AtomicInteger beside it goes up only
 * when putIfAbsent inserts and down only when remove finds an entry. persistParentCandidate admits
 * entries only below two limits from ParentInstrumentationConfig: a trace-directive count read
 * from ParentCandidateFilePersistenceHelper, and the queue size itself. Instance methods find
 * loaded classes and their declared methods through the agent's class repository, and static
 * helpers turn package expressions into regexes and test packages against them.
 */
package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class ParentInstrumentationHelper {
	private static final Module module = new Module("ParentInstrumentationHelper");
	private IModuleFeedbackChannel feedback;
	private IAgent agent;
	/**
	 * Static, so every helper instance and every static accessor works on this one queue.
	 */
	private static ConcurrentHashMap<String, String[]> parentsToBePersisted = new ConcurrentHashMap<String, String[]>();

	/**
	 * Tracks the map size for the queue clamp, and clearAllParentInstEntries resets it to zero
	 * after clearing the map.
	 */
	private static AtomicInteger parentInstrumentationCount = new AtomicInteger(0);

	public ParentInstrumentationHelper(IAgent agent) {
		this.agent = agent;
		feedback = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Copies the repository's loaded classes into a new array, or returns null, not an empty
	 * array, when there is no dynamic instrumentation transformer.
	 */
	public Class[] getAllClassesInVm() {
		Class[] allClassesInVm = null;

		TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
		AutoProbeTransformer dit = (AutoProbeTransformer) tAdm.getDynamicInstrumentationTransformer();
		if (dit != null) {
			IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();
			allClassesInVm = new Class[rep.getAllClassInVM().length];
			for (int i = 0; i < allClassesInVm.length; i++) {
				allClassesInVm[i] = rep.getAllClassInVM()[i];
			}

		}
		return allClassesInVm;
	}

	/**
	 * Takes the first class whose name equals classToFind exactly, then collects every declared
	 * method named methodName, so overloads all appear. A null array or no matching class gives an
	 * empty list. The length checks skip equals for names that cannot match.
	 */
	public ArrayList getMatchingMethods(String classToFind, String methodName, Class[] allClassesInVm) {

		ArrayList<Method> list = new ArrayList<Method>();
		if (allClassesInVm == null) {
			return list;
		}
		feedback.debug(module, "Finding Matching Methods in VM :" + classToFind + ":" + methodName);
		Class clazz = null;
		boolean bFound = false;
		for (int i = 0; i < allClassesInVm.length; i++) {
			clazz = allClassesInVm[i];
			String name = clazz.getName();
			if (classToFind.length() != name.length()) {
				continue;
			}
			if (classToFind.equals(name)) {
				bFound = true;
				break;
			}
		}
		if (bFound) {
			Method[] methods = clazz.getDeclaredMethods();
			for (int j = 0; j < methods.length; j++) {
				if (methods[j].getName().length() != methodName.length()) {
					continue;
				}
				if (methods[j].getName().equals(methodName)) {
					list.add(methods[j]);
				}
			}
		}
		feedback.debug(module, "Matching Methods count :" + list.size());
		return list;
	}

	public boolean persistParentCandidate(String key, String[] methodInfo) {
		// Once the queue clamp is hit, only keys already queued are accepted.
		boolean traceDirectivesClampHit = ParentInstrumentationHelper.getTraceClampStatus();
		boolean queueSizeClampHit = ParentInstrumentationHelper.getQueueClampStatus();

		// Example: with the queue clamp at 100 and 100 entries queued, a new key is refused. A key
		// already queued still returns true without changing the count, because putIfAbsent keeps
		// the first value.
		if (traceDirectivesClampHit || (queueSizeClampHit && !parentsToBePersisted.containsKey(key))) {
			return false;
		}

		if (parentsToBePersisted.putIfAbsent(key, methodInfo) == null) {
			parentInstrumentationCount.getAndIncrement();			
		}
		return true;
	}

	public static int getParentInstQueueSize() {
		return parentInstrumentationCount.intValue();
	}

	public static void removeParentInst(String key) {
		if (parentsToBePersisted.remove(key) != null) {
			parentInstrumentationCount.getAndDecrement();
		}
	}

	public static String[] getParentInstValue(String key) {
		return parentsToBePersisted.get(key);
	}

	/**
	 * The key set is a view backed by the map, so later removals show in it.
	 */
	public static Set<String> getParentInstAllKeys() {
		return ((AbstractMap<String, String[]>) parentsToBePersisted).keySet();
	}

	public static void clearParentInstEntries(ArrayList<String> keysToDelete) {
		// 1. Iterate the keysToDelete.
		// 2. Call ConcurrentHashMap.remove(<key>) for each key.
		// 3. Decrement the count (use AtomicInteger)
		Iterator<String> itr = keysToDelete.iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			// Keys that are not present leave the count unchanged.
			if (parentsToBePersisted.remove(key) != null) {
				parentInstrumentationCount.getAndDecrement();
			}
		}
	}

	public static int getDataCount() {
		return parentInstrumentationCount.get();
	}

	public static boolean getTraceClampStatus() {
		// The clamp is hit at equality: a limit of 50 is reached once 50 methods are counted.
		if (ParentCandidateFilePersistenceHelper.getInstrumentedMethodsCountInPbd() >= ParentInstrumentationConfig
				.getPersistenceTraceDirectivesClampSize()) {
			return true;
		}
		return false;
	}

	public static boolean getQueueClampStatus() {

		if (parentInstrumentationCount.intValue() >= ParentInstrumentationConfig.getPersistenceQueueClampSize()) {
			return true;
		}
		return false;
	}
	
	public static void clearAllParentInstEntries() {
		parentsToBePersisted.clear();
		parentInstrumentationCount.set(0);
	}
	
	/**
	 * This utility function converts the input string to matching regex.
	 * Here we escape the dots in the input and append ".*" so that
	 * any string starting with the input matches.
	 *  
	 * @param packageName : The package expression in Introscope file format
	 * @return string : The regex without any carets ('^' not added)
	 */
	public static String convertToPackageRegex(final String packageName) {
		// Example: "com.acme" becomes "com\.acme.*", which matches "com.acme.web".
		return packageName.replace(".", "\\.") + ".*";
	}

	/**
	 * Uses matches(), so a pattern must cover the whole package string. An empty pattern set gives
	 * false.
	 */
	public static boolean doesPackgeMatchesPatterns(final String pkg,
			final Set<Pattern> pkgPatterns) {
		boolean matches = false;
		for (Pattern packagePattern : pkgPatterns) {
			if(packagePattern.matcher(pkg).matches()) {
				matches = true;
				break;
			}
		}			
		return matches;
	}
}
