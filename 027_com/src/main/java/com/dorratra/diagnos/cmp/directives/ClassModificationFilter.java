/*
 * Holds the skip and force-process rules that decide which classes and methods get modified, and
 * answers yes/no queries against them. The constructor copies every argument collection into its
 * own list, set or map; the getters then hand out those internal collections directly, so a caller
 * that mutates one changes later filtering results. Most name-based queries first normalize the
 * class name through NameUtilities. They then test exact class names, container names and
 * prefixes, package names and package prefixes, returning at the first rule that decides. Method
 * queries combine per-class method matchers, an exceptions map that overrides them, and a global
 * set of method matchers.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.ClassFileUtilities;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.classfile.java.ClassName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fields are not synchronized or declared volatile,
 * so either only use during premain, or wrap calls
 * as appropriate.
 */
public final class ClassModificationFilter {

	/**
	 * Each entry is compared with startsWith against the container part of a class name, which
	 * includes the container's end character.
	 */
	private final List fSkipContainerPrefixes;
	
	/**
	 * Exact container names; a lookup only hits if the stored string also includes the container's
	 * end character.
	 */
	private final Set fSkipContainers;
	
	private final List fSkipPackagePrefixes;
	
	/**
	 * Prefixes of filtered class names that stop the package and package-prefix rules from
	 * skipping a class; class and container rules still run before them.
	 */
	private final List fDoNotSkipPackagePrefixes;
	
	private final Set fSkipPackages;
	
	private final Set fSkipClasses;
	
	/**
	 * Keys are read as IClassName and values as sets of IMethodMatcher; a null value set is
	 * tolerated and simply matches nothing.
	 */
	private final Map fSkipMethodsForClasses;
	
	/**
	 * Same shape as the per-class method map; a loose class match plus a method match here wins
	 * over every other method rule, and any key equal to a class's ClassName keeps that whole
	 * class from being skipped by name.
	 */
	private final Map fSkipMethodsForClassesExceptions;
	
	/**
	 * Elements are IClassMatcher instances, consulted before any name-based rule when a modeled
	 * class is checked.
	 */
	private final List fSkipMatchingClasses;
	
	/**
	 * Elements are IMethodMatcher instances applied to every method regardless of its class.
	 */
	private Set fSkipMethods;
	
	private final List fForceProcessClassesPostmain;
	
	private final List fForceProcessClassesPremain;
	
	// ---------------------------------------------
	// Dynamic Instrumentation
	// ---------------------------------------------
	
	private final List fSkipDynamicInstrumentationContainerPrefixes;
	
	private final Set fSkipDynamicInstrumentationContainers;
	
	private final List fSkipDynamicInstrumentationPackagePrefixes;
	
	private final Set fSkipDynamicInstrumentationPackages;
	
	private final Set fSkipDynamicInstrumentationClasses;
	
	// ---------------------------------------------
	// Intelligent Instrumentation
	// ---------------------------------------------
	
	private final List fSkipIntelligentInstrumentationPackagePrefixes;
	
	private final List fIncludeIntelligentInstrumentationPackagePrefixes;
	
