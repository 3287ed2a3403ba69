/*
 * Keeps a process-wide map of parent-method candidates waiting to be persisted, with an atomic
 * counter kept in step with it. It also offers lookups of loaded classes and methods, plus
 * package-pattern helpers. persistParentCandidate checks two limits from
 * ParentInstrumentationConfig before it adds an entry. The static remove and clear methods lower
 * the counter only when an entry was actually removed, so the count tracks the map size.
 */
package com.ca.apm.parent.instrumentation.helper;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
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
	private static ConcurrentHashMap<String, String[]> parentsToBePersisted =
											new ConcurrentHashMap<String, String []>();
	/**
	 * Counts the entries in parentsToBePersisted. It is changed only when putIfAbsent inserts or
	 * remove finds a key, so duplicate puts and removals of missing keys leave it unchanged.
	 */
	private static AtomicInteger parentInstrumentationCount = new AtomicInteger(0);
	
	public ParentInstrumentationHelper(IAgent agent) {
		this.agent = agent;
		this.feedback = agent.IAgent_getModuleFeedback();
	}

	/**
	 * Copies the repository's class array into a new array. Returns null when the agent has no
	 * dynamic instrumentation transformer, and getMatchingMethods treats that null as no classes.
	 */
	public Class[] getAllClassesInVm() {
		TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
		AutoProbeTransformer dit =
		(AutoProbeTransformer)tAdm.getDynamicInstrumentationTransformer();
		if (dit != null) {
			IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();
			int size = rep.getAllClassInVM().length;
			Class[] allClassesInVm = new Class[size];
			for (int i = 0; i < size; i++) {
				allClassesInVm[i] = rep.getAllClassInVM()[i];
			}
			
			return allClassesInVm;
		}
		
		return null;	
	}
	
	/**
	 * Uses only the first loaded class whose name equals classToFind. It returns that class's
	 * declared methods with the given name, so every overload is included but inherited methods
	 * are not. A null or unmatched class gives an empty list.
	 */
	public ArrayList getMatchingMethods(String classToFind, String methodName,
	Class[] allClassesInVm) {
		
		ArrayList<Method> list = new ArrayList<Method>();
		
		if (null == allClassesInVm) {
			return list;
		}

		feedback.debug(module, "Finding Matching Methods in VM :" + classToFind
						+ ":" + methodName);
		Class clazz = null;
		boolean bFound = false;
		for (int i = 0; i < allClassesInVm.length; i++) {
			clazz = allClassesInVm[i];
			String name = clazz.getName();
			// The length comparison rejects most names before the full equals check.
			if (classToFind.length() == name.length() && classToFind.equals(name)) {
				bFound = true;
				break;
			}
		} 
		
		if (bFound) {
			Method methods[] = clazz.getDeclaredMethods();
			for (int j = 0; j < methods.length; j++) {
				if (methods[j].getName().length() == methodName.length()
					&& methods[j].getName().equals(methodName)) {
					list.add(methods[j]);
				}
			}
		}
		
		feedback.debug(module, "Matching Methods count :" + list.size());
	
		return list;
	}
	
	/**
	 * The trace-directive limit refuses every key. The queue limit refuses only new keys, so a key
	 * already queued still returns true. For example, with a queue limit of 100 and 100 entries,
	 * an existing key returns true and a new key returns false. An existing key keeps its first
	 * methodInfo because putIfAbsent does not replace it.
	 */
	public boolean persistParentCandidate(String key, String[] methodInfo) {
		boolean traceDirectivesClampHit = getTraceClampStatus();
		boolean queueSizeClampHit = getQueueClampStatus();
		
		//jms.receive.parent.methods.count.max(maximum number allowed: 250)
		if (traceDirectivesClampHit) {
			return false;
		}
		//jms.receive.parent.identification.persistent.queue.size(maximum number allowed: open ended)
		if (queueSizeClampHit && !parentsToBePersisted.containsKey(key)) {
			return false;
		}
		
		//success in both clamp possibilities
		if (parentsToBePersisted.putIfAbsent(key, methodInfo) == null) {
			parentInstrumentationCount.getAndIncrement();
		}
		
		return true;
	}
	
	
	
	public static int getParentInstQueueSize() {
		return parentInstrumentationCount.intValue();
	}
	
	public static void removeParentInst(final String key) {
		if (parentsToBePersisted.remove(key) != null) {
			parentInstrumentationCount.getAndDecrement();
		}
	}
	
	public static String[] getParentInstValue(final String key) {
		return parentsToBePersisted.get(key);
	}
	
	/**
	 * Returns the map's live key view. Removals should go through removeParentInst or
	 * clearParentInstEntries so that the counter is lowered too.
	 */
	public static Set<String> getParentInstAllKeys() {
		return parentsToBePersisted.keySet();
	}
	
	public static void clearParentInstEntries(final ArrayList<String> keysToDelete) {
		for (Iterator<String> itr = keysToDelete.iterator();
			itr.hasNext();) {
			if (parentsToBePersisted.remove(itr.next()) != null) {
				parentInstrumentationCount.getAndDecrement();
			}
		}
	}
	
	public static int getDataCount() {
		return parentInstrumentationCount.get();
	}
	
	/**
	 * True once the instrumented-method count reported by ParentCandidateFilePersistenceHelper
	 * reaches the configured limit, which is at most 250.
	 */
	public static boolean getTraceClampStatus() {
		return ParentCandidateFilePersistenceHelper.getInstrumentedMethodsCountInPbd()
			   >= ParentInstrumentationConfig.getPersistenceTraceDirectivesClampSize();
	}
	
	public static boolean getQueueClampStatus() {
		return parentInstrumentationCount.intValue()
			   >= ParentInstrumentationConfig.getPersistenceQueueClampSize();
	}
	
	/**
	 * Clearing the map and resetting the counter are two separate steps, so a concurrent put
	 * between them can leave the count out of step with the map.
	 */
	public static void clearAllParentInstEntries() {
		parentsToBePersisted.clear();
		parentInstrumentationCount.set(0);
	}
	
	/**
	 * Escapes the dots and appends ".*", so "com.foo" becomes "com\.foo.*". That regex matches
	 * "com.foo", "com.foo.bar" and also "com.foobar".
	 */
	public static String convertToPackageRegex(String packageName) {
		return packageName.replace(".", "\\.") + ".*";
	}
	
	/**
	 * Uses matches(), so a pattern must cover the whole package name. An empty pattern set returns
	 * false.
	 */
	public static boolean doesPackgeMatchesPatterns(String pkg,
												    Set<Pattern> pkgPatterns) {
		boolean matches = false;
		for (Pattern packagePattern : pkgPatterns) {
			if (packagePattern.matcher(pkg).matches()) {
				matches = true;
				break;
			}
		}
		
		return matches;
	}
	
}
