/*
 * Turns server-side metric clamp events into console notifications. initialize subscribes to
 * AGENT_METRICS_LIMIT events on all cluster nodes, with MaxMetricClampCallbackHandler as the
 * asynchronous callback. Each batch of active clamps becomes ClampData records. These are kept in
 * fClampDataList and pushed to listeners whose agent name contains the clamp's source component. A
 * listener added later is first given the clamps already recorded. This replay runs under the same
 * lock the handler holds while it records and notifies a batch, so a newly added listener gets a
 * batch either by replay or by notification.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.em.monitor.isengard.IEventMonitorService;
import com.dorratra.apm.em.monitor.isengard.notification.AsyncNotificationCallback;
import com.dorratra.apm.em.monitor.isengard.notification.EventsClearNotification;
import com.dorratra.apm.em.monitor.isengard.notification.IClampMonitorNotificationCallbackHandler;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.EventMonitorParams;
import com.dorratra.apm.monitor.IClampEvent;
import com.dorratra.apm.monitor.IMonitorEvent;
import com.dorratra.apm.monitor.MonitorType;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.beans.session.IllegalActivityException;
import com.dorratra.introscope.spec.server.beans.session.IllegalSessionException;
import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaxClampNotificationService implements IMaxMetricClampNotificationService
{
   private IEventMonitorService fClampService;
   /**
    * Copy-on-write list, so notifyListeners can iterate while listeners are added or removed on
    * other threads without ConcurrentModificationException.
    */
   private List<IMaxClampListener> fMaxClampListenersList = new CopyOnWriteArrayList<IMaxClampListener>();
   private SessionToken fSessionToken;
   private PostOffice fMainPostOffice;
   private IClampMonitorNotificationCallbackHandler fClampNotificationHandler;
   /**
    * Every clamp received so far, one entry per distinct ClampData as judged by its equals. It
    * also serves as the lock that orders batch handling against listener registration.
    */
   private List<ClampData> fClampDataList;
   
   public MaxClampNotificationService(PostOffice mainPOffice, SessionToken sessionToken)
   {
      fMainPostOffice = mainPOffice;
      fSessionToken = sessionToken;
      fClampNotificationHandler = new MaxMetricClampCallbackHandler();
      fClampDataList = new ArrayList<ClampData>();
   }

   public void initialize()
   {
      EventMonitorParams<MonitorType> statusBuilder =
         new EventMonitorParams.Builder(fSessionToken).addEventType(MonitorType.AGENT_METRICS_LIMIT).subscribeToAllClusterNodes().build();
      
      AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler> callback =
               new AsyncNotificationCallback<IClampMonitorNotificationCallbackHandler>(fMainPostOffice, IClampMonitorNotificationCallbackHandler.class, fClampNotificationHandler);
      // Each failure is printed and then swallowed, so initialize returns normally with no
      // subscription in place. If the service lookup itself fails, fClampService stays null.
      try
      {
         fClampService = MessageServiceFactory2.getService(fMainPostOffice, IEventMonitorService.class);
            fClampService.subscribeToActiveClamps(statusBuilder, callback);
      }
      catch (ConnectionException e)
      {
         e.printStackTrace();
      }
      catch (IllegalSessionException e)
      {
         e.printStackTrace();
      }
      catch (ServiceException e)
      {
         e.printStackTrace();
      }
      catch (IllegalActivityException e)
      {
         e.printStackTrace();
      }
      
   }

   public void addNotificationListener(IMaxClampListener listener)
   {
      synchronized(fClampDataList)
      {
         //notify if already metric clamped
         for(ClampData data : fClampDataList)
         {
            // Matching is by substring: a source component of "Agent" matches listeners named
            // "Agent" and "Agent2" alike.
            if(listener.getAgentName().indexOf(data.getSourceComponent()) != -1)
            {
               listener.updateStatus(data);
            }
         }
         fMaxClampListenersList.add(listener);
      }

   }

   /**
    * Only unregisters listeners. Recorded clamp data stays, so listeners added afterwards are
    * still given the existing clamps.
    */
   public void clear()
   {
      fMaxClampListenersList.clear();
   }

   /**
    * Calls updateStatus once for each pair of listener and matching clamp, so one listener can get
    * several updates per call. Runs on the caller's thread, which for clamp events is the callback
    * thread.
    */
   public void notifyListeners(List<ClampData> clampDataList)
   {
      for(IMaxClampListener listener : fMaxClampListenersList)
      {
         for(ClampData data : clampDataList)
         {
            if(listener.getAgentName().indexOf(data.getSourceComponent()) != -1)
            {
               listener.updateStatus(data);
            }
         }
      }
   }
   
   /**
    * Handler for clamp updates.
    */
   private class MaxMetricClampCallbackHandler implements IClampMonitorNotificationCallbackHandler
   {
      /**
       * Holds only the clamps from the most recent active-clamp batch, so listeners are told about
       * that batch rather than the full history.
       */
      private List<ClampData> fLocalClampData;
      
      public MaxMetricClampCallbackHandler()
      {
         fLocalClampData = new ArrayList<ClampData>();
      }
      
      
      public void handleActiveClamps(Collection<? extends IClampEvent> activeClamps) throws ConnectionException
      {
         synchronized(fClampDataList)
         {
            fLocalClampData.clear();
            for(IMonitorEvent clamp :  activeClamps)
               {
               ClampData clampData = new ClampData();
               clampData.setClampName(clamp.getName());
               clampData.setComponentName(clamp.getCollectorInfo().toString());
               clampData.setSourceComponent(clamp.getSource());
               clampData.setActive(clamp.isActive());
               clampData.setClampDescription(clamp.getDescription());
               
                  // Replaces an equal earlier entry, so the record keeps the newest active flag
                  // and description and moves to the end of the list.
                  if(fClampDataList.contains(clampData))
                  {
                     fClampDataList.remove(clampData);
                  }
                  fClampDataList.add(clampData);
                  fLocalClampData.add(clampData);
               }
            // Notifying inside the lock means a listener being registered at the same moment gets
            // this batch either here or through the replay in addNotificationListener.
            notifyListeners(fLocalClampData);
         }
      }

      public void closing() throws ConnectionException
      {
      }

      /**
       * Drops every recorded clamp whose component name equals the cleared collector's text,
       * ignoring case. It then notifies again with what is left of the latest batch. Listeners get
       * no separate signal for the clamps that were dropped.
       */
      public void handleClearNotification( EventsClearNotification<IClampEvent> clearNotification )
      {
         
         CollectorInfo collectorInfo = clearNotification.getCollector();
         List<ClampData> clearedClamps = new ArrayList<ClampData>();
         
         
         for( ClampData cData : fClampDataList )
         {
            if( cData.getComponentName( ).equalsIgnoreCase( collectorInfo.toString( ) ) )
            {
               
               clearedClamps.add( cData );
            }
         }
         
         // Removal is done as a second pass because removing inside the for-each over
         // fClampDataList would throw ConcurrentModificationException.
         fClampDataList.removeAll( clearedClamps );

         fLocalClampData.removeAll( clearedClamps );
         
         notifyListeners( fLocalClampData );
      
      }
   }


   public void removeNotificationListener(IMaxClampListener listener)
   {
      fMaxClampListenersList.remove(listener);
   }

}
