/*
 * Turns the tracer settings into one FlagMatcher per tracer group and answers, for a given class,
 * which groups match it and how a group's old and new matchers differ. getFlagMatcherMap builds a
 * map keyed by group name. getMatchingFlags and getMatchForFlag test that map's class matchers
 * against a modeled class. generateChangedMethodMatcherSet compares two matchers for the same
 * flag. shouldSkip screens out classes before any matching, and getDGClass parses a class's
 * bytecode into a DGClass.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static helpers; getDGClass reads bytes through the inherited ByteClassUtil.
 */
public class Util extends ByteClassUtil
{

	/**
	 * For a named group, only the first tracer seen supplies the class matcher and enabled state;
	 * later tracers in that group add only their MethodMatcherInfo. For example, two tracers in
	 * group "A" with different class matchers give one FlagMatcher with the first tracer's class
	 * matcher and both method matcher infos.
	 */
	public static Map getFlagMatcherMap(DGCompilerSettings compilerSettings)
	{
		//create a compound class matcher to hold class matchers not associated with any group to one
		//compound 'NULLTracerGroup' group. This is basically for us to have those class matcher handy, and
		//to create a place holder for method matcher with these classes. Just a placeholder to 
		//hold the method matcher for later...
		NullCompoundClassMatcher nullClassMatcher = new NullCompoundClassMatcher();

		Map flagMatcherMap = new HashMap();
		// Created before the loop, so this entry is present and enabled even when every tracer has
		// a group.
		flagMatcherMap.put("NULLTracerGroup", new FlagMatcher("NULLTracerGroup", nullClassMatcher, true));

		for (Iterator settingsItr = compilerSettings.getTracersIterator(); settingsItr.hasNext();)
		{
			MethodTracer methodTracer = (MethodTracer) settingsItr.next();
			String flag = null;
			if (methodTracer.getTracerGroup() != null)
			{
				flag = methodTracer.getTracerGroup().getName().getName();

				if (!flagMatcherMap.containsKey(flag))
				{
					flagMatcherMap.put(flag, new FlagMatcher(flag, methodTracer.getClassMatcher(), methodTracer.getTracerGroup().isEnabled()));
				}
			}
			else
			{
				flag = "NULLTracerGroup";
				nullClassMatcher.addClassMatcher(methodTracer.getClassMatcher());
			}

			// Never null here, since either branch above has made sure the key exists.
			FlagMatcher flagMatcher = (FlagMatcher) flagMatcherMap.get(flag);
			MethodMatcherInfo methodMatcherInfo = new MethodMatcherInfo(methodTracer.getMethodMatcher(), methodTracer.getTracerParameters(), methodTracer
					.needsParameterAccess(), methodTracer.getTracerClass());
			flagMatcher.addMethodMatcherInfo(methodMatcherInfo);
		}
		return flagMatcherMap;
	}

	/**
	 * The result holds FlagMatcher objects, not flag names, and includes the NULLTracerGroup entry
	 * whenever its compound matcher matches.
	 */
	public static Set getMatchingFlags(Map flagMatcherMap, IModeledClass modeledClass)
	{
		Set flagMatchers = new HashSet();
		for (Iterator flagMapItr = flagMatcherMap.keySet().iterator(); flagMapItr.hasNext();)
		{
			String flag = (String) flagMapItr.next();
			FlagMatcher flagMatcher = (FlagMatcher) flagMatcherMap.get(flag);
			if (flagMatcher.getClassMatcher().IClassMatcher_matches(modeledClass))
			{
				flagMatchers.add(flagMatcher);
			}
		}
		return flagMatchers;
	}

