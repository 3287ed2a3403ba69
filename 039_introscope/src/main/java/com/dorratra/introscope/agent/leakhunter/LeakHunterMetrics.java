/*
 * Keeps running counts of tracked references and of potential leaks, and publishes each change
 * through agent data recorders along with a rate of new tracked references. Whether anything is
 * recorded is fixed once from the settings at construction, and when this is off every method does
 * nothing. Counters change under this object's lock. If a recorder cannot be obtained, the failure
 * is reported through module feedback and then passed to Assertion.wilyFail.
 */
package com.dorratra.introscope.agent.leakhunter;

import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;
import com.dorratra.introscope.agent.api.IntCounterDataRecorder;
import com.dorratra.introscope.agent.api.IntRateDataRecorder;
import com.dorratra.wilyassert.Assertion;

final class LeakHunterMetrics
{
  /**
   * Read only once, so later changes to the settings do not switch metrics on or off.
   */
  private final boolean fEnabled;
  private LeakHunterSettings fSettings;
  private int fTrackedLeakCountCurrentValue = 0;
  private int fPotentialLeakCountCurrentValue = 0;

  LeakHunterMetrics(LeakHunterSettings settings)
  {
    this.fSettings = settings;
    this.fEnabled = this.fSettings.isEnabled();
    if (this.fEnabled)
      try
      {
        // Publishes zero for both counts at the start, so the metrics exist before any reference
        // is added.
        getTrackedLeakCountDataRecorder().recordCurrentValue(this.fTrackedLeakCountCurrentValue);
        getPotentialLeakCountDataRecorder().recordCurrentValue(this.fPotentialLeakCountCurrentValue);
      } catch (IllegalMetricNameException imne) {
        settings.getModuleFeedback().error("Error creating LeakHunter metrics", imne);

        Assertion.wilyFail();
      }
  }

  private IntCounterDataRecorder getTrackedLeakCountDataRecorder()
    throws IllegalMetricNameException
  {
    // A recorder is requested from the factory on every call rather than kept in a field.
    return DataRecorderFactory.createIntCounterDataRecorder("LeakHunter:Tracked Collection Count");
  }

  private IntCounterDataRecorder getPotentialLeakCountDataRecorder() throws IllegalMetricNameException {
    return DataRecorderFactory.createIntCounterDataRecorder("LeakHunter:Potential Leak Count");
  }

  public IntRateDataRecorder getTrackedLeakAllocationRateDataRecorder() throws IllegalMetricNameException {
    return DataRecorderFactory.createIntRateDataRecorder("LeakHunter:Tracked Collection Allocate Rate");
  }

  /**
   * The increment or decrement happens under the lock so that concurrent updates are not lost; the
   * value recorded afterwards is read outside the lock.
   */
  private void changeTrackedLeakCountValue(boolean shdIncrease)
  {
    synchronized (this) {
      if (shdIncrease) {
        this.fTrackedLeakCountCurrentValue += 1;
      } else {
        this.fTrackedLeakCountCurrentValue -= 1;
      }
    }
  }

  private void changePotentialLeakCountValue(boolean shdIncrease) {
    synchronized (this) {
      if (shdIncrease) {
        this.fPotentialLeakCountCurrentValue += 1;
      } else {
        this.fPotentialLeakCountCurrentValue -= 1;
      }
    }
  }

  public void addTrackedLeakReference(ITrackedLeakReference reference) {
    if (this.fEnabled)
      try {
        changeTrackedLeakCountValue(true);
        getTrackedLeakCountDataRecorder().recordCurrentValue(this.fTrackedLeakCountCurrentValue);

        // A reference that is already flagged as a potential leak when it is added also raises the
        // potential-leak count.
        if (reference.ITrackedLeakReference_isPotentialLeak()) {
          changePotentialLeakCountValue(true);
          getPotentialLeakCountDataRecorder().recordCurrentValue(this.fPotentialLeakCountCurrentValue);
        }

        // Each addition counts as one incident for the allocation rate, while removals do not.
        getTrackedLeakAllocationRateDataRecorder().recordIncident();
      } catch (IllegalMetricNameException imne) {
        this.fSettings.getModuleFeedback().error("Error creating LeakHunter metrics", imne);

        Assertion.wilyFail();
      }
  }

  public void removeTrackedLeakReference(ITrackedLeakReference reference)
  {
    if (this.fEnabled)
      try {
        changeTrackedLeakCountValue(false);
        getTrackedLeakCountDataRecorder().recordCurrentValue(this.fTrackedLeakCountCurrentValue);

        // Mirrors the add: the potential-leak count drops only if the reference is flagged at the
        // time of removal.
        if (reference.ITrackedLeakReference_isPotentialLeak()) {
          changePotentialLeakCountValue(false);
          getPotentialLeakCountDataRecorder().recordCurrentValue(this.fPotentialLeakCountCurrentValue);
        }
      } catch (IllegalMetricNameException imne) {
        this.fSettings.getModuleFeedback().error("Error creating LeakHunter metrics", imne);

        Assertion.wilyFail();
      }
  }

  /**
   * Raises only the potential-leak count, and the reference argument is not read.
   */
  public void addPotentialLeak(ITrackedLeakReference reference)
  {
    try
    {
      if (this.fEnabled) {
        changePotentialLeakCountValue(true);
        getPotentialLeakCountDataRecorder().recordCurrentValue(this.fPotentialLeakCountCurrentValue);
      }
    }
    catch (IllegalMetricNameException imne) {
      this.fSettings.getModuleFeedback().error("Error creating LeakHunter metrics", imne);

      Assertion.wilyFail();
    }
  }

  /**
   * Replaces the tracked count with an absolute value, under the same lock that the increments
   * use.
   */
  public synchronized void setTrackedLeakReferenceCount(int count) {
    if (this.fEnabled)
      try {
        this.fTrackedLeakCountCurrentValue = count;
        getTrackedLeakCountDataRecorder().recordCurrentValue(count);
      } catch (IllegalMetricNameException imne) {
        this.fSettings.getModuleFeedback().error("Error creating LeakHunter metrics", imne);

        Assertion.wilyFail();
      }
  }
}
