package com.dorratra.diagnos.cmp.directives.apply;

import com.dorratra.diagnos.cmp.batch.IMethodSpanningCacheLine;
import com.dorratra.diagnos.cmp.batch.MethodSpanningCache;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.directives.DGMethodSkippedException;
import com.dorratra.diagnos.cmp.directives.DGSetAsSkippedException;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.mutate.IMethodMutator;
import com.dorratra.diagnos.cmp.mutate.IMutation;
import com.dorratra.diagnos.cmp.tracer.DGAggregateMethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.tracer.MethodTracerAggregator;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Knows how to apply a DGCompilerSettings object to a method, either
 * through transformations or tracers as they match.
 */
public class MethodSettingsApplier
{
	/**
	 * Every field except fModifiedAnything is fixed at construction, so one applier serves exactly
	 * one target method under one settings package.
	 */
	private final DGCompilerSettings fSettings;
	private final ICompilerLog fLog;
	private final MethodSpanningCache fMethodSpanningCache;
	private final IMethodMutator fTargetMethodMutator;
	private final IModeledMethod fTargetMethod;
	private final IModeledClass fTargetClass;
	
	private boolean fModifiedAnything;
	
	/**
	 * @param log can not be null
	 * @param cache the cache whose lines hold the per-class tracer skip and match results
	 */
	public MethodSettingsApplier(DGCompilerSettings settings, ICompilerLog log, MethodSpanningCache cache, 
		IModeledMethod targetMethod, IMethodMutator targetMethodMutator)
	{
		Assertion.wilyAssert(log != null);
		fSettings = settings;
		fLog = log;

		fMethodSpanningCache = cache;
		// targetMethod must be non-null because its class is read here; settings and cache are
		// stored unchecked.
		fTargetClass = targetMethod.getModeledClass();
		fTargetMethod = targetMethod;
		fTargetMethodMutator = targetMethodMutator;
		fModifiedAnything = false;
	}
	
	private void noticeModification()
	{
		fModifiedAnything = true;
	}
	
	private boolean modifiedAnything()
	{
		return fModifiedAnything;
	}
	
	/**
	 * Applies settings in the following order
	 * <ul>
	 * <li>preflight checks
	 * <li>generate and apply tracers
	 * <li>apply transformations
	 * <li>postflight to throw in changes that have to go LAST and only if needed at the end
	 * </ul>
	 * @return 	TRUE if this method was actually modified
	 * 			FALSE if the settings apply but resulted in no changes to
	 * 			this method
	 */
	public boolean apply() throws DGClassModificationException, IOException
	{
		// Preflight throws before anything is mutated, so an already-instrumented method is left
		// untouched. Tracers run before transformations, and the instrumented stamp is written
		// last, even when no mutation was applied.
		preflight();
		applyTracerMutations();
		applyTransformationDrivenMutations();
		postflight();
		return modifiedAnything();
	}

	/**
	 * Generic preflight for all settings
	 * @throws DGClassModificationException
	 */
	private void preflight() throws DGClassModificationException, IOException
	{
		checkIfShouldSkipMethod(fTargetClass, fTargetMethod);

		fTargetMethodMutator.throwIfAlreadyInstrumented(fTargetMethod);
		
		fTargetMethodMutator.preflight(fSettings, fTargetMethod);
	}

	/**
	 * Applied AFTER all mutations and used generally to stamp the method as instrumented
	 * in some way so that a future pass won't reinstrument based on an entirely different
	 * settings package.
	 * @throws DGClassModificationException
	 */
	private void postflight() throws DGClassModificationException, IOException
	{
		fTargetMethodMutator.markInstrumented(fSettings, fTargetMethod);
	}

	private void checkIfShouldSkipMethod(IModeledClass modeledClass, IModeledMethod modeledMethod) throws DGSetAsSkippedException
	{
		// No skip checks are performed here.
	}


	/**
	 * Mutations run in array order; if one throws, the rest are not run and the earlier ones stay
	 * applied.
	 */
	public static void executeBatchMutations(IMutation[] theMutations) throws DGClassModificationException, IOException
	{
		for (int x = 0; x < theMutations.length; x++)
		{
			theMutations[x].mutate();
		}
	}
	