	public ClassModificationFilter(List skipClasses,
								   List skipPackages, 
								   List skipPackagePrefixes, 
								   List skipContainers,
								   List skipContainerPrefixes, 
								   List skipMethods, 
								   Map skipMethodsForClasses,
								   Map skipMethodsForClassesExceptions,
								   List skipMatchingClasses,
								   List forceProcessClassesPostmain,
								   List forceProcessClassesPremain,
								   List skipDynamicInstrumentationContainerPrefixes,
								   List skipDynamicInstrumentationContainers,
								   List skipDynamicInstrumentationPackagePrefixes,
								   List skipDynamicInstrumentationPackages,
								   List skipDynamicInstrumentationClasses,
								   List skipIntelligentInstrumentationPackagePrefixes,
								   List includeIntelligentInstrumentationPackagePrefixes,
								   List doNotSkipPackagePrefixes) {
		// Every argument is copied, so later changes to the caller's collections do not affect
		// this filter; a null argument makes the copy constructor throw NullPointerException.
		fSkipContainerPrefixes            = new ArrayList(skipContainerPrefixes);
		fSkipContainers                   = new HashSet(skipContainers);
		fSkipPackagePrefixes              = new ArrayList(skipPackagePrefixes);
		fDoNotSkipPackagePrefixes         = new ArrayList(doNotSkipPackagePrefixes);
		fSkipPackages                     = new HashSet(skipPackages);
        fSkipClasses                      = new HashSet(skipClasses);
        fSkipMethods                      = new HashSet(skipMethods);
        fSkipMethodsForClasses            = new HashMap(skipMethodsForClasses);
        fSkipMethodsForClassesExceptions  = new HashMap(skipMethodsForClassesExceptions);
        fSkipMatchingClasses              = new ArrayList(skipMatchingClasses);
        fForceProcessClassesPostmain = new ArrayList(forceProcessClassesPostmain);
        fForceProcessClassesPremain = new ArrayList(forceProcessClassesPremain);
        
        // ---------------------------------------------
        // Dynamic Instrumentation
        // ---------------------------------------------
        fSkipDynamicInstrumentationContainerPrefixes = new ArrayList(skipDynamicInstrumentationContainerPrefixes);
        fSkipDynamicInstrumentationContainers        = new HashSet(skipDynamicInstrumentationContainers);
        fSkipDynamicInstrumentationPackagePrefixes   = new ArrayList(skipDynamicInstrumentationPackagePrefixes);
        fSkipDynamicInstrumentationPackages          = new HashSet(skipDynamicInstrumentationPackages);
        fSkipDynamicInstrumentationClasses           = new HashSet(skipDynamicInstrumentationClasses);
        
        // ---------------------------------------------
		// Intelligent Instrumentation
		// ---------------------------------------------
        
		fSkipIntelligentInstrumentationPackagePrefixes = new ArrayList(skipIntelligentInstrumentationPackagePrefixes);
		fIncludeIntelligentInstrumentationPackagePrefixes = new ArrayList(includeIntelligentInstrumentationPackagePrefixes);
	}

	/**
	 * Returns the internal list itself, not a copy, as do all the getters below.
	 */
	public List getSkipIntelligentInstrumentationPackagePrefixes() {
		return this.fSkipIntelligentInstrumentationPackagePrefixes;
	}
	
	public List getIncludeIntelligentInstrumentationPackagePrefixes() {
		return this.fIncludeIntelligentInstrumentationPackagePrefixes;
	}
	
	public List getSkipDynamicInstrumentationContainerPrefixes() {
		return this.fSkipDynamicInstrumentationContainerPrefixes;
	}
	
	public Set getSkipDynamicInstrumentationContainers() {
		return this.fSkipDynamicInstrumentationContainers;
	}
	
	public List getSkipDynamicInstrumentationPackagePrefixes() {
		return this.fSkipDynamicInstrumentationPackagePrefixes;
	}
	
	public Set getSkipDynamicInstrumentationPackages() {
		return this.fSkipDynamicInstrumentationPackages;
	}
	
	public Set getSkipDynamicInstrumentationClasses() {
		return this.fSkipDynamicInstrumentationClasses;
	}
	
	public Set getSkipClasses() {
		return this.fSkipClasses;
	}
	
	public Set getSkipPackages() {
		return this.fSkipPackages;
	}
	
	public List getSkipPackagePrefixes() {
		return this.fSkipPackagePrefixes;
	}
	
	public List getDoNotSkipPackagePrefixes() {
		return this.fDoNotSkipPackagePrefixes;
	}
	
	public Set getSkipContainers() {
		return this.fSkipContainers;
	}
	
	public List getSkipContainerPrefixes() {
		return this.fSkipContainerPrefixes;
	}
	
	public Map getSkipMethodsForClasses() {
		return this.fSkipMethodsForClasses;
	}
	
	public Map getSkipMethodsForClassesExceptions() {
		return this.fSkipMethodsForClassesExceptions;
	}
	
