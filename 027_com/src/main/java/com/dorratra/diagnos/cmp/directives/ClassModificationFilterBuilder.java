package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of matchers for classes, packages, etc. that will be used to filter out classes that normally
 * would have classfile transformers installed into them.
 */
public final class ClassModificationFilterBuilder {
  // Matching packages, specified for being legal for intelligent instrumentation
  private List fSkipIntelligentInstrumentationPackagePrefixes;
  /**
   * The intelligent-instrumentation rules keep only the prefix strings, not the IPackagePrefix
   * objects.
   */
  private List fIncludeIntelligentInstrumentationPackagePrefixes;
  
  // Matching packages, specified for non-dynamic-instrumentation
  private List fSkipDynamicInstrumentationPackages;
  private List fSkipDynamicInstrumentationPackagePrefixes;
  
  // Specific classes, specified for non-dynamic-instrumentation
  private List fSkipDynamicInstrumentationClasses;
  
  // Matching containers, specified for non-dynamic-instrumentation
  private List fSkipDynamicInstrumentationContainers;
  private List fSkipDynamicInstrumentationContainerPrefixes;
  
  private ICompilerLog fLog;
  
  // Matching containers (jars)
  private List fSkipContainerPrefixes = new ArrayList();
  private List fSkipContainers = new ArrayList();
  
  // Matching Packages
  private List fSkipPackagePrefixes = new ArrayList();
  private List fDoNotSkipPackagePrefixes = new ArrayList();
  private List fSkipPackages = new ArrayList();
  
  // Specific classes
  private List fSkipClasses = new ArrayList();
  
  // Specific Methods
  private List fSkipMethods = new ArrayList();
  /**
   * Keyed by the IClassName object itself rather than its string form, so lookups rest on
   * IClassName equality. Each value is a Set of IMethodMatcher, so adding the same matcher twice
   * for a class keeps one entry.
   */
  private Map fSkipMethodsForClasses = new HashMap();
  /**
   * Same shape as fSkipMethodsForClasses; matchers here exempt methods from that per-class
   * skipping. One matcher may sit in both maps for the same class.
   */
  private Map fSkipMethodsForClassesExceptions = new HashMap();
  
  // Custom filters
  private List fSkipMatchingClasses = new ArrayList();
  
  // classes to force process
  private List fForceProcessClassesPostmain = new ArrayList();
  private List fForceProcessClassesPremain = new ArrayList();
  
  /**
   * Only the log is supplied, and every rule collection starts empty, so a new builder skips
   * nothing. All collections are non-null after construction, which the merge methods and
   * generateFilter rely on.
   */
  public ClassModificationFilterBuilder(ICompilerLog log){  
    fLog = log;
    // Initialize containers
    fSkipDynamicInstrumentationContainerPrefixes = new ArrayList();
    fSkipDynamicInstrumentationContainers = new ArrayList();

    // Initialize packages
    fSkipDynamicInstrumentationPackagePrefixes = new ArrayList();
    fSkipDynamicInstrumentationPackages = new ArrayList();
    
    // Initialize classes
    fSkipDynamicInstrumentationClasses = new ArrayList();
    
    fSkipIntelligentInstrumentationPackagePrefixes = new ArrayList();
    fIncludeIntelligentInstrumentationPackagePrefixes = new ArrayList();
  }
  
  public void skipIntelligentInstrumentationPackagePrefix(IPackagePrefix prefix){
    // Rules are kept in lists, so the same prefix added twice is stored twice.
    fSkipIntelligentInstrumentationPackagePrefixes.add(prefix.getPrefixString());
  }
  
  public void includeIntelligentInstrumentationPackagePrefix(IPackagePrefix prefix){
    fIncludeIntelligentInstrumentationPackagePrefixes.add(prefix.getPrefixString());
  }
  
  /**
   * During automatic tracer detection, do not process/index the specified class.
   * 
   * @param className the class to exclude
   */
  public void skipDynamicInstrumentationClass(IClassName className){
    // Stored in the container-and-package-and-name string form, the same form used by skipClass
    // and both force-process lists.
    fSkipDynamicInstrumentationClasses.add(className.getContainerAndPackageAndNameString());
  }
  
  /**
   * During automatic tracer detection, do not process/index classes from the specified package.
   * 
   * @param packageName the package to exclude
   */
  public void skipDynamicInstrumentationPackage(IPackageName packageName){
    fSkipDynamicInstrumentationPackages.add(packageName.toString());
  }

