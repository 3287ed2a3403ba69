package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.leakhunter.properties.KLeakHunterStringsKeys;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * A container class for leak references and their metrics.
 */
final class PotentialLeakTracker
{
  /**
   * Map from tracked object to its leak reference. Its active flag decides whether new references
   * may still be created.
   */
  private final PotentialLeakHashMap fTrackedReferences = new PotentialLeakHashMap();
  private final IAgent fAgent;
  private final LeakHunterSettings fSettings;
  private final LeakHunterMetrics fGeneralMetrics;
  private final LeakHunterLogFile fLogFile;
  private final IntervalHeartbeat fHeartbeat;
  /**
   * Count of tracked references flagged as potential leaks. It rises only when a reference first
   * turns into a leak during a check, and falls only when such a reference is removed through
   * removeTrackedLeakReference.
   */
  private int fPotentialLeakCount;
  private final IGuaranteedCounter fTrackedReferenceCount;
  /**
   * Static, so the limit warning appears at most once for all trackers of this class. No shown
   * code sets it back to false.
   */
  private static volatile boolean sTrackedReferenceLimitReached = false;



  /**
   * Class constructor.
   *
   * @param agent      IAgent agent
   * @param settings   LeakHunterSettings
   * @param logFile    LeakHunterLogFile
   */
  PotentialLeakTracker(final IAgent agent, final LeakHunterSettings settings, final LeakHunterLogFile logFile)
  {
    fAgent = agent;
    fSettings = settings;
    fGeneralMetrics = new LeakHunterMetrics(fSettings);
    fLogFile = logFile;
    fHeartbeat  = agent.IAgent_getCommonHeartbeat();
    fPotentialLeakCount = 0;
    fTrackedReferenceCount = agent.IAgent_getGuaranteedCounter();
    // The counter comes from the agent and is reset so this tracker starts from zero. It is the
    // value compared against the tracked reference limit.
    fTrackedReferenceCount.reset();

    // We start the potential leak poller here.
    getHeartbeat().addBehavior(new PotentialLeakPoller(), "LeakHunter Potential Leak Poller",
                               true, fSettings.getPollPeriodInSeconds() * 1000, false);

    // The timeout handler is scheduled only for a positive setting; zero or a negative value means
    // no timeout.
    if (fSettings.getTimeoutInMinutes() > 0) {
      // The product is computed as a long, for example 120 minutes gives 7,200,000 ms. A negative
      // result is treated as overflow.
      long millisecondTimeout = fSettings.getTimeoutInMinutes() * 1000L * 60;
      if(millisecondTimeout < 0) {
          // The timeout overflowed, fall back to the default value
          getAgent().IAgent_getModuleFeedback().warn(getAgent().IAgent_getStringLocalizer().
              IStringLocalizer_getFormattedLocalizedString(KLeakHunterStringsKeys.kLeakHunterTimeoutInvalidValue,
                      String.valueOf(fSettings.getTimeoutInMinutes()), String.valueOf(millisecondTimeout), String.valueOf(120)));
          // Uses 120, the same figure passed as the last argument of the warning above.
          millisecondTimeout = 120L;
      }
      // Scheduled once here; handleTimeout switches the tracker to passive mode.
      getHeartbeat().addBehavior(new LeakHunterTimeoutHandler(), "LeakHunter Timeout Handler",
                               true, millisecondTimeout, false,
                               1);
    }
  }



  private LeakHunterSettings getLeakHunterSettings()
  {
    return fSettings;
  }



  private LeakHunterLogFile getLeakHunterLogFile()
  {
    return fLogFile;
  }



  /**
   * @return the agent on whose behalf we will work
   */
  public final IAgent getAgent()
  {
    return fAgent;
  }



  /**
   * @return the module feedback channel to use for messages
   */
  public final IModuleFeedbackChannel getModuleFeedback()
  {
    return getLeakHunterSettings().getModuleFeedback();
  }



  public final IStringLocalizer getStringLocalizer()
  {
    return getLeakHunterSettings().getStringLocalizer();
  }



  private int getPotentialLeakLimit()
  {
    return getLeakHunterSettings().getPotentialLeakLimit();
  }



  private int getTrackedReferenceLimit()
  {
    return getLeakHunterSettings().getTrackedReferenceLimit();
  }



  private IntervalHeartbeat getHeartbeat()
  {
    return fHeartbeat;
  }



  private int getPotentialLeakCount()
  {
    return fPotentialLeakCount;
  }



  public boolean isActive()
  {
    return fTrackedReferences.isActive();
  }