	public Set getSkipMethods() {
		return this.fSkipMethods;
	}
	
	public List getSkipMatchingClasses() {
		return this.fSkipMatchingClasses;
	}
	
	List getForceProcessClassesPostmain() {
		return this.fForceProcessClassesPostmain;
	}
	
	List getForceProcessClassesPremain() {
		return this.fForceProcessClassesPremain;
	}
	
	/**
	 * Builds a new list each call with the postmain names first, then the premain names; a name
	 * present in both lists appears twice.
	 */
	public List getAllInstrumentableBootstrapClasses() {
		ArrayList result = new ArrayList();
		result.addAll(this.fForceProcessClassesPostmain);
		result.addAll(this.fForceProcessClassesPremain);
		return result;
	}
	
	public List getInstrumentableBootstrapClassesPostmain() {
		return this.fForceProcessClassesPostmain;
	}
	
	public List getInstrumentableBootstrapClassesPremain() {
		return this.fForceProcessClassesPremain;
	}
	
	/**
	 * Unlike shouldInstrument, the name here is not normalized, so the stored entries must already
	 * use the form that getContainerAndPackageAndNameString produces.
	 */
	public boolean isInstrumentableBootstrapClass(IModeledClass c) {
		String name = c.getClassName().getContainerAndPackageAndNameString();
		if (this.fForceProcessClassesPremain.contains(name)) {
			return true;
		}
		else if (this.fForceProcessClassesPostmain.contains(name)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private String normalize(String className) {
		return NameUtilities.normalizeClassName(className);
	}
	
	public boolean shouldInstrument(String className) {
		// Only the two force-process lists are consulted; skip rules play no part, so a class can
		// be both forced and skipped.
		String normalizedString = normalize(className);
		boolean result =    (this.fForceProcessClassesPostmain.contains(normalizedString)
				                ||
				            this.fForceProcessClassesPremain.contains(normalizedString));
		return result;
	}
	
	public boolean shouldSkip(IModeledClass theClass) {
		// Matchers are tried in list order and the first match skips the class without any name
		// rules being checked.
		for (int i = 0; i < this.fSkipMatchingClasses.size(); i++) {
			IClassMatcher matcher = (IClassMatcher)this.fSkipMatchingClasses.get(i);
			if (matcher.IClassMatcher_matches(theClass)) {
				return true;
			}
		}
		// Falls through to the string overload, which normalizes this name again before testing
		// it.
		String className = theClass.getClassName().getContainerAndPackageAndNameString();
		return shouldSkip(className);
	}
	
	public boolean shouldSkip(String className) {
		// All the set and prefix lookups below compare against this normalized form, so stored
		// names and prefixes must use the same form.
		className = normalize(className);
		// classes with method-skip exceptions are never skipped as a whole
		try {
			// If the name cannot be parsed, the exception is swallowed and checking continues with
			// the name rules as if no exception entry existed.
			if (this.fSkipMethodsForClassesExceptions.containsKey(ClassName.getClassName(className))) {
				return false;
			}
		}
		catch (InvalidClassNameException e) {
		}
		if (this.fSkipClasses.contains(className)) {
			return true;
		}
		// Also tries the form returned by filterForClasses, so an entry can match either the raw
		// normalized name or its filtered form.
		if (this.fSkipClasses.contains(ClassFileUtilities.filterForClasses(className))) {
			return true;
		}
		int containerIndex = NameUtilities.findContainerEndIndex(className);
		// An index of 0 or a negative result is treated as having no container, and all container
		// rules are skipped.
		if (containerIndex > 0) {
			// The end character is kept, so if the container ends at index 4, containerName is
			// characters 0 through 4, five characters in all.
			String containerName = className.substring(0, containerIndex + 1);
			if (fSkipContainers.contains(containerName)) {
				return true;
			}
			for (int i = 0; i < this.fSkipContainerPrefixes.size(); i++) {
				String prefix = (String)this.fSkipContainerPrefixes.get(i);
				if (containerName.startsWith(prefix)) {
					return true;
				}
			}
		}
		// Classes under a do-not-skip prefix are exempt from the package and package prefix rules.
		for (int i = 0; i < this.fDoNotSkipPackagePrefixes.size(); i++) {
			// The prefix is tested against the filtered name, not the normalized name, while the
			// skip package prefixes below use the normalized name.
			if (ClassFileUtilities.filterForClasses(className).startsWith((String)this.fDoNotSkipPackagePrefixes.get(i))) {
				return false;
			}
		}
		int packageIndex = NameUtilities.findPackageEndIndex(className);
		if (packageIndex > 0) {
			// Here the end index is exclusive, so if the package ends at index 7, classPackage is
			// characters 0 through 6.
			String classPackage = className.substring(0, packageIndex);
			if (this.fSkipPackages.contains(classPackage)) {
				return true;
			}
			if (this.fSkipPackages.contains(ClassFileUtilities.filterForClasses(classPackage))) {
				return true;
			}
		}
		for (int i = 0; i < this.fSkipPackagePrefixes.size(); i++) {
			String prefix = (String)this.fSkipPackagePrefixes.get(i);
			// The prefix is tested against the whole normalized class name rather than the
			// extracted package, so it can also match class names that merely begin with the same
			// text.
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Mirrors the name-based part of shouldSkip(String) with its own lists, but has no exceptions
	 * map and no do-not-skip prefixes, so nothing can exempt a class once a rule matches.
	 */
	public boolean shouldSkipDynamicInstrumentation(String className) {
		className = normalize(className);
		if (this.fSkipDynamicInstrumentationClasses.contains(className)) {
			return true;
		}
		if (this.fSkipDynamicInstrumentationClasses.contains(ClassFileUtilities.filterForClasses(className))) {
			return true;
		}
		int containerIndex = NameUtilities.findContainerEndIndex(className);
		if (containerIndex > 0) {
			String containerName = className.substring(0, containerIndex + 1);
			if (this.fSkipDynamicInstrumentationContainers.contains(containerName)) {
				return true;
			}
			for (int i = 0; i < this.fSkipDynamicInstrumentationContainerPrefixes.size(); i++) {
				String prefix = (String)this.fSkipDynamicInstrumentationContainerPrefixes.get(i);
				if (containerName.startsWith(prefix)) {
					return true;
				}
			}
		}
		int packageIndex = NameUtilities.findPackageEndIndex(className);
		if (packageIndex > 0) {
			String classPackage = className.substring(0, packageIndex);
			if (this.fSkipDynamicInstrumentationPackages.contains(classPackage)) {
				return true;
			}
			if (this.fSkipDynamicInstrumentationPackages.contains(ClassFileUtilities.filterForClasses(classPackage))) {
				return true;
			}
		}
		for (int i = 0; i < this.fSkipDynamicInstrumentationPackagePrefixes.size(); i++) {
			String prefix = (String)this.fSkipDynamicInstrumentationPackagePrefixes.get(i);
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean shouldSkipIntelligentInstrumentation(String className) {
		// The normalized name is checked against include prefixes before skip prefixes, so a name
		// matching both is not skipped; with both lists empty the result is false.
		className = normalize(className);
		for (int i = 0; i < this.fIncludeIntelligentInstrumentationPackagePrefixes.size(); i++) {
			String prefix = (String)this.fIncludeIntelligentInstrumentationPackagePrefixes.get(i);
			if (className.startsWith(prefix)) {
				return false;
			}
		}
		for (int j = 0; j < this.fSkipIntelligentInstrumentationPackagePrefixes.size(); j++) {
			String prefix = (String)this.fSkipIntelligentInstrumentationPackagePrefixes.get(j);
			if (className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean shouldSkip(IModeledClass theClass, IModeledMethod theMethod) {
		// Passing false means class-level rules are not consulted; only the exceptions map and the
		// per-class method map decide.
		return shouldSkip(theClass, theMethod, false);
	}

    /**
     * Scans every entry linearly instead of doing a map lookup, because class names are compared
     * loosely rather than by equality; returns true at the first method matcher that accepts the
     * method.
     */
    private static boolean findInClassMethodSet(Map classMethodSet, IClassName theClass, IModeledMethod theMethod) {
        Iterator eit = classMethodSet.entrySet().iterator();
        while (eit.hasNext()) {
            Map.Entry entry = (Map.Entry)eit.next();
            IClassName currentName = (IClassName)entry.getKey();
            Set methodSet          = (Set)entry.getValue();
            boolean looselyMatches = ClassFileUtilities.looselyMatches(currentName, theClass);
            if (looselyMatches) {
                // A class entry with a null method set matches no method, and the scan continues
                // with the next entry.
                if (methodSet != null) {
                    Iterator it = methodSet.iterator();
                    while (it.hasNext()) {
                        IMethodMatcher matcher = (IMethodMatcher)it.next();
                        boolean methodMatches  = matcher.IMethodMatcher_matches(theMethod);
                        if (methodMatches) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

	/**
	 * @param checkClass whether or not to run the result of the checking the class against shouldSkip
	 */
	public boolean shouldSkip(IModeledClass theClass, IModeledMethod theMethod, boolean checkClass) {
		IClassName theClassName = theClass.getClassName();
		// The exceptions map is checked first, so an excepted method is kept even when its class
		// or the per-class map would skip it.
		if (findInClassMethodSet(this.fSkipMethodsForClassesExceptions, theClassName, theMethod)) {
			return false;
		}
		if (checkClass) {
			// The class check runs only when requested and can skip the method even if no
			// per-class method rule names it.
			if (shouldSkip(theClass)) {
				return true;
			}
		}
		return findInClassMethodSet(this.fSkipMethodsForClasses, theClassName, theMethod);
	}
	
	/**
	 * Uses only the global method matchers and ignores the method's class entirely; the loop stops
	 * as soon as one matcher accepts.
	 */
	public boolean shouldSkip(IModeledMethod theMethod) {
		boolean result = false;
		Iterator it = fSkipMethods.iterator();
		while (it.hasNext() && !result) {
			IMethodMatcher matcher = (IMethodMatcher)it.next();
			if (matcher.IMethodMatcher_matches(theMethod)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares nine of the collections; the premain list, the do-not-skip prefixes,
		// the exceptions map and the dynamic and intelligent instrumentation lists are not part of
		// it.
		if (obj instanceof ClassModificationFilter) {
			ClassModificationFilter cmf = (ClassModificationFilter)obj;
			// Lists compare in order, so two filters built from the same names in a different
			// order are unequal for the list-based fields, while set-based fields ignore order.
			if (     this.fSkipClasses.equals(cmf.fSkipClasses)
				  && this.fSkipPackages.equals(cmf.fSkipPackages)
				  && this.fSkipPackagePrefixes.equals(cmf.fSkipPackagePrefixes)
				  && this.fSkipContainers.equals(cmf.fSkipContainers)
				  && this.fSkipContainerPrefixes.equals(cmf.fSkipContainerPrefixes)
				  && this.fSkipMethods.equals(cmf.fSkipMethods)
				  && this.fSkipMethodsForClasses.equals(cmf.fSkipMethodsForClasses)
				  && this.fSkipMatchingClasses.equals(cmf.fSkipMatchingClasses)
				  && this.fForceProcessClassesPostmain.equals(cmf.fForceProcessClassesPostmain))
			{
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds in the same nine collections that equals compares, in a fixed order, so equal
		// filters produce equal hash codes.
		int result = 17;
		
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipClasses.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipPackages.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipPackagePrefixes.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipContainers.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipContainerPrefixes.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipMethods.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipMethodsForClasses.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fSkipMatchingClasses.hashCode());
		result = HashCodeUtils.accumulateHashCode(result, this.fForceProcessClassesPostmain.hashCode());
		
		// The value depends on the collections' current contents, so it changes if any returned
		// collection is mutated through a getter.
		return result;
	}
	
}