  /**
   * During automatic tracer detection, do not process/index classes from packages matching the
   * specified prefix.
   * 
   * @param prefix the package prefix
   */
  public void skipDynamicInstrumentationPackagePrefix(IPackagePrefix prefix){
    fSkipDynamicInstrumentationPackagePrefixes.add(prefix.getPrefixString());
  }
  
  /**
   * During automatic tracer detection, do not process/index classes from the specified container (e.g., jar file).
   * 
   * @param containerName the container to exclude
   */
  public void skipDynamicInstrumentationContainer(IContainerName containerName){
    fSkipDynamicInstrumentationContainers.add(containerName.toString());
  }

  /**
   * During automatic tracer detection, do not process/index classes from classfile containers (e.g, jar files)
   * matching the specified prefix.
   * 
   * @param prefix the container prefix
   */
  public void skipDynamicInstrumentationContainerPrefix(IContainerPrefix prefix){
    fSkipDynamicInstrumentationContainerPrefixes.add(prefix.getPrefixString());
  }
  
  /**
   * Skip a specific class during instrumentation.
   */
  public void skipClass(IClassName className){
    fSkipClasses.add(className.getContainerAndPackageAndNameString());
  }
  /**
   * Do not instrument methods matching the given matcher in the specified class.
   * 
   * @param className the class name of the method
   * @param methodMatcher the methods to skip
   */
  public void skipMethodForClass(IClassName className, IMethodMatcher methodMatcher){
    // The set for a class is created on first use and reused by later calls. A null className
    // becomes a null HashMap key.
    Set methodsToSkip = (Set) fSkipMethodsForClasses.get(className);
    
    if (methodsToSkip == null){
      methodsToSkip = new HashSet();
      fSkipMethodsForClasses.put(className, methodsToSkip);
    }
    
    methodsToSkip.add(methodMatcher);
  }
  
  /**
   * Exempts methods matching the given matcher in the specified class from method skipping.
   * 
   * @param className
   * @param methodMatcher
   */
  public void doNotSkipMethodForClass(IClassName className, IMethodMatcher methodMatcher){
    // Mirrors skipMethodForClass but fills the exception map instead.
    Set methods = (Set) fSkipMethodsForClassesExceptions .get(className);
    
    if (methods == null){
      methods = new HashSet();
      fSkipMethodsForClassesExceptions.put(className, methods);
    }
    
    methods.add(methodMatcher); 
  }
  
  /**
   * Do not instrument methods matching the given matcher in any class.
   * 
   * @param methodName the methods to skip
   */
  public void skipMethod(IMethodMatcher methodName){
    fSkipMethods.add(methodName);
  }
  
  /**
   * Skip packages during instrumentation by package. Package matching ignores subpackages. E.g.,
   * <code>skipPackage(new PackageName("java.lang"))</code> does NOT skip the package
   * <code>java.lang.reflect</code>.
   */
  public void skipPackage(IPackageName packageName){
    fSkipPackages.add(packageName.toString());
  }
  /**
   * Skip packages and subpackages during instrumentation by package prefix. E.g.,
   * <code>skipPackagePrefix(new PackagePrefix("java.lang"))</code> skips the package
   * <code>java.lang.reflect</code> as well as the package <code>java.lang</code>.
   */
  public void skipPackagePrefix(IPackagePrefix prefix){
    fSkipPackagePrefixes.add(prefix.getPrefixString());
  }
  /**
   * Exempt packages and subpackages from the package and package prefix skipping, e.g.
   * <code>doNotSkipPackagePrefix("java.lang.reflect")</code> keeps <code>java.lang.reflect</code>
   * instrumentable when <code>java.lang</code> is skipped by prefix.
   */
  public void doNotSkipPackagePrefix(String prefix){
    fDoNotSkipPackagePrefixes.add(prefix.replace('.', '/'));
  }
  /**
   * Skip containers during instrumentation by full path name of the container. Subcontainers are not searched and are
   * treated as separate containers. E.g.,
   * <code>skipContainer(new ContainerName("/jdk/jre/lib/rt.jar"))</code> ignores all packages in rt.jar, but none of
   * the packages
   * contained in <code>/jdk/jre/lib/core.jar</code>.
   */
  public void skipContainer(IContainerName containerName){
    fSkipContainers.add(containerName.toString());
  }
  /**
   * Skip containers during instrumentation by container name prefix.
   */
  public void skipContainerPrefix(IContainerPrefix prefix){
    fSkipContainerPrefixes.add(prefix.getPrefixString());
  }

  /**
   * Add custom class matcher
   */
  public void skipMatchingClass(IClassMatcher classMatcher){
    fSkipMatchingClasses.add(classMatcher);
  }