	//Returns 1 if only the previous matcher matches, 2 if only the current one does,
	//3 if both do and 0 if neither does.
	public static int getMatchForFlag(String flag, FlagMatcher prevFlagMatcher, FlagMatcher currentFlagMatcher, IModeledClass modeledClass)
	{
		// A null FlagMatcher or a null class matcher counts as no match, so a flag present on only
		// one side yields 1, 2 or 0.
		boolean matchesPrev = false;
		boolean matchesCurrent = false;

		if (prevFlagMatcher != null)
		{
			IClassMatcher prevClassMatcher = prevFlagMatcher.getClassMatcher();
			if (prevClassMatcher != null && prevClassMatcher.IClassMatcher_matches(modeledClass))
			{
				matchesPrev = true;
			}
		}

		if (currentFlagMatcher != null)
		{
			IClassMatcher currentClassMatcher = currentFlagMatcher.getClassMatcher();
			if (currentClassMatcher != null && currentClassMatcher.IClassMatcher_matches(modeledClass))
			{
				matchesCurrent = true;
			}
		}

		if (matchesPrev && !matchesCurrent)
		{
			return 1;
		}

		if (matchesCurrent && !matchesPrev)
		{
			return 2;
		}

		if (matchesCurrent && matchesPrev)
		{
			return 3;
		}

		return 0;
	}

	/**
	 * The bootstrap loader check must stay first, because the loader-class test further down
	 * dereferences getClassLoader(). The prefix tests run before the settings filter is consulted.
	 */
	public static boolean shouldSkip(Class cls, DGCompilerSettings settings)
	{
		if (cls.getClassLoader() == null)
		{
			return true;
		}

		if (cls.isArray() || cls.isInterface())
		{
			return true;
		}

		if (cls.getName().startsWith("java."))
		{
			return true;
		}

		if (cls.getName().startsWith("com.sun"))
		{
			return true;
		}

		if (cls.getName().startsWith("sun.reflect"))
		{
			return true;
		}

		if (cls.getName().startsWith("$"))
		{
			return true;
		}

		if (cls.getClassLoader().getClass().getName().startsWith("com.dorratra"))
		{
			return true;
		}

		if (settings.getFilter().shouldSkip(cls.getName()))
		{
			return true;
		}

		return false;
	}

	/**
	 * Collects the method matchers of entries found in only one of the two FlagMatchers. For
	 * example, previous {a, b} and current {b, c} give {a, c}, while b, present on both sides, is
	 * left out.
	 */
	public static Set generateChangedMethodMatcherSet(FlagMatcher previousFlagMatcher, FlagMatcher currentFlagMatcher, boolean isNullGroup)
	{
		Set changedMethodMatchers = new HashSet();

		//Get the symmetric difference of the method matcher set..
		Set prevMethodMatchers = previousFlagMatcher.getClonedMethodMatcherSet();
		Set currentMethodMatchers = currentFlagMatcher.getClonedMethodMatcherSet();

		// Trims the previous entries by the current ones; the loop below keeps the leftovers,
		// which are entries that were removed.
		prevMethodMatchers.removeAll(currentFlagMatcher.getClonedMethodMatcherSet());

		for (Iterator prevItr = prevMethodMatchers.iterator(); prevItr.hasNext();)
		{
			changedMethodMatchers.add(((MethodMatcherInfo) prevItr.next()).getMethodMatcher());
		}

		// Same step in the other direction, which gives the entries that were added.
		currentMethodMatchers.removeAll(previousFlagMatcher.getClonedMethodMatcherSet());

		for (Iterator currentItr = currentMethodMatchers.iterator(); currentItr.hasNext();)
		{
			changedMethodMatchers.add(((MethodMatcherInfo) currentItr.next()).getMethodMatcher());
		}

		return changedMethodMatchers;
	}

	/**
	 * Returns a new HashSet, so later changes to the map do not show up in it.
	 */
	public static Set getClonedKeySet(Map map)
	{
		Set clonedSet = new HashSet();
		clonedSet.addAll(map.keySet());
		return clonedSet;
	}

	/**
	 * Returns null when ByteClassUtil supplies no bytes. A DGClassLoadingException is rethrown as
	 * an IOException carrying only its message.
	 */
	public static DGClass getDGClass(Class cls, int limit, IModuleFeedbackChannel feedback) throws IOException
	{
		byte[] classCode = ByteClassUtil.getBytesForClass(cls, limit, feedback);

		if (classCode == null)
		{
			return null;
		}
		
		ByteArrayInputStream is = null;
		try
		{
			is = new ByteArrayInputStream(classCode);
			return new DGClass(is);
		}
		catch (DGClassLoadingException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			// The stream is non-null here, because a null byte array returned early. Any error
			// from close is ignored.
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
