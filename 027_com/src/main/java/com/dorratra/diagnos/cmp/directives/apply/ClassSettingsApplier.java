/*
 * Applies the compiler settings to one modeled class. apply() first runs preflight checks that can
 * throw to abandon the class, then instruments methods through tracers, then runs mutations
 * generated by the settings' transformations. Tracers are gathered into a map from each method to
 * the set of tracers that match it, and repeats go into a separate duplicate map used only for
 * logging. A method with bytecode but no matching tracer may instead get the
 * intelligent-instrumentation tracer. That choice uses state shared by every instance: metadata
 * held by AnalysedClassesMapInitializer, a capped count of stored entries, an instrumented-method
 * count and an exceeded-limit flag.
 */
package com.dorratra.diagnos.cmp.directives.apply;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGMethodSkippedException;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.utility.CompilerSettingsUtility;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IClassMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracerAggregator;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.probebuilder.instrumentation.level.IInstrumentationChangeListener;
import com.dorratra.introscope.probebuilder.instrumentation.level.InstrumentationChangeListenerNullImplementation;
import com.dorratra.util.adt.IdentityHashSet;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.INarrowedMatchingClass;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ClassSettingsApplier {
    private final DGCompilerSettings fSettings;
    protected final ICompilerLog     fLog;
    private final IClassMutator      fTargetClassMutator;
    protected final IModeledClass    fTargetClass;
    /**
     * Lookup keys taken from a narrowed class. It is null for any other class, and extractTracers
     * then asks the settings for all tracers without a key.
     */
    private final String[]           fPossibleKeys;
    /**
     * Shared by all instances and set from outside. It is cleared when a method is found in state
     * INSTRUMENTED_NOT_INSTRUMENTED. While it is true, shouldInstrument rejects every state except
     * the two instrumented ones.
     */
    private static boolean           fExceededMaxIntelligentInstrumentations   = false;
    
    /**
     * Counts methods met with no stored metadata while the analysed map was under its clamp,
     * whatever their score. getTotalNumberOfAnalyzedMethods reads it.
     */
    private static final IntegerCounter kAnalyzedMethodsCounter          = new IntegerCounter(0);
    private static boolean  sLogIntelligentInstrumentation                     = false;
    /**
     * Number of methods whose score reached the threshold and was stored. It is compared with
     * ANALYSED_MAP_SIZE_CLAMP before a new method is analysed.
     */
    public static AtomicInteger analysedMapSize = new AtomicInteger(0);
    /**
     * Incremented when a method is instrumented from any state except
     * INSTRUMENTED_STILL_INSTRUMENTED. It is decremented, but never below zero, when a method is
     * found in state INSTRUMENTED_NOT_INSTRUMENTED.
     */
    public static AtomicInteger fInstrumentedMethodsCount                = new AtomicInteger(0);
    
    /**
     * Incremented once per applyTracerMutations call.
     */
    public static AtomicLong numClassesProcessed                     = new AtomicLong(0);
    
    /**
     * Supplies the score threshold for new methods. setInstrumentationChangeListener replaces the
     * default null implementation.
     */
    public static IInstrumentationChangeListener fInstrumentationChangeListener = new InstrumentationChangeListenerNullImplementation();

	public static void setInstrumentationChangeListener(IInstrumentationChangeListener fInstrumentationChangeListener) {
		ClassSettingsApplier.fInstrumentationChangeListener = fInstrumentationChangeListener;
	}

    
    public static void setExceededMaxIntelligentInstrumentations(boolean flag) {
    	fExceededMaxIntelligentInstrumentations = flag;
    }
    

    /*
     *Turn on intelligent instrumentation logging on demand. Switch off by default.  
     */
    public static void setLogIntelligentInstrumentation ()  {
    	sLogIntelligentInstrumentation = true;       // turn on logging
    }
    
    
    
	/**
	 * Counts tracers read from the settings iterators, but only while assertions are enabled.
	 */
	private int            debug_consideredTracers = 0;
	
	/**
	 * log must be non-null. The possible keys are taken once, here, so they are fixed for the life
	 * of the applier.
	 */
	public ClassSettingsApplier(final DGCompilerSettings settings, final ICompilerLog log, final IModeledClass targetClass, final IClassMutator targetClassMutator) {
		Assertion.wilyAssert(log != null);
		
		fSettings = settings;
		fLog = log;
		fTargetClass = targetClass;
		fTargetClassMutator = targetClassMutator;
		
		if (fTargetClass instanceof INarrowedMatchingClass) {
			final INarrowedMatchingClass targetClassAsNarrowedClass;
			
			targetClassAsNarrowedClass = (INarrowedMatchingClass)targetClass;
			fPossibleKeys = targetClassAsNarrowedClass.getPossibleKeys();
		} else
			fPossibleKeys = null;
	}
	
	/**
	 * The order matters. Preflight can throw before any mutation happens, and it marks the class
	 * as instrumented before tracers and transformations change it.
	 */
	public void apply() throws DGClassModificationException, IOException {
		preflight();
		applyTracerMutations();
		applyTransformationDrivenMutations();
	}
	
	/**
	 * The filter's skip check runs first, so a filtered class is neither checked nor marked. The
	 * mutator's already-instrumented check comes before markInstrumented and before the mutator's
	 * own preflight.
	 */
	private void preflight() throws DGClassModificationException, IOException {
		checkIfShouldSkipClass(fTargetClass);
		fTargetClassMutator.throwIfAlreadyInstrumented(fTargetClass);
		fTargetClassMutator.markInstrumented(fSettings, fTargetClass);
		fTargetClassMutator.preflight(fSettings, fTargetClass);
	}
	
	protected void checkIfShouldSkipClass(IModeledClass theClass) throws DGSetAsSkippedException {
		if (fSettings.getFilter().shouldSkip(theClass))
			throw new DGSetAsSkippedException();
	}
	
	protected DGCompilerSettings getSettings() {
		return fSettings;
	}
	
	/**
	 * Runs the mutations in array order. The first exception stops the remaining ones.
	 */
	public static void executeBatchMutations(final IMutation[] mutations) throws DGClassModificationException, IOException {
		for (int x = 0; x < mutations.length; x++)
			mutations[x].mutate();
	}
	
	/**
	 * Hook for subclasses; by default every transformation is accepted.
	 */
	protected boolean validateTransformation(final ITransformation transformation) throws DGClassModificationException {
		return true;
	}
	
	/**
	 * Collects the mutations of every transformation before running any, so all transformations
	 * generate theirs before any of them is applied.
	 */
	public void applyTransformationDrivenMutations() throws DGClassModificationException, IOException {
		final Iterator transformations;
		ITransformation transform;
		final List allMutationsList = new ArrayList();
		IMutation[] newMutations;
		
		transformations = fSettings.getTransformationsIterator();
		while (transformations.hasNext()) {
			transform = (ITransformation)transformations.next();
			newMutations = transform.generateMutations(fSettings, fTargetClass, fTargetClassMutator);
			// Empty results are dropped without calling validateTransformation. A transformation
			// that the hook rejects contributes nothing.
			if ((newMutations.length > 0) && validateTransformation(transform)) // validate if we should apply transformation
				appendToList(allMutationsList, newMutations);
		}
		
		final Iterator mutations;
		IMutation mutation;
		
		// Runs in transformation order, then in each array's order. An exception leaves the rest
		// unapplied.
		mutations = allMutationsList.iterator();
		while (mutations.hasNext()) {
			mutation = (IMutation)mutations.next();
			mutation.mutate();
		}
	}
	
	private static void appendToList(final List target, final Object[] newElements) {
		for (int x = 0; x < newElements.length; x++)
			target.add(newElements[x]);
	}
	
	/**
	 * Keeps a HashSet of tracers per method, so equal tracers are stored once. Each repeat is
	 * appended to the method's list in duplicate, and that list may hold the same tracer more than
	 * once. Example: tracers A, B, A for method m give repository {m:[A,B]} and duplicate {m:[A]}.
	 */
	private void addTracer(final IModeledMethod method, final MethodTracer tracer, final Map repository, final Map duplicate) {
		Collection tracerList;
		
		tracerList = (Collection)repository.get(method);
		if (tracerList == null) {
			tracerList = new HashSet();
			repository.put(method, tracerList);
		}
		
		if (!tracerList.contains(tracer))
			tracerList.add(tracer);
		else {
			Collection duplicateList;
			
			duplicateList = (Collection)duplicate.get(method);
			if (duplicateList == null) {
				duplicateList = new ArrayList();
				duplicate.put(method, duplicateList);
			}
			duplicateList.add(tracer);
		}
	}

	/**
	 * Returns the given list unchanged.
	 */
	public ArrayList filterMethodsInstrumentedByIntelligentTracer(ArrayList methods) {
		return methods;
		
	}
	
	/**
	 * Builds a fresh tracer map on each call. It returns, in input order, only the methods that
	 * have bytecode and no matching tracer; methods without bytecode are dropped.
	 */
	public ArrayList filterMethodsInstrumentedByNormalTracer(ArrayList methods) {
		ArrayList methodsToInstrument = new ArrayList();
		Collection tracers;
		Map duplicate = new HashMap();
		Map repository = extractTracers(duplicate);
		IModeledMethod m;
		Iterator allMethods = methods.iterator();
		while (allMethods.hasNext()) {
			m = (IModeledMethod)allMethods.next();
				if (m.hasBytecode()) {
					tracers = (Collection)repository.get(m);
					// keep only methods that no tracer matches
					if(tracers == null){
						methodsToInstrument.add(m); 
					}
				}
			
		}
		return methodsToInstrument;
		
	}
	
	/**
	 * For each method with bytecode, either all its matching tracers are applied, or, when it has
	 * none and intelligent instrumentation is on, stored metadata and score decide. Methods
	 * without bytecode are never touched.
	 */
	private void applyTracerMutations() throws DGClassModificationException, IOException {
		Iterator allMethods;
		IModeledMethod m;	
		Collection tracers;
	    Map duplicate;
		Map repository;
		IMutation tracerMutation;
		duplicate = new HashMap();
		repository = extractTracers(duplicate);
		allMethods = fTargetClass.getAllDeclaredMethods();
		boolean skipIntelligentInstrumentationForClass = !fSettings.isIntelligentInstrumentationEnabled();
	    numClassesProcessed.getAndIncrement();
		while (allMethods.hasNext()) {
			m = (IModeledMethod)allMethods.next();
				if (m.hasBytecode()) {
					tracers = (Collection)repository.get(m);
					if(tracers != null){
						// All matching tracers are merged so the method is mutated once.
						DGAggregateMethodTracer aggregateTracer = MethodTracerAggregator.aggregate(tracers);
						tracerMutation = aggregateTracer.newMutation(fTargetClassMutator, m);
						try {
							tracerMutation.mutate();
							fLog.ICompilerLog_logMethodTraced(m);
							logDuplicatedTracersForMethod(repository, duplicate, m);
							aggregateTracer.logAggregateMethodTracer(fLog, m);
						} catch (DGMethodSkippedException e) {
							fLog.ICompilerLog_logSkippedMethod(m.getModeledClass().getClassName(), m.getMethodName());
						} catch (IOException e) {
							fLog.ICompilerLog_logMessage(e.getMessage());
							throw e; // propagate this up
						}
					} else if(!skipIntelligentInstrumentationForClass)
				{
					boolean isNewAndClampHit = false;
					short state;
					String packageName = fTargetClass.getClassName().getPackageName().getNameString();
					String claszname = fTargetClass.getClassName().getContainerAndPackageAndNameString();
					state = IntelligentInstrumentationConstants.NOT_INSTRUMENTED_YET;
					String className = m.getModeledClass().getClassName().getPackageAndNameString();
					String methodAndDescriptor = m.getMethodName().getNameAndSignatureString();
					// A class that shouldNotSkipClass accepts bypasses the
					// intelligent-instrumentation filter. Interfaces are excluded regardless.
					boolean doNotSkip = AnalysedClassesMapInitializer.shouldNotSkipClass(claszname);
					if(fTargetClass.isInterface() || ( !doNotSkip && fSettings.getFilter().shouldSkipIntelligentInstrumentation(claszname)))
					{
						// Remembered for the rest of this class, so later methods without tracers
						// skip this branch entirely.
						skipIntelligentInstrumentationForClass = true;
						continue;
					}

					// null means no metadata is stored yet for this method.
					short[] tempArr = AnalysedClassesMapInitializer.getMethodMetadata(className, methodAndDescriptor, "");
					if (tempArr == null) 
					{
						// New methods are analysed only while the shared map is under 300000
						// entries. Past that, isNewAndClampHit keeps the method uninstrumented.
						if (analysedMapSize.get() < IntelligentInstrumentationConstants.ANALYSED_MAP_SIZE_CLAMP)
						{
							kAnalyzedMethodsCounter.increment();
							short score = (short)((DGMethod)m).getMethodScore();
							
							short threshold;
							// The listener's decision threshold is used when it is set, otherwise
							// its high instrumentation level. Example: with a threshold of 50, a
							// score of 50 is stored and a score of 49 is not.
							if (fInstrumentationChangeListener.isValidDecisionThresholdSet()) 
							{
								threshold = (short)fInstrumentationChangeListener.getDecisionThreshold();
							} else 
							{
								threshold = (short)fInstrumentationChangeListener.getHighInstrumentationLevel();
							}
							   
							if (score >= threshold) 
							{
								// Only the score slot is filled, so the state slot stays 0, which
								// is NOT_INSTRUMENTED_YET. A score below the threshold stores
								// nothing, but the method still reaches shouldInstrument with
								// state NOT_INSTRUMENTED_YET.
								short[] value = new short[4];
								value[IntelligentInstrumentationConstants.SCORE_INDEX] = score;
								
								analysedMapSize.getAndIncrement();
								AnalysedClassesMapInitializer.updateMethodMetadata(className,methodAndDescriptor, "" , value);
								AnalysedClassesMapInitializer.addCandidateClass(className);
							} 
						} else
						{
							isNewAndClampHit = true;
						}
					} else 
					{
						 // For a known method, the stored state drives the decision below.
						 state = tempArr[IntelligentInstrumentationConstants.STATE_INDEX];
						 if (state == IntelligentInstrumentationConstants.NOT_INSTRUMENTED_YET)
						 {
							 // the score is recomputed; its result is not used here
							 ((DGMethod)m).getMethodScore();

						 }
						 // A method that lost its instrumentation frees one place in the count and
						 // clears the exceeded flag. That lets other methods be instrumented
						 // again.
						 if (state == IntelligentInstrumentationConstants.INSTRUMENTED_NOT_INSTRUMENTED) 
						 {
							if(fInstrumentedMethodsCount.get() > 0)
							{
								fInstrumentedMethodsCount.getAndDecrement();      
							}  else
							{
								fInstrumentedMethodsCount.set(0);      
							}
							fExceededMaxIntelligentInstrumentations = false;
							
						 }
					}

					if (!isNewAndClampHit)
					{
						boolean shouldInstrument = shouldInstrument(m, state);
						if (shouldInstrument) 
						{
							// A method that is still instrumented was counted before, so it is not
							// counted again.
							if(state != IntelligentInstrumentationConstants.INSTRUMENTED_STILL_INSTRUMENTED)
							{
								fInstrumentedMethodsCount.getAndIncrement();
							}
							
							// Uses the single intelligent-instrumentation tracer from the
							// settings, not the matched tracers.
							MethodTracer intelligentTracer = fSettings.getIntelligentInstrumentationMethodTracer();
							DGAggregateMethodTracer aggregateTracer = MethodTracerAggregator.aggregateForIntelligentInstrumentation(intelligentTracer);
							tracerMutation = aggregateTracer.newMutation(fTargetClassMutator, m);
							try 
							{
								tracerMutation.mutate();
								// Logged only after setLogIntelligentInstrumentation has been
								// called. The method has no tracers here, so the duplicate log
								// finds nothing.
								if(sLogIntelligentInstrumentation)
								{
									fLog.ICompilerLog_logMethodTraced(m);
									logDuplicatedTracersForMethod(repository, duplicate, m);
									aggregateTracer.logAggregateMethodTracer(fLog, m);
								}
							} catch (DGMethodSkippedException e) 
							{
								fLog.ICompilerLog_logSkippedMethod(m.getModeledClass().getClassName(), m.getMethodName());
							} catch (IOException e) 
							{
								fLog.ICompilerLog_logMessage(e.getMessage());
								throw e; // propagate this up
							}
						}
					}
				}
			}
		}
	}

	/**
	 * INSTRUMENTED_STILL_INSTRUMENTED and NOT_INSTRUMENTED_INSTRUMENTED are always instrumented,
	 * even past the limit. INSTRUMENTED_NOT_INSTRUMENTED and
	 * NOT_INSTRUMENTED_STILL_NOT_INSTRUMENTED never are. Any other state, such as
	 * NOT_INSTRUMENTED_YET, needs the limit flag clear and the method to pass DGMethod's criteria.
	 */
	private boolean shouldInstrument(IModeledMethod m, int state) 
	{
			boolean shouldInstrument = true;
			
			if (state == IntelligentInstrumentationConstants.INSTRUMENTED_STILL_INSTRUMENTED || state == IntelligentInstrumentationConstants.NOT_INSTRUMENTED_INSTRUMENTED)
			{
				shouldInstrument = true;
			}  else
			{
				shouldInstrument =  !fExceededMaxIntelligentInstrumentations && state != IntelligentInstrumentationConstants.INSTRUMENTED_NOT_INSTRUMENTED 
				&& state != IntelligentInstrumentationConstants.NOT_INSTRUMENTED_STILL_NOT_INSTRUMENTED && ((DGMethod)m).passesIntelligentInstrumentationCriterea();	
			}
			return shouldInstrument;
		}
	
	/**
	 * With possible keys, tracers are gathered under each key and then under "AllKeys". Without
	 * keys, they come from the unkeyed iterator. A tracer equal to one already recorded for a
	 * method goes into duplicate instead.
	 */
	private Map extractTracers(Map duplicate) {
		final Map repository;
		Iterator iterator;
		
		repository = new HashMap();
		
		if (fPossibleKeys != null) {
			for (int i = 0; i < fPossibleKeys.length; i++) {
				iterator = fSettings.getTracersIterator(fPossibleKeys[i]);
				extractTracersFromIteratorInMap(repository, duplicate, iterator);
			}
			
			iterator = fSettings.getTracersIterator("AllKeys");
			extractTracersFromIteratorInMap(repository, duplicate, iterator);
		} else {
			iterator = fSettings.getTracersIterator();
			extractTracersFromIteratorInMap(repository, duplicate, iterator);
		}
		
		return repository;
	}
	
	/**
	 * Each pass consumes exactly one tracer through iterateThroughTracers.
	 */
	private void extractTracersFromIteratorInMap(Map repository, Map duplicate, Iterator iterator) {
		while (iterator.hasNext()) {
			if (Assertion.isEnabled()) {
				debug_consideredTracers ++;
			}
			iterateThroughTracers(repository, duplicate, iterator);
		}
	}
	
	/**
	 * A tracer is recorded for a method only when all of these hold: its group does not skip the
	 * class, its class matcher accepts the class, neither the group nor the filter skips the
	 * method, and its method matcher accepts the method.
	 */
	private void iterateThroughTracers(Map repository, Map duplicate, Iterator iterator) {
		MethodTracer tracer;
		IMethodMatcher methodMatcher;
		IModeledMethod method;
		Iterator methods;
		tracer = (MethodTracer)iterator.next();
		if (!shouldSkipClassForTracerGroup(fLog, fTargetClass, tracer.getTracerGroup())) {
			if (tracer.getClassMatcher().IClassMatcher_matches(fTargetClass)) {
				methodMatcher = tracer.getMethodMatcher();
				methods = fTargetClass.getAllDeclaredMethods();
				while (methods.hasNext()) {
					method = (IModeledMethod)methods.next();
					if (!shouldSkipMethodInClassForTracerGroup(fLog, fTargetClass, method, tracer.getTracerGroup()) && 
						!shouldSkipMethodForClass(fLog, fTargetClass, method)) {
						if (methodMatcher.IMethodMatcher_matches(method))
							addTracer(method, tracer, repository, duplicate);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a new map on each call and discards the duplicates.
	 */
	public Map getTracersMap() {
		return extractTracers(new HashMap());
	}
	
	/**
	 * Duplicates are first made unique by identity. Each is then compared by equals against the
	 * tracers applied to the method. addTracer only records a duplicate after the method has a
	 * repository entry, so that lookup is never null here.
	 */
	private void logDuplicatedTracersForMethod(Map repository, Map duplicatedTracersMap, IModeledMethod method) {
		List duplicatedTracers;
		
		duplicatedTracers = (List)duplicatedTracersMap.get(method);
		if (duplicatedTracers != null) {
			Iterator i;
			IdentityHashSet set;
			
			// unique them
			set = new IdentityHashSet();
			for (int x = 0; x < duplicatedTracers.size(); x++)
				set.add(duplicatedTracers.get(x));
			
			i = set.iterator();
			while (i.hasNext()) {
				MethodTracer t;
				Collection appliedTracers;
				Iterator k;
				MethodTracer original;
				
				t = (MethodTracer)i.next();
				
				appliedTracers = (Collection)repository.get(method);
				k = appliedTracers.iterator();
				while (k.hasNext()) {
					original = (MethodTracer)k.next();
					if (original.equals(t)) {
						final String originalFilename;
						final String duplicateFilename;
						
						originalFilename = original.getFileName();
						duplicateFilename = t.getFileName();
						// With no original file name, the tracer class and line are logged
						// instead.
						if (originalFilename == null)  {
							fLog.ICompilerLog_logMessage("ClassSettingsApplier.logDuplicatedTracersForMethod duplicateFilename=" + duplicateFilename + " className=" + original.getTracerClass().getContainerAndPackageAndNameString() + " line=" + original.getLine());
						} else {
							final boolean areEquals = originalFilename.equals(duplicateFilename);
							// Same file and same line means the same source entry was read again,
							// so nothing is logged.
							if (!areEquals || (areEquals && (original.getLine() != t.getLine())))
								fLog.ICompilerLog_logMessage("Duplicate tracer found @ " + duplicateFilename + "; line " + t.getLine() + " of tracer @ " + originalFilename + "; line " + original.getLine());
						}
						// Only the first equal applied tracer is reported.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the settings filter whether the method of the target class should be skipped.
	 */
	private boolean shouldSkipMethodForClass(ICompilerLog log, IModeledClass targetClass, IModeledMethod method) {
		return fSettings.getFilter().shouldSkip(targetClass, method, false);
	}
	
	/**
	 * A null group never skips, and a disabled group always skips without logging. An enabled
	 * group skips, with a log entry, only when it excludes the class.
	 */
	public static boolean shouldSkipClassForTracerGroup(ICompilerLog log, IModeledClass theClass, TracerGroup tracerGroup) {    
		boolean shouldSkip;
		
		shouldSkip = false;
		
		if (tracerGroup != null) {
			if (tracerGroup.isEnabled()) {
				if (tracerGroup.shouldSkipInstrumentationInClass(theClass)) {
					log.ICompilerLog_logSkippedClassForFlag(tracerGroup.getName().getName());
					
					shouldSkip = true;
				}
			} else
				shouldSkip = true;
		}
		
		return shouldSkip;
	}
	
	private boolean shouldSkipMethodInClassForTracerGroup(ICompilerLog log, IModeledClass theClass, IModeledMethod theMethod, TracerGroup tracerGroup) {
		return CompilerSettingsUtility.shouldSkipMethodInClassForTracerGroup(log, theClass, theMethod, false, tracerGroup);
	}
	
	public static int getTotalNumberOfAnalyzedMethods() {
		return kAnalyzedMethodsCounter.get();
	}
	
    /**
     * Synchronized int counter; this class uses only increment and get.
     */
    private static class IntegerCounter {
        private int count = 0;
        
        IntegerCounter(int initialValue) {
            this.count = initialValue;
        }
        
        synchronized public int get() {
            return this.count;
        }
        
        synchronized public int add(int delta) {
            return this.count += delta;
        }
        
        synchronized public void increment() { this.count++; }
        
        synchronized public void decrement() { this.count--; }
    }
}
