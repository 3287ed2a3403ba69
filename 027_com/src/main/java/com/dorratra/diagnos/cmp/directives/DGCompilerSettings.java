/*
 * Bundles what is needed to instrument a class: the compiler personality, a class filter, a
 * jump-widening threshold, transformations, method tracers (both as an array and keyed by string),
 * and tracer groups keyed by flag name. Callers ask whether a class is likely to change. With more
 * than one transformation the answer is yes. Otherwise each tracer's class matcher, then its
 * method matcher, is tried against a modeled view of the class. On reload,
 * validateReloadedSettings compares the new object with the active one and throws if
 * class-structure-altering transformations or the filter's skip lists differ. The idle-detection
 * tracer and its three thresholds can be set after construction.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.cmp.transform.ITracerGroupTransformation;
import com.dorratra.diagnos.cmp.transform.ITransformation;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.subscription.ISubscriberAdministrator;
import com.dorratra.introscope.api.instrument.DGRuntimeClass;
import com.dorratra.isengard.messageprimitives.MethodNotFoundError;
import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class should contain all information required for compilation of a specific class. This
 * class represents a single build of the big compiler settings object.
 *
 */
public final class DGCompilerSettings
{
	private final List kEmptyTracerList = new ArrayList(); // used if no tracers are
														   // found for a key.  this
														   // allows us to return a
														   // clean iterator.

	private final ICompilerPersonality fPersonality;

	/**
	 * A filter used to exclude classes from instrumentation.
	 */
	private final ClassModificationFilter fFilter;
	private final String fInstrumentationInfo;

	/**
	 * This value specifies the minimum offset (of a jump/goto command) required for the
	 * jump command to be widened.
	 */
	private final int fMinOffsetForJumpWidening;

	private final ITransformation[] fTransformations;
	private final MethodTracer[] fTracers;
	/**
	 * Maps a string key to a List of tracers; a key with no entry reads as an empty list through
	 * getTracersIterator(String).
	 */
	private final Map fTracersMap;
	private final IClassName fTraceClassName;
	/**
	 * Keyed by FlagName rather than by the raw group string, so lookups go through getTracerGroup;
	 * its values are the TracerGroup objects that getGroupInstrumentableMap reports.
	 */
	private final Map fGroupMap;

	/**
	 * MethodTracer associated with automated idle method detection.  If this value is null, isIntelligentInstrumentationEnabled will return false.
	 */
	private MethodTracer fIntelligentInstrumentationTracer;
	
	/**
	 * The constructor does not set these three thresholds, so they read as 0 until
	 * setIntelligentInstrumentationCriterea is called.
	 */
	private int fIntelligentInstrumentationMinimumMethodCalls;
	private int fIntelligentInstrumentationMinimumBranchCount;
	private int fIntelligentInstrumentationMinimumCombined;
	private static AnalysedClassesMapInitializer mapObj = new AnalysedClassesMapInitializer();

	/**
	 * Constructs a new instance of DGCompilerSettings.
	 */
	public DGCompilerSettings(ICompilerPersonality personality,
			ClassModificationFilter filter, String instrumentationInfo,
			int minOffsetForJumpWidening, ITransformation[] transformations,
			MethodTracer[] tracers, Map tracersMap, IClassName traceClassName,
			Map groupMap, MethodTracer intelligentInstrumentationTracer)
	{
		// Arrays and maps are kept by reference, so later changes made by the caller show through
		// these settings.
		fPersonality = personality;
		fFilter = filter;
		fInstrumentationInfo = instrumentationInfo;
		fMinOffsetForJumpWidening = minOffsetForJumpWidening;
		fTransformations = transformations;
		fTracers = tracers;
		fTracersMap = tracersMap;
		fTraceClassName = traceClassName;
		fGroupMap = groupMap;
		fIntelligentInstrumentationTracer = intelligentInstrumentationTracer;
	}

	public ICompilerPersonality getPersonality()
	{
		return fPersonality;
	}

	/**
	 * Returns the running agent's subscriber administrator, or null when no agent runs, as in the
	 * offline ProbeBuilder.
	 */
	public ISubscriberAdministrator getSubscriberAdminstrator()
	{
		try
		{
			return AgentShim.getAgent().IAgent_getSubscriberAdministrator();
		}
		catch (AgentNotAvailableException e)
		{
			return null;
		}
	}

	public ClassModificationFilter getFilter()
	{
		return fFilter;
	}

