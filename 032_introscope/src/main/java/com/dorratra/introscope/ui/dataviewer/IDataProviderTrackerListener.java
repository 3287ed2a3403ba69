package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.ui.ThresholdValue;

public interface IDataProviderTrackerListener
{
  /**
   * called when the threshold of a tracker changes.
   */
  public void IDataProviderTrackerListener_thresholdChanged(ThresholdValue oldThreshold, ThresholdValue newThreshold);
  /**
   * Called when the forced disabling of historical queries flips. The old value comes first, then
   * the new one.
   */
  public void IDataProviderTrackerListener_historicalQueryForceDisableChanged(boolean oldDisable, boolean disable);
}
