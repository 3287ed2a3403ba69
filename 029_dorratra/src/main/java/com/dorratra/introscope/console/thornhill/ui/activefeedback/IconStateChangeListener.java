/*
 * Shares one heartbeat listener among every feedback toolbar. Each call to
 * getIconStateChangeListener adds the given toolbar to a static list and returns the same
 * instance. Each health status update is then passed on to every toolbar in that list. A toolbar
 * leaves the list through tearDownStateChangeListener.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.introscope.console.thornhill.ui.util.FeedbackUIEntryToolbar;

import java.util.ArrayList;

import javax.swing.JToolBar;

public class IconStateChangeListener implements IFeedbackHeartbeatNotificationListener
{
   private static IFeedbackHeartbeatNotificationListener fListener = null;
   //List of JToolbar objects which will update its own icon state
   private static ArrayList<JToolBar> fPanels = null;
   private static ArrayList fActionList = null;
   
   private static Object lockObject = new Object();

   
   private IconStateChangeListener()
   {
   }
   
   public static IFeedbackHeartbeatNotificationListener getIconStateChangeListener(JToolBar feedbackPanel)
   {
      if (fListener == null)
      {
         synchronized(lockObject)
         {
            fListener = new IconStateChangeListener();
            fPanels = new ArrayList<JToolBar>();
         }
      }
      fPanels.add(feedbackPanel);
      return fListener;
   }

   public void updateSystemStatus(SystemHealthStatus healthStatus)
   {
      // Each registered toolbar is cast to FeedbackUIEntryToolbar, so registering a JToolBar of
      // any other type makes this loop throw ClassCastException.
      for(JToolBar panel : fPanels)
      {
         ((FeedbackUIEntryToolbar) panel).updateIconState(healthStatus);
      }
   }
   
   public static void tearDownStateChangeListener(JToolBar panel)
   {
      fPanels.remove(panel);
   }

}
