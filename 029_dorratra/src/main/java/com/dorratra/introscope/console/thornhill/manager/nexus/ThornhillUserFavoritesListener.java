/*
 * Called by ThornhillUserFavoritesBroker when it reports a change to the favorite dashboards.
 */
package com.dorratra.introscope.console.thornhill.manager.nexus;

import java.util.EventListener;

public interface ThornhillUserFavoritesListener
    extends EventListener
{
  public void ThornhillUserFavoritesListener_favoritesChanged();
}