  /**
   * Create, add and return a tracked leak reference for the given tracked object.
   * If a tracked leak reference already exists,
   * do not create a new tracked leak reference but
   * return the existing tracked leak reference instead.
   * Returns null once the tracked reference limit has been reached.
   */
  public ITrackedLeakReference createIfNecessary(final Object trackedObject,
                                                 final ITrackedLeakReferenceCreator creator)
  {
    // An existing reference is returned even when the tracker is inactive or the limit has been
    // reached.
    ITrackedLeakReference result = fTrackedReferences.get(trackedObject);

    // While inactive, no new reference is created and null is returned for unknown objects.
    if (result == null && isActive()) {
      // The limit check and the increment below are separate steps on the shared counter.
      if (fTrackedReferenceCount.peek() >= getTrackedReferenceLimit()) {
        if (!sTrackedReferenceLimitReached) {
          getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(KLeakHunterStringsKeys.kLeakHunterTrackedReferenceLimitReachedMessage,
                         String.valueOf(getTrackedReferenceLimit())));
          sTrackedReferenceLimitReached = true;
        }
        // Callers get null once the limit is reached, but the warning is logged only the first
        // time.
        return null;
      }
      final ITrackedLeakReference reference = creator.createReference(trackedObject);
      // The creator may return null. In that case nothing is stored and null is returned.
      if (reference != null) {
        // Metrics and the counter change only when put returns the reference just created. Any
        // other entry it returns is handed back uncounted.
        result = fTrackedReferences.put(trackedObject, reference);

        if (result == reference) {
          fGeneralMetrics.addTrackedLeakReference(reference);
          fTrackedReferenceCount.next();
        }
      }
    }