  /**
   * Forces processing of the given bootstrap class in postmain.
   */
  public void addInstrumentableBootstrapClassPostmain(IClassName className){
    fForceProcessClassesPostmain.add(className.getContainerAndPackageAndNameString());
  }
  
  /**
   * Forces processing of the given bootstrap class in premain.
   */
  public void addInstrumentableBootstrapClassPremain(IClassName className){
    fForceProcessClassesPremain.add(className.getContainerAndPackageAndNameString());
  }

  
  /**
   * Add all rules from an already created class modification filter.
   */
  public void addClassModificationFilter(ClassModificationFilterBuilder filter){
    // Every collection of the other builder is appended. List entries already present here are
    // added again, not merged.
    fSkipContainers.addAll(filter.fSkipContainers);
    fSkipContainerPrefixes.addAll(filter.fSkipContainerPrefixes);
    fSkipPackages.addAll(filter.fSkipPackages);
    fSkipPackagePrefixes.addAll(filter.fSkipPackagePrefixes);
    fDoNotSkipPackagePrefixes.addAll(filter.fDoNotSkipPackagePrefixes);
    fSkipClasses.addAll(filter.fSkipClasses);
    fSkipMethods.addAll(filter.fSkipMethods);
    // putAll replaces per class. When both builders hold a set for the same class, the other
    // builder's set replaces this one's. That set object is then shared, so a later
    // skipMethodForClass on either builder changes both.
    fSkipMethodsForClasses.putAll(filter.fSkipMethodsForClasses);
    fSkipMethodsForClassesExceptions.putAll(filter.fSkipMethodsForClassesExceptions);
    fSkipMatchingClasses.addAll(filter.fSkipMatchingClasses);
    fForceProcessClassesPostmain.addAll(filter.fForceProcessClassesPostmain);
    fForceProcessClassesPremain.addAll(filter.fForceProcessClassesPremain);
    fSkipDynamicInstrumentationContainers.addAll(filter.fSkipDynamicInstrumentationContainers);
    fSkipDynamicInstrumentationContainerPrefixes.addAll(filter.fSkipDynamicInstrumentationContainerPrefixes);
    fSkipDynamicInstrumentationPackages.addAll(filter.fSkipDynamicInstrumentationPackages);
    fSkipDynamicInstrumentationPackagePrefixes.addAll(filter.fSkipDynamicInstrumentationPackagePrefixes);
    fSkipDynamicInstrumentationClasses.addAll(filter.fSkipDynamicInstrumentationClasses);
    fSkipIntelligentInstrumentationPackagePrefixes.addAll(filter.fSkipIntelligentInstrumentationPackagePrefixes);
    fIncludeIntelligentInstrumentationPackagePrefixes.addAll(filter.fIncludeIntelligentInstrumentationPackagePrefixes);
  }
  
  /**
   * Add all rules from an already created class modification filter.
   */
  public void addClassModificationFilter(ClassModificationFilter filter){
    // Same merge as the builder overload, read through the filter's getters. The per-class method
    // maps again replace entries rather than unite them.
    fSkipContainers.addAll(filter.getSkipContainers());
    fSkipContainerPrefixes.addAll(filter.getSkipContainerPrefixes());
    fSkipPackages.addAll(filter.getSkipPackages());
    fSkipPackagePrefixes.addAll(filter.getSkipPackagePrefixes());
    fDoNotSkipPackagePrefixes.addAll(filter.getDoNotSkipPackagePrefixes());
    fSkipClasses.addAll(filter.getSkipClasses());
    fSkipMethods.addAll(filter.getSkipMethods());
    fSkipMethodsForClasses.putAll(filter.getSkipMethodsForClasses());
    fSkipMethodsForClassesExceptions.putAll(filter.getSkipMethodsForClassesExceptions());
    fSkipMatchingClasses.addAll(filter.getSkipMatchingClasses());
    fForceProcessClassesPostmain.addAll(filter.getForceProcessClassesPostmain());
    fForceProcessClassesPremain.addAll(filter.getForceProcessClassesPremain());
    fSkipDynamicInstrumentationContainers.addAll(filter.getSkipDynamicInstrumentationContainers());
    fSkipDynamicInstrumentationContainerPrefixes.addAll(filter.getSkipDynamicInstrumentationContainerPrefixes());
    fSkipDynamicInstrumentationPackages.addAll(filter.getSkipDynamicInstrumentationPackages());
    fSkipDynamicInstrumentationPackagePrefixes.addAll(filter.getSkipDynamicInstrumentationPackagePrefixes());
    fSkipDynamicInstrumentationClasses.addAll(filter.getSkipDynamicInstrumentationClasses());
    fSkipIntelligentInstrumentationPackagePrefixes.addAll(filter.getSkipIntelligentInstrumentationPackagePrefixes());
    fIncludeIntelligentInstrumentationPackagePrefixes.addAll(filter.getIncludeIntelligentInstrumentationPackagePrefixes());
  }
  
