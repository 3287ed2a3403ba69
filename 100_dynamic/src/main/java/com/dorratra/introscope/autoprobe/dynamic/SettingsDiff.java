/*
 * Compares two compiler settings snapshots to decide which loaded classes must be redefined. The
 * constructor builds a flag-to-FlagMatcher map for each snapshot and records three results at
 * once: flags added, removed or changed; flags whose enabled state flipped; and, for each flag,
 * the set of method matchers that changed. doesClassNeedRedefine then checks a class first by its
 * class-level match state for each changed flag. For flags with only method-level changes, it runs
 * the changed method matchers against the class's declared methods. These results are not
 * recomputed after construction.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SettingsDiff
{
  /**
   * Both maps are keyed by flag name and hold FlagMatcher values.
   */
  private Map previousFlagMatcherMap;
  private Map currentFlagMatcherMap;
  /**
   * Holds flag names present in only one snapshot or whose matchers differ. Flags that also
   * flipped their enabled state are repeated in fToggledFlags.
   */
  private Set fChangedClassLevelFlags = new HashSet();

  private Set fToggledFlags = new HashSet();

  /**
   * Maps a flag name to its non-empty set of changed method matchers, recorded only for flags
   * present in both snapshots.
   */
  private Map fChangedMethodLevelSettings = new HashMap();
  private IModuleFeedbackChannel fFeedback;

  public SettingsDiff(DGCompilerSettings previousSettings, DGCompilerSettings currentSettings, IModuleFeedbackChannel feedback)
  {
    fFeedback = feedback;
    previousFlagMatcherMap = Util.getFlagMatcherMap(previousSettings);
    currentFlagMatcherMap = Util.getFlagMatcherMap(currentSettings);
    // Both markers read the two maps, so the maps must be assigned before either runs.
    markChangedClassLevelSettings();
    markChangedMethodLevelSettings();
  }

  // Flags added, removed or changed between the two settings count as class level changes.
  private void markChangedClassLevelSettings()
  {
    // The key sets are cloned because removeAll and retainAll change the set in place, and
    // removing from a live keySet would also delete map entries.
    Set oldFlags = Util.getClonedKeySet(previousFlagMatcherMap);
    Set newFlags = Util.getClonedKeySet(currentFlagMatcherMap);

    // Example: previous {A,B,C} and current {B,C,D} leave newFlags {D} and oldFlags {A}, and both
    // are marked changed. B and C then go on to the matcher comparison.
    newFlags.removeAll(previousFlagMatcherMap.keySet());
    oldFlags.removeAll(currentFlagMatcherMap.keySet());

    fChangedClassLevelFlags.addAll(newFlags);
    fChangedClassLevelFlags.addAll(oldFlags);

    Set commonFlags = Util.getClonedKeySet(previousFlagMatcherMap);

    commonFlags.retainAll(currentFlagMatcherMap.keySet());

    Iterator commonFlagsItr = commonFlags.iterator();

    while (commonFlagsItr.hasNext())
    {
      String flag = (String)commonFlagsItr.next();
      FlagMatcher prevMatcher = (FlagMatcher)previousFlagMatcherMap.get(flag);

      FlagMatcher currentMatcher = (FlagMatcher)currentFlagMatcherMap.get(flag);

      if (prevMatcher.equals(currentMatcher)) {
        continue;
      }
      // A flag counts as toggled only when its enabled state differs between the two snapshots; it
      // is recorded as changed as well.
      if (prevMatcher.isEnabled() != currentMatcher.isEnabled())
      {
        fToggledFlags.add(flag);
      }

      fChangedClassLevelFlags.add(flag);
    }

    fFeedback.debug("Changed Class level flags " + fChangedClassLevelFlags);
  }

  private void markChangedMethodLevelSettings()
  {
    // Only flags in the previous snapshot are walked, and those missing from the current one are
    // skipped. Added or removed flags therefore get no method-level entry and are handled only at
    // class level.
    Iterator flagMatcherItr = previousFlagMatcherMap.keySet().iterator();
    while (flagMatcherItr.hasNext())
    {
      String flag = (String)flagMatcherItr.next();
      FlagMatcher prevMatcher = (FlagMatcher)previousFlagMatcherMap.get(flag);

      FlagMatcher currentMatcher = (FlagMatcher)currentFlagMatcherMap.get(flag);

      if (currentMatcher == null) {
        continue;
      }
      // The boolean is true only for the NULLTracerGroup flag, the same name NullTracerGroup uses.
      Set changedMethodMatcherSet = Util.generateChangedMethodMatcherSet(prevMatcher, currentMatcher, flag.equals("NULLTracerGroup"));

      // Empty results are not stored, so containsKey for a flag means at least one of its method
      // matchers changed.
      if (!(changedMethodMatcherSet.isEmpty()))
      {
        fChangedMethodLevelSettings.put(flag, changedMethodMatcherSet);
      }

    }

    fFeedback.debug("Changed Method level flags " + fChangedMethodLevelSettings);
  }

  public boolean haveMethodLevelSettingsChangedForFlag(String flag)
  {
    return fChangedMethodLevelSettings.containsKey(flag);
  }

  private Set getChangedMethodTracers(String flag)
  {
    return (Set)fChangedMethodLevelSettings.get(flag);
  }
  public boolean doesClassNeedRedefine(Class cls) {
    // Any exception, and any Error as well, is logged and treated as meaning no redefine is
    // needed.
    try {
      if (!(haveInstrumentableSettingsChanged(cls)))
        return false;
    }
    catch (Exception e) {
      fFeedback.debug(new StringBuilder().append("Invalid Class Name/Method Name for class[").append(cls.getName()).append("],cannot process").toString(), e);
      return false;
    }
    catch (Throwable t)
    {
      fFeedback.debug(new StringBuilder().append("Invalid Class Name/Method Name for class[").append(cls.getName()).append("],cannot process").toString(), t);
      return false;
    } return true;
  }

  private boolean haveInstrumentableSettingsChanged(Class cls)
  {
    IModeledClass modeledClass = null;
    try
    {
      // The class name is built up front because the match checks use it. A class whose name can't
      // be converted is left alone.
      modeledClass = new RuntimeModeledClass(cls, true, fFeedback);
    }
    catch (InvalidClassNameException e)
    {
      fFeedback.debug(new StringBuilder().append("Invalid Class Name found, cannot process[").append(cls.getName()).append("]").toString(), e);

      return false;
    }

    // For a flag present in only one snapshot, one of the two map lookups returns null, and
    // Util.getMatchForFlag receives it unchanged.
    Iterator changedFlagsItr = fChangedClassLevelFlags.iterator();

    while (changedFlagsItr.hasNext())
    {
      String changedFlag = (String)changedFlagsItr.next();
      FlagMatcher prevFlagMatcher = (FlagMatcher)previousFlagMatcherMap.get(changedFlag);

      FlagMatcher currentFlagMatcher = (FlagMatcher)currentFlagMatcherMap.get(changedFlag);

      int matchState = Util.getMatchForFlag(changedFlag, prevFlagMatcher, currentFlagMatcher, modeledClass);
      if (fFeedback.isDebugEnabled()) {
        fFeedback.debug(new StringBuilder().append("match state for class ->").append(cls.getName()).append("-").append(matchState).toString());
      }
      // States 1 and 2 force a redefine at once. State 3 forces one only when the flag was
      // toggled. Any other state moves on to the next flag.
      if ((matchState == 2) || (matchState == 1))
      {
        fFeedback.debug(new StringBuilder().append("Class[").append(cls.getName()).append("] will be re-defined because it was added/removed to flag [").append(changedFlag).append("].").toString());

        return true;
      }

      if ((matchState != 3) || (!(fToggledFlags.contains(changedFlag)))) {
        continue;
      }
      fFeedback.debug(new StringBuilder().append("Class[").append(cls.getName()).append("] will be re-defined because the flag [").append(changedFlag).append("]").append("  was toggled.").toString());

      return true;
    }

    // Flags with only method level changes are checked against the class's declared methods.
    Iterator changedMethodTracersItr = fChangedMethodLevelSettings.keySet().iterator();

    while (changedMethodTracersItr.hasNext())
    {
      String changedMethodFlag = (String)changedMethodTracersItr.next();

      if (fChangedClassLevelFlags.contains(changedMethodFlag)) {
        continue;
      }
      FlagMatcher prevFlagMatcher = (FlagMatcher)previousFlagMatcherMap.get(changedMethodFlag);

      FlagMatcher currentFlagMatcher = (FlagMatcher)currentFlagMatcherMap.get(changedMethodFlag);

      int matchState = Util.getMatchForFlag(changedMethodFlag, prevFlagMatcher, currentFlagMatcher, modeledClass);

      // Method changes matter only when the class gets state 3 for this flag. In that case the
      // changed matchers are run against its methods.
      if ((matchState == 3) && (haveMethodLevelSettingsChangedForClass(cls, modeledClass, changedMethodFlag)))
      {
        return true;
      }

    }

    return false;
  }

  private boolean haveMethodLevelSettingsChangedForClass(Class cls, IModeledClass modeledClass, String flag)
  {
    // The result is non-null here because this method is called only with keys found in
    // fChangedMethodLevelSettings.
    Set changedMethodMatchers = getChangedMethodTracers(flag);

    Iterator matcherItr = changedMethodMatchers.iterator();

    while (matcherItr.hasNext())
    {
      IMethodMatcher methodMatcher = (IMethodMatcher)matcherItr.next();

      // Only methods declared by cls itself are tested, not inherited ones, and the array is
      // fetched again for each matcher.
      Method[] methods = cls.getDeclaredMethods();

      for (int i = 0; i < methods.length; ++i)
      {
        RuntimeMethod modeledMethod = null;
        try
        {
          modeledMethod = new RuntimeMethod(methods[i], modeledClass, true, fFeedback);
        }
        catch (Exception e)
        {
          fFeedback.debug(new StringBuilder().append("Invalid Method name found [").append(methods[i].getName()).append("],  cannot process for class -").append(cls.getName()).toString(), e);

          // A method that can't be modeled returns false for this flag without testing the
          // remaining methods or matchers.
          return false;
        }

        // The first declared method accepted by any changed matcher means the class needs
        // redefining.
        if (methodMatcher.IMethodMatcher_matches(modeledMethod))
        {
          fFeedback.debug(new StringBuilder().append("Class[").append(cls).append("] will be re-defined because method level tracer changes for method[").append(methods[i].getName()).append("] for flag[").append(flag).append("] were noticed.").toString());

          return true;
        }
      }
    }

    return false;
  }
}
