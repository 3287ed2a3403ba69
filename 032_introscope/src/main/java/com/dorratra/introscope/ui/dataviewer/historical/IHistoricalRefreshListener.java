/*
 * Callback that is told when a historical refresh has occurred.
 */
package com.dorratra.introscope.ui.dataviewer.historical;

public interface IHistoricalRefreshListener
{
  public void IHistoricalRefreshListener_refreshOccurred();
}