    return result;
  }



  /**
   * Return the tracked leak reference for the given tracked object.
   * If no such leak reference exists, return null.
   */
  public ITrackedLeakReference findLeakReference(final Object trackedObject)
  {
    // Lookup only. It works whether the tracker is active or passive and never creates a
    // reference.
    final ITrackedLeakReference result = fTrackedReferences.get(trackedObject);

    return result;
  }



  /**
   * Remove the specified leak reference from the list of tracked leak references.
   */
  private void removeTrackedLeakReference(final ITrackedLeakReference trackedLeakReference)
  {
    Assertion.wilyAssert(false);
    
    // A null reference is ignored.
    if (trackedLeakReference != null) {
      fTrackedReferences.remove(trackedLeakReference);
      fGeneralMetrics.removeTrackedLeakReference(trackedLeakReference);
      
      if (trackedLeakReference.ITrackedLeakReference_isPotentialLeak()) {
        // Keeps fPotentialLeakCount matching the references still held in the map.
        fPotentialLeakCount--;
      }
      
      trackedLeakReference.ITrackedLeakReference_tearDown();

      // Balances the next() call made in createIfNecessary.
      fTrackedReferenceCount.prev();
    }
  }



  /**
   * Poll for leaks and run any necessary actions.
   */
  private void checkTrackedLeakReferences(final long nowInMillis)
  {
    // Work on a snapshot of the tracked references.
    final ITrackedLeakReference[] trackedLeakReferencesSnapshot = fTrackedReferences.snapshot();

    // The loop walks the snapshot, so references removed during a check do not disturb it.
    for (int i = 0; i < trackedLeakReferencesSnapshot.length; ++i) {
      final ITrackedLeakReference reference = trackedLeakReferencesSnapshot[i];
      checkTrackedLeakReference(reference, nowInMillis);

      // The limit is tested after every reference, so passive mode starts as soon as the count
      // reaches it. With a limit of 20, that is the 20th new leak.
      if (getPotentialLeakCount() >= getPotentialLeakLimit()) {
        handleOverPotentialLeakLimit();
        // The rest of the snapshot is still checked, so the remaining leaks keep being updated
        // after passive mode starts.
        checkRemainingReferencesInSnapshot(trackedLeakReferencesSnapshot, i, nowInMillis);
        break;
      }
    }
  }



  /**
   * Check the elements remaining in a snapshot of tracked references
   * that are still being tracked.
   */
  private void checkRemainingReferencesInSnapshot(final ITrackedLeakReference[] trackedLeakReferencesSnapshot,
                                                  final int currentIndex,
                                                  final long nowInMillis)
  {
    // Starts after currentIndex because that element was already checked.
    for (int i = currentIndex + 1; i < trackedLeakReferencesSnapshot.length; i++) {
      final ITrackedLeakReference reference = trackedLeakReferencesSnapshot[i];
      // Passive mode may have removed and torn down non-leak references that are still in the
      // snapshot. Those are skipped.
      if (fTrackedReferences.contains(reference)) {
        Assertion.wilyAssert(false);
        checkTrackedLeakReference(reference, nowInMillis);
      }
    }
  }



    private void checkTrackedLeakReference(ITrackedLeakReference reference, long nowInMillis) {
        if (reference.ITrackedLeakReference_isValidReference()) {
            // The state before the check is recorded so that only a change into a potential leak
            // is counted.
            boolean wasPotentialLeak = reference.ITrackedLeakReference_isPotentialLeak();


            // Checking for a leak calls the size method of the tracked object,
            // which may throw, so we catch exceptions, report them and
            // ignore that class from now on
            try {
                reference.ITrackedLeakReference_checkForLeak(nowInMillis);
            }
            catch(final Exception e) {
                // If the referent is gone, nothing is reported and no class is added to the ignore
                // list.
                Object referent = reference.ITrackedLeakReference_getReference().get();
                if(referent != null) {
                    String className = referent.getClass().getName();
                    getAgent().IAgent_getModuleFeedback().warn("Class " + className +
                            " appears to have an unsafe size() method. Objects of " +
                            "this type will no longer be checked. Add " +
                            className + " to the list of " +
                            "introscope.agent.leakhunter.ignore properties");
                    getAgent().IAgent_getModuleFeedback().verbose(e);
                    // The class is ignored by name.
                    fSettings.addToIgnoreList(className);
                }
            }

            // This is read even when checkForLeak threw.
            boolean isPotentialLeak = reference.ITrackedLeakReference_isPotentialLeak();

            // A reference that stops being a leak is not subtracted here. The count drops only
            // when the reference is removed.
            if (isPotentialLeak && !wasPotentialLeak) {
                fGeneralMetrics.addPotentialLeak(reference);
                fPotentialLeakCount++;
            }
        }
        else {
            // A reference that reports itself invalid is dropped and torn down, and the counters
            // are released.
            removeTrackedLeakReference(reference);
        }

    }



    private void handleOverPotentialLeakLimit() {
        // The warning and the switch happen only while active. Later polls still reach this method
        // but stay silent.
        if (isActive()) {
        getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(KLeakHunterStringsKeys.kLeakHunterPotentialLeakLimitReachedMessage,
                                          String.valueOf(getPotentialLeakLimit())));
      // Once we have hit the potential leak limit, stop tracking.
      switchToPassiveMode();
        }
    }


    private void handleTimeout() {
        if (isActive()) {
        // The switch to passive mode happens even when LeakHunter is disabled; only the report is
        // skipped.
        if (fSettings.isEnabled()) {
            // If LeakHunter is not enabled, we don't need to report the timeout
            getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(KLeakHunterStringsKeys.kLeakHunterTimeoutOccurredMessage,
                                              String.valueOf(getPotentialLeakCount())));
            getLeakHunterLogFile().logTimeout(getPotentialLeakCount());
        }
      switchToPassiveMode();
    }
    }



    public void switchToPassiveMode() {
      // Cleanup runs only when setInactive returns true.
      if (fTrackedReferences.setInactive()) {
        removeAllNonPotentialLeakReferences();
      }
    }



    private void removeAllNonPotentialLeakReferences() {
        final ITrackedLeakReference[] trackedLeakReferencesSnapshot = fTrackedReferences.snapshot();

    for (int i = 0; i < trackedLeakReferencesSnapshot.length; ++i) {
      ITrackedLeakReference reference = trackedLeakReferencesSnapshot[i];

      // Potential leaks are kept, so they are still checked in passive mode.
      if (!reference.ITrackedLeakReference_isPotentialLeak()) {
      fTrackedReferences.remove(reference);
        reference.ITrackedLeakReference_tearDown();
    }
    }
      // The metric is set once from the map size after all removals.
      fGeneralMetrics.setTrackedLeakReferenceCount(fTrackedReferences.size());
  }



  public int debug_getTrackedLeakCount()
  {
    return fTrackedReferences.size();
  }



  /**
   * Runs on the common heartbeat once every poll period.
   */
  private class PotentialLeakPoller
    implements ITimestampedRunnable
  {
    public void ITimestampedRunnable_execute(final long nowInMillis)
      {
          try {
              checkTrackedLeakReferences(nowInMillis);
          }
          catch(Throwable t) {
              try {
                  AgentShim.handleError("LeakHunter error on potential leak check", t);
              }
              catch(Throwable t2) {
                  // if handleError throws an error, we suppress it
              }
          }
      }
  }



  /**
   * Runs handleTimeout and catches every Throwable, including one raised while reporting the
   * error.
   */
  private class LeakHunterTimeoutHandler
    implements ITimestampedRunnable
  {
    public void ITimestampedRunnable_execute(final long nowInMillis)
    {
      try {
        handleTimeout();
      }
      catch(Throwable t) {
        try {
          getAgent().IAgent_safeReportError("LeakHunter error handling timeout", t);
        }
        catch(Throwable t2) {
          // if reporting the error throws an error, we suppress it
        }
      }
      }
  }
}