	public String getInstrumentationInfo()
	{
		return fInstrumentationInfo;
	}

	public int getMinOffsetForJumpWidening()
	{
		return fMinOffsetForJumpWidening;
	}

	public IClassName getInstrumentationTraceClass()
	{
		return fTraceClassName;
	}

	public Iterator getTracersIterator()
	{
		// Arrays.asList wraps the array in its stored order, and the resulting iterator does not
		// support remove.
		return Arrays.asList(fTracers).iterator();
	}

	public Iterator getTracersIterator(String key)
	{
		// A missing key yields the shared empty list's iterator instead of null, so callers can
		// loop without a null check.
		List tracersByKey = (List) fTracersMap.get(key);
		if (tracersByKey == null)
		{
			return kEmptyTracerList.iterator();
		}
		else
		{
			return tracersByKey.iterator();
		}
	}

	public int getTracersCount()
	{
		return fTracers.length;
	}

	public Iterator getTransformationsIterator()
	{
		return Arrays.asList(fTransformations).iterator();
	}

	private List getClassStructureAlteringTransformations()
	{
		// Builds a new list on every call, in array order; validateReloadedSettings relies on this
		// because it removes elements from the list it receives.
		List classStructureAlteringTransforms = new ArrayList();
		for (int i = 0; i < fTransformations.length; i++)
		{
			ITransformation t = fTransformations[i];
			if (t.isClassStructureAltering())
			{
				classStructureAlteringTransforms.add(t);
			}
		}
		return classStructureAlteringTransforms;
	}

