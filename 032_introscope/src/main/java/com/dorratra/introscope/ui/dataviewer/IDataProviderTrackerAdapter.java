package com.dorratra.introscope.ui.dataviewer;

/**
 * A data provider tracker listener with which further <tt>IDataProviderTrackerListener</tt>s
 * can be registered.
 */
public interface IDataProviderTrackerAdapter extends IDataProviderTrackerListener
{
  /**
   * Each listener added here should be removed with the matching remove method, using the same
   * instance.
   */
  public void IDataProviderTrackerAdapter_addListener(IDataProviderTrackerListener listener);
	public void IDataProviderTrackerAdapter_removeListener(IDataProviderTrackerListener listener);
}