  @Override
  public boolean equals(Object obj){
    // A null or foreign obj fails instanceof and yields false. Only the general skip and
    // force-process rules are compared. The dynamic and intelligent lists and the log take no
    // part, so builders differing only there are equal.
    if (obj instanceof ClassModificationFilterBuilder){
      ClassModificationFilterBuilder cmf = (ClassModificationFilterBuilder) obj;
      
      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipClasses, cmf.fSkipClasses))
        return false;
      
      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipPackages, cmf.fSkipPackages))
        return false;

      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipPackagePrefixes, cmf.fSkipPackagePrefixes))
        return false;

      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipContainers, cmf.fSkipContainers))
        return false;

      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipContainerPrefixes, cmf.fSkipContainerPrefixes))
        return false;

      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipMethods, cmf.fSkipMethods))
        return false;

      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fSkipMatchingClasses, cmf.fSkipMatchingClasses))
        return false;

      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fForceProcessClassesPostmain, cmf.fForceProcessClassesPostmain))
        return false;
      
      if ( !CollectionEquivalenceCheckers.listsAreEquivalent(fForceProcessClassesPremain, cmf.fForceProcessClassesPremain))
        return false;
      
      // The two method maps use plain Map.equals rather than listsAreEquivalent. They compare
      // class keys and their matcher sets directly.
      if (!fSkipMethodsForClasses.equals(cmf.fSkipMethodsForClasses))
        return false;
      
      if (!fSkipMethodsForClassesExceptions.equals(cmf.fSkipMethodsForClassesExceptions))
        return false;
      
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public int hashCode(){
    // Combines the same eleven collections that equals compares. When adding a rule field, keep
    // equals and hashCode in step.
    int result = 17;
    
    result = HashCodeUtils.accumulateHashCode(result, fSkipClasses.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipPackages.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipPackagePrefixes.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipContainers.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipContainerPrefixes.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipMethods.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipMethodsForClasses.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipMethodsForClassesExceptions.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fSkipMatchingClasses.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fForceProcessClassesPostmain.hashCode());
    result = HashCodeUtils.accumulateHashCode(result, fForceProcessClassesPremain.hashCode());
    
    return result;
  }
  
  /**
   * Hands the builder's own collections over as they are. Arguments are positional, and the
   * dynamic pairs are prefixes before exact names, the reverse of the general package and
   * container order. Check the ClassModificationFilter constructor when editing this list.
   */
  public ClassModificationFilter generateFilter(){
    return new ClassModificationFilter(fSkipClasses,
                                       fSkipPackages,
                                       fSkipPackagePrefixes,
                                       fSkipContainers,
                                       fSkipContainerPrefixes,
                                       fSkipMethods, 
                                       fSkipMethodsForClasses,
                                       fSkipMethodsForClassesExceptions,
                                       fSkipMatchingClasses,
                                       fForceProcessClassesPostmain,
                                       fForceProcessClassesPremain,
                                       fSkipDynamicInstrumentationContainerPrefixes, 
                                       fSkipDynamicInstrumentationContainers,
                                       fSkipDynamicInstrumentationPackagePrefixes, 
                                       fSkipDynamicInstrumentationPackages,
                                       fSkipDynamicInstrumentationClasses,
                                       fSkipIntelligentInstrumentationPackagePrefixes,
                                       fIncludeIntelligentInstrumentationPackagePrefixes,
                                       fDoNotSkipPackagePrefixes);
  }
  
  /**
   * Sums the sizes of the general skip collections. For the two maps this counts classes, not
   * method matchers. The dynamic, intelligent and force-process lists are not counted.
   */
  public int debug_getSkipCount() {
    return fSkipContainerPrefixes.size() + 
    fSkipContainers.size() + 
    fSkipPackagePrefixes.size() + 
    fSkipPackages.size() +
    fSkipClasses.size() +
    fSkipMethods.size() +
    fSkipMethodsForClasses.size() +
    fSkipMethodsForClassesExceptions.size() +
    fSkipMatchingClasses.size() +
    fSkipMethodsForClasses.size();
  }
  
}