	/**
	 * Applies transformations to a specific method using a specific settings package 
	 * @throws DGClassModificationException 
	 */
	private void applyTransformationDrivenMutations() throws DGClassModificationException, IOException
	{
		// Every transformation generates its mutations before any of them is applied, so each one
		// sees the method as left by the tracers and not by other transformations.
		List allMutationsList = new ArrayList();
		IMutation[] newMutations = null;


		Iterator transformations = fSettings.getTransformationsIterator();
		while (transformations.hasNext())
		{
			ITransformation transform = (ITransformation) transformations.next();
		    newMutations = transform.generateMutations(fSettings, fTargetMethod, fTargetMethodMutator);
			// generateMutations must return an array, not null; an empty array adds nothing.
			appendToList(allMutationsList, newMutations);
		}
		
        Iterator mutations = allMutationsList.iterator();
        while (mutations.hasNext())
        {
            IMutation mutation = (IMutation) mutations.next();
            mutation.mutate();
            // Each applied mutation counts as a modification whether or not it actually changed
            // the method.
            noticeModification();
        }
	}

	private static void appendToList(List targetList, Object[] sourceElements)
	{
		for (int x = 0; x < sourceElements.length; x++)
		{
			targetList.add(sourceElements[x]);
		}
	}
	
	/**
	 * Applies tracers if applicable
	 */
	private void applyTracerMutations() throws DGClassModificationException, IOException
	{
		List tracers = null;
		tracers = analyzeSettingsAndLogAndComputeTracers();
		mutateForTracers(tracers);
	}

	/**
	 * @return never null but may be empty if all tracers should be skipped for all these reasons:
	 * 			the tracer group is disabled, the class should be skipped,
	 * 			the class shouldn't be traced by the given tracer group, that this specific method should
	 * 			be skipped for some reason, or that this type of tracer doesn't apply to this method
	 */
	private List analyzeSettingsAndLogAndComputeTracers() throws DGClassModificationException, IOException
	{
		List tracers = null;
		tracers = new ArrayList();
		IMethodSpanningCacheLine cacheLine = null;
		/**
		 * Tracer skip and match results for this class are cached in the cache line
		 */
		cacheLine = fMethodSpanningCache.getCacheLine(fTargetClass, fSettings.getTracersCount());
		Iterator iterator = fSettings.getTracersIterator();
		int tracerIndex = 0;
		while (iterator.hasNext())
		{
			MethodTracer tracer = (MethodTracer) iterator.next();
			boolean shouldSkipClassForGroup = cacheLine.shouldSkipClassForTracerGroup(tracer.getTracerGroup(), this, tracerIndex);
			if (!shouldSkipClassForGroup)
            {
                boolean classMatches = cacheLine.doesTracerMatchClass(tracer, tracerIndex);
                if (classMatches)
                {
                	IMethodMatcher methodMatcher = tracer.getMethodMatcher();
                	/**
                	 * Class looks like it might match a tracer so now look for reasons in terms of this specific method why it doesn't match
                	 */
                    if (!shouldSkipMethodInClassForTracerGroup(fLog, fTargetClass, fTargetMethod, tracer.getTracerGroup()))
                    {
                    	if (!shouldSkipMethodForClass(fLog, fTargetClass, fTargetMethod))
                    	{
		                    boolean methodMatches = methodMatcher.IMethodMatcher_matches(fTargetMethod);
		                    if (methodMatches)
		                    {
		                        tracers.add(tracer);
		                    }
                    	}
                    }
                }
            }
			tracerIndex++;
		}
		/**
		 * Commit the cache line for this class back to the cache
		 */
		fMethodSpanningCache.commitCacheLine(fTargetClass, cacheLine);
		return tracers;
	}

	private void mutateForTracers(List tracers) throws DGClassModificationException, IOException
	{
		// Methods without bytecode, or with no matching tracer, get no tracer mutation. All
		// matching tracers are merged into one aggregate, so the method is rewritten once.
		if (fTargetMethod.hasBytecode() && !tracers.isEmpty())
		{
			IMutation tracerMutation = null;
			DGAggregateMethodTracer aggregateTracer = MethodTracerAggregator.aggregate(tracers);
			tracerMutation = aggregateTracer.newMutation(fTargetMethodMutator, fTargetMethod);
			try
			{
				tracerMutation.mutate();
				noticeModification();
				fLog.ICompilerLog_logMethodTraced(fTargetMethod);
				aggregateTracer.logAggregateMethodTracer(fLog, fTargetMethod);
			}
			catch (DGMethodSkippedException e)
			{
				fLog.ICompilerLog_logSkippedMethod(fTargetMethod.getModeledClass().getClassName(), fTargetMethod.getMethodName());
			}
			catch (IOException e)
			{
				// The failure is logged and then rethrown, so transformations and postflight do
				// not run.
				fLog.ICompilerLog_logMessage(e.getMessage());
				throw e;
			}
		}
	}


