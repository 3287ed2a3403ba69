package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import java.util.List;

/**
 * Contract for sending agent metric clamp changes to registered listeners. Call initialize first,
 * since it opens the clamp subscription.
 */
public interface IMaxMetricClampNotificationService
{
   public void initialize();
   /**
    * Registers a listener for updates on the active clamp data. 
    * Once registered, the listener will be updated whenever active clamps are modified.
    * @param iMaxClampListener object that can be notified of changes in clamp state
    */
   public void addNotificationListener(IMaxClampListener  iMaxClampListener);
   
   /**
    * Removes the listener.
    */
   public void removeNotificationListener(IMaxClampListener iMaxClampListener);
   
   /**
    * Clears the list
    */
   public void clear();
   
   
   /**
    * Notifies all listeners with new engine and collector level clamp
    */
   public void notifyListeners(List<ClampData> clampDataList);

}