	public DGCompilerSettings validateReloadedSettings(
			IModuleFeedbackChannel feedback, IStringLocalizer localizer,
			DGCompilerSettings activeSettings)
			throws UnsupportedDGCompilerSettingModificationException
	{
		// Both sides are filtered the same way, so only transformations that reshape a class take
		// part in the comparison; other transformations may change freely on reload.
		List reloadedClassReplacements = getClassStructureAlteringTransformations();
		List activeClassReplacements = activeSettings
				.getClassStructureAlteringTransformations();

		boolean resetSettings = !(CollectionEquivalenceCheckers
				.listsAreEquivalent(activeClassReplacements,
						reloadedClassReplacements));

		if (!resetSettings)
		{
			ClassModificationFilter reloadedGlobalFilter = this.fFilter;
			ClassModificationFilter activeGlobalFilter = activeSettings.fFilter;

			// Each of the four skip collections is compared with equals, and every difference logs
			// its own localized message. All four are checked before throwing, so each unsupported
			// change is reported.
			boolean resetFilter = false;
			if (!(activeGlobalFilter.getSkipClasses()
					.equals(reloadedGlobalFilter.getSkipClasses())))
			{
				feedback
						.info(localizer
								.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Class_Skip_Instrumentation_Change_Info"));
				resetFilter = true;
			}

			if (!(activeGlobalFilter.getSkipPackages()
					.equals(reloadedGlobalFilter.getSkipPackages())))
			{
				feedback
						.info(localizer
								.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Package_Skip_Instrumentation_Change_Info"));
				resetFilter = true;
			}

			if (!(activeGlobalFilter.getSkipPackagePrefixes()
					.equals(reloadedGlobalFilter.getSkipPackagePrefixes())))
			{
				feedback
						.info(localizer
								.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Package_Prefix_Skip_Instrumentation_Change_Info"));
				resetFilter = true;
			}

			if (!(activeGlobalFilter.getSkipMethods()
					.equals(reloadedGlobalFilter.getSkipMethods())))
			{
				feedback
						.info(localizer
								.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_Method_Skip_Instrumentation_Change_Info"));
				resetFilter = true;
			}

			if (resetFilter)
			{
				throw new UnsupportedDGCompilerSettingModificationException();
			}
		}
		else
		{
			feedback
					.info(localizer
							.IStringLocalizer_getLocalizedString("Diagnos_Directives_Unsupported_SubstituteClass_Instrumentation_Change_Info"));

			// report only the class-altering transformations that are new
			reloadedClassReplacements.removeAll(activeClassReplacements);

			// For example, with active [A] and reloaded [A, B], removeAll leaves [B], so only B's
			// toString is logged before the exception.
			Iterator i = reloadedClassReplacements.iterator();
			while (i.hasNext())
			{
				String info = i.next().toString();
				feedback.info(info);
			}

			throw new UnsupportedDGCompilerSettingModificationException();
		}
		// Reached only when the class-altering transformations are equivalent and all four skip
		// collections are equal.
		return this;
	}

	public boolean isLikelyToChange(ICompilerLog fLog, Class c)
			throws InvalidClassNameException
	{
		// More than one transformation counts as a likely change for every class, with no matching
		// done; with one or none, the answer comes from the tracers alone.
		if ((fTransformations != null) && (fTransformations.length > 1))
		{
			try
			{
				// The trace message is best effort: with no agent running, the exception is
				// swallowed and true is still returned.
				IModuleFeedbackChannel feedback = AgentShim.getAgent()
						.IAgent_getModuleFeedback();
				if (feedback.isTraceEnabled())
				{
					AgentShim.getAgent().IAgent_getModuleFeedback()
							.trace(
									"There are transformation, the classes are all likely to change");
				}
			}
			catch (AgentNotAvailableException ex)
			{

			}
			return true;
		}

		return this.hasTracers(fLog, c);
	}

	public boolean isLikelyToChangeIfRetransformed(ICompilerLog fLog, Class c)
			throws InvalidClassNameException
	{
		// If the runtime class model cannot be built because of an invalid class name, the class
		// is assumed to change; an instrumentable bootstrap class also counts as changing even
		// when no tracer matches.
		IModeledClass fTargetClass = createRuntimeClass(c);
		if (fTargetClass == null)
		{
			return true;
		}
		if (fFilter.isInstrumentableBootstrapClass(fTargetClass))
		{
			return true;
		}
		return this.hasTracers(fLog, fTargetClass, null);
	}

	public boolean hasTracers(ICompilerLog fLog, Class c)
			throws InvalidClassNameException
	{
		IModeledClass fTargetClass = null;
		// The codeless model is built only when at least one tracer exists. With none,
		// fTargetClass stays null, but the overload below loops over no tracers and returns false
		// without using it.
		Iterator iterator = getTracersIterator();
		if (iterator.hasNext())
		{
			fTargetClass = createCodelessClass(c);
			if (fTargetClass == null)
			{
				// in this case, we can safely say that the class would be
				// modifiable.
				return true;
			}
		}
		return this.hasTracers(fLog, fTargetClass, null);
	}

	/**
	 * Returns whether any tracer matches the given class and either the given
	 * method or, if no method is given, any of the class's declared methods.
	 */
	public boolean hasTracers(ICompilerLog fLog, IModeledClass fTargetClass,
			IModeledMethod m) throws InvalidClassNameException
	{
		// Tracers are tried in array order, and the first one whose class matcher and method
		// matcher both accept returns true. A class-matching tracer whose method matcher rejects
		// every method does not end the search.
		Iterator iterator = getTracersIterator();

		while (iterator.hasNext())
		{
			MethodTracer entry = (MethodTracer) iterator.next();

			if (entry.getClassMatcher().IClassMatcher_matches(fTargetClass))
			{
				IMethodMatcher matcher = entry.getMethodMatcher();

				if (m != null)
				{
					if (hasTracerMethod(fLog, fTargetClass, entry, matcher, m))
					{
						return true;
					}
				}
				else
				{
					// With no method given, each declared method of the class is tried against
					// this tracer's matcher.
					Iterator methods = fTargetClass.getAllDeclaredMethods();

					while (methods.hasNext())
					{
						IModeledMethod method = (IModeledMethod) methods.next();
						if (hasTracerMethod(fLog, fTargetClass, entry, matcher,
								method))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean hasTracerMethod(ICompilerLog fLog,
			IModeledClass fTargetClass, MethodTracer tracer,
			IMethodMatcher methodMatcher, IModeledMethod m)
	{
		// Only the method matcher decides here; the log, class and tracer arguments do not affect
		// the result.
		if (methodMatcher.IMethodMatcher_matches(m))
		{
			return true;
		}
		return false;
	}

	private IModeledClass createCodelessClass(Class c)
	{
		IModeledClass result = null;
		try
		{
			// The codeless model is loaded by name through reflection and built through its
			// constructor that takes a Class. Any of the reflective failures caught below leaves
			// result null, which hasTracers(Class) treats as a likely change.
			Class codelessClass = Class
					.forName("com.dorratra.diagnos.personality.java.classfile.DGCodelessClass");
			if (codelessClass != null)
			{
				Constructor constr = codelessClass
						.getConstructor(new Class[] { Class.class });
				if (constr != null)
				{
					result = (IModeledClass) constr
							.newInstance(new Object[] { c });
				}
			}
		}
		catch (MethodNotFoundError mnfe)
		{
		}
		catch (ClassNotFoundException cnfe)
		{
		}
		catch (SecurityException se)
		{
		}
		catch (NoSuchMethodException nsme)
		{
		}
		catch (IllegalArgumentException iae)
		{
		}
		catch (InstantiationException ie)
		{
		}
		catch (IllegalAccessException iae)
		{
		}
		catch (InvocationTargetException ite)
		{
		}
		return result;
	}

	private IModeledClass createRuntimeClass(Class c)
	{
		IModeledClass result = null;
		try
		{
			result = new DGRuntimeClass(c);
		}
		catch (InvalidClassNameException icne)
		{
		}
		return result;
	}

	public TracerGroup getTracerGroup(String groupName)
	{
		FlagName name = null;

		try
		{
			// A name that FlagName rejects, or one that yields null, returns null rather than
			// throwing, the same as a group that is not in the map.
			name = FlagName.getFlagName(groupName);
		}
		catch (DGInvalidFlagNameException dgfne)
		{
		}
		if (name == null)
		{
			return null;
		}

		return (TracerGroup) fGroupMap.get(name);
	}

	/**
	 * Iterates through the known TracerGroup objects, returning a map of
	 * corresponding Boolean values. Every group is mapped to Boolean.TRUE,
	 * except groups instrumented using a class-altering transformation, which
	 * are mapped to Boolean.FALSE.
	 * 
	 * @return A map of dynamic status for each TracerGroup known by this
	 *         collection of compiler settings.
	 */
	public Map getGroupInstrumentableMap()
	{
		Map result = new HashMap();

		// Every known group starts as TRUE, and the loop below overwrites with FALSE. So a group
		// tied to a class-altering transformation ends FALSE, and such a group is added as FALSE
		// even when it is absent from fGroupMap.
		for (Iterator groups = fGroupMap.values().iterator(); groups.hasNext();)
		{
			result.put(groups.next(), Boolean.TRUE);
		}

		List classStructureAlteringTransformation = getClassStructureAlteringTransformations();

		for (Iterator transformations = classStructureAlteringTransformation
				.iterator(); transformations.hasNext();)
		{
			ITransformation t = (ITransformation) transformations.next();
			if (t != null)
			{
				// Only tracer-group transformations name a group; other class-altering
				// transformations, null entries and null groups leave the map unchanged.
				if (t instanceof ITracerGroupTransformation)
				{
					TracerGroup tg = ((ITracerGroupTransformation) t)
							.getTracerGroup();
					if (tg != null)
					{
						result.put(tg, Boolean.FALSE);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the method tracer which is associated with detection for idle
	 * events.
	 * 
	 * @return methodtracer - this is set when idle events are enabled.
	 */
	public MethodTracer getIntelligentInstrumentationMethodTracer()
	{
		return fIntelligentInstrumentationTracer;
	}

	/**
	 * Sets the method tracer associated with idle method detection.
	 * 
	 * @param intelligentTracer
	 *            The intelligent instrumentation tracer.
	 */
	public void setIntelligentInstrumentationTracer(
			MethodTracer intelligentTracer)
	{
		fIntelligentInstrumentationTracer = intelligentTracer;
	}

	/**
	 * Returns whether or not an idle method detection tracer is set.
	 * @return true if idle method detection is enabled, false otherwise.
	 */
	public boolean isIntelligentInstrumentationEnabled()
	{
		if (fIntelligentInstrumentationTracer != null)
		{
			return true;
		}
		return false;
	}

	public void setIntelligentInstrumentationCriterea(
			int minimumMethodCallsProperty, int minimumBranchCountProperty,
			int minimumCombinedProperty)
	{
		// Values are stored as given with no range check, and a later call replaces all three
		// together.
		fIntelligentInstrumentationMinimumMethodCalls = minimumMethodCallsProperty;
		fIntelligentInstrumentationMinimumBranchCount = minimumBranchCountProperty;
		fIntelligentInstrumentationMinimumCombined = minimumCombinedProperty;
	}

	public int getIntelligentInstrumentationMinimumMethodCalls()
	{
		return fIntelligentInstrumentationMinimumMethodCalls;
	}

	public int getIntelligentInstrumentationMinimumBranchCount()
	{
		return fIntelligentInstrumentationMinimumBranchCount;
	}

	public int getIntelligentInstrumentationMinimumCombined()
	{
		return fIntelligentInstrumentationMinimumCombined;
	}

}