	/**
	 * Skip lists are keyed by class name. A null map, or no entry for the class, means no skip.
	 * The first matching matcher ends the search.
	 */
	private boolean shouldSkipMethodForClass(ICompilerLog log, IModeledClass targetClass, IModeledMethod method)
	{
		Map methodSkips = fSettings.getFilter().getSkipMethodsForClasses();
		boolean result = false; 
		if (methodSkips != null)
		{
			Set methodsSkippedForClass = (Set) methodSkips.get(targetClass.getClassName());
			if (methodsSkippedForClass != null)
			{
				Iterator it = methodsSkippedForClass.iterator();
				while (it.hasNext() && !result)
				{
					IMethodMatcher matcher = (IMethodMatcher) it.next();
					result = matcher.IMethodMatcher_matches(method);
				}
			}
		}
		return result;
	}

	/**
	 * Checks the target class of this applier against the given tracer group.
	 * @param tracerGroup
	 * @return true if the class should be skipped for the tracer group
	 */
	public boolean shouldSkipClassForTracerGroup(TracerGroup tracerGroup)
	{
		return shouldSkipClassForTracerGroup(fLog, fTargetClass, tracerGroup);
	}

	/**
	 * There are two things that can interfere with doing an instrumentation (tracing) to a class or method.
	 * <ul>
	 * <li>The tracer group is disabled
	 * <li>Some flag on the class says to skip regardless of which method it is
	 * </ul>
	 * @param theClass
	 * @param tracerGroup
	 * @return true if the class should be skipped for the tracer group
	 */
	private static boolean shouldSkipClassForTracerGroup(ICompilerLog log, IModeledClass theClass, TracerGroup tracerGroup)
	{
		// A null group never skips, a disabled group always skips without logging, and an enabled
		// group skips only when its class flag is set.
		boolean shouldSkip = false;
		if (tracerGroup != null)
        {
            if (tracerGroup.isEnabled())
            {
                if (tracerGroup.shouldSkipInstrumentationInClass(theClass))
                {
                    log.ICompilerLog_logSkippedClassForFlag( tracerGroup.getName().getName());
                    shouldSkip = true;
                }
            }
            else
            {
                shouldSkip = true;
            }
        }
		return shouldSkip;
	}
	
	private boolean shouldSkipMethodInClassForTracerGroup(ICompilerLog log, IModeledClass theClass, IModeledMethod theMethod, TracerGroup tracerGroup)
	{
        // checkClass is false because the class-level check already ran through the cache line.
        return shouldSkipMethodInClassForTracerGroup(log, theClass, theMethod, false, tracerGroup);
	}

	
	private boolean shouldSkipMethodInClassForTracerGroup(ICompilerLog log, IModeledClass theClass, IModeledMethod theMethod, boolean checkClass, TracerGroup tracerGroup)
	{ 
		boolean skipMethod = false;
		if (tracerGroup != null)
		{
		    if(tracerGroup.isEnabled())
		    {
                if (checkClass)
                {
                    if (tracerGroup.shouldSkipInstrumentationInClass(theClass))
                    {
                        log.ICompilerLog_logSkippedClassForFlag(tracerGroup.getName().getName());
                        skipMethod = true;
                    }
                }
                if (!skipMethod)
                {
                	// Both checks are always evaluated, and either one alone skips the method.
                	boolean skipBecauseOfClass = tracerGroup.shouldSkipInstrumentationInClassForMethod(theClass, theMethod);
                	boolean skipBecauseOfFlag = tracerGroup.shouldSkipFlaggedMethod(theMethod);
                	skipMethod = skipBecauseOfClass || skipBecauseOfFlag;
                }
		    }
		    else
		    {
		        skipMethod = true;
		    }
		}
		return skipMethod;
	}

}
